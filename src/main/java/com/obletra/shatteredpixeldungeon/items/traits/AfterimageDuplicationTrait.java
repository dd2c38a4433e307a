/*
 * Spawns at most one afterimage where the hero stood, either when the hero dodges or when a single
 * move covers more than one cell. While that afterimage exists, the next living target hit by a
 * ranged weapon or a wand takes a second hit of the same damage, with a minimum of 1, and the
 * afterimage is used up. The trait and the actor share the currentAfterimage reference. Either one
 * can clear it: destroy() does, and triggerDuplication() clears it before dealing damage. An
 * unused afterimage expires on its third act.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.MirrorSprite;
import com.watabou.noosa.audio.Sample;

public class AfterimageDuplicationTrait extends Trait implements CombatHook, MovementHook {

    @Override public int icon() { return 40; }

    /**
     * Transient, so it is not saved with the trait; validateAfterimage() re-checks it before each
     * use in case it points to a removed actor or another depth.
     */
    private transient AfterimageActor currentAfterimage = null;
    private transient boolean duplicating = false; // 防连锁幻像翻倍/递归触发

    /**
     * Destroys and forgets an afterimage left on another depth or no longer in the actor list, so
     * a new one can spawn and an old one cannot fire.
     */
    private void validateAfterimage() {
        if (currentAfterimage == null) return;
        if (currentAfterimage.depth != Dungeon.depth || !Actor.all().contains(currentAfterimage)) {
            currentAfterimage.destroy();
            currentAfterimage = null;
        }
    }

    private void spawnAfterimage(int pos) {
        validateAfterimage();
        // An afterimage that is still live is neither replaced nor moved; later dodges or jumps do
        // nothing until it is used or expires.
        if (currentAfterimage != null) return;

        Hero hero = Dungeon.hero;
        if (hero == null) return;

        currentAfterimage = new AfterimageActor();
        currentAfterimage.pos = pos;
        currentAfterimage.trait = this;
        currentAfterimage.depth = Dungeon.depth;
        // The actor is registered before the sprite check, so the afterimage works even when the
        // hero has no attached sprite; in that case it has no sprite, and destroy() skips the
        // visual.
        Actor.add(currentAfterimage);

        // 复用原版镜像幻象表现
        if (hero.sprite == null || hero.sprite.parent == null) {
            return;
        }

        // The mirror sprite is sized from the hero's armor tier and drawn at 65% opacity at the
        // afterimage cell.
        MirrorSprite s = new MirrorSprite();
        s.updateArmor(hero.tier());
        s.place(pos);
        s.alpha(0.65f);
        GameScene.effect(s);
        currentAfterimage.sprite = s;

        CellEmitter.center(pos).burst(Speck.factory(Speck.LIGHT), 5);
        Sample.INSTANCE.play(Assets.Sounds.SECRET);
        pop(hero);
    }

    @Override
    public void onHeroDodge(Hero hero, Char attacker) {
        if (!isActive() || hero == null) return;
        spawnAfterimage(hero.pos);
    }

    @Override
    public void onCharMove(Char ch, int fromPos, int toPos) {
        if (!isActive() || ch != Dungeon.hero || Dungeon.level == null) return;
        // Ordinary one-cell steps never spawn an afterimage; only a displacement longer than one
        // cell does, and the afterimage is left at the starting cell.
        if (Dungeon.level.distance(fromPos, toPos) > 1) {
            spawnAfterimage(fromPos);
        }
    }

    @Override
    public int onWeaponHit(Hero hero, Weapon weapon, Char defender, int damage, boolean isRanged) {
        if (!isActive() || currentAfterimage == null || defender == null || !defender.isAlive()) return damage;
        // Melee hits never consume the afterimage.
        if (!isRanged) return damage;
        // The Object cast gives the conditional one type; the duplicate hit is credited to the
        // weapon, or to the hero if there is no weapon.
        triggerDuplication(defender, damage, weapon != null ? weapon : (Object) hero);
        return damage;
    }

    @Override
    public void onWandHit(Hero hero, Wand wand, Char enemy, int damage) {
        if (!isActive() || currentAfterimage == null || enemy == null || !enemy.isAlive()) return;
        triggerDuplication(enemy, damage, wand != null ? wand : (Object) hero);
    }

    private void triggerDuplication(Char target, int originalDamage, Object src) {
        if (duplicating) return; // 防连锁
        validateAfterimage();
        if (currentAfterimage == null || target == null || !target.isAlive()) return;

        AfterimageActor image = currentAfterimage;
        currentAfterimage = null; // 先清空缓存，避免副作用触发二次翻倍

        if (image.sprite != null && image.sprite.parent != null) {
            image.sprite.turnTo(image.pos, target.pos);
            image.sprite.attack(target.pos);
            MagicMissile.boltFromChar(image.sprite.parent, MagicMissile.SHADOW, image.sprite, target.pos, null);
        }

        // Worked numbers: an original hit of 0 duplicates as 1, and a hit of 12 duplicates as 12.
        int dupDmg = Math.max(1, originalDamage);
        // The flag is true only while target.damage runs, and the finally block resets it even if
        // damage throws; otherwise every later duplication would be blocked.
        duplicating = true;
        try {
            target.damage(dupDmg, src);
        } finally {
            duplicating = false;
        }

        if (target.sprite != null) { // 使用限流
            popThrottled(Dungeon.hero);
        }

        Sample.INSTANCE.play(Assets.Sounds.ZAP);
        // currentAfterimage is already null here, so destroy() only removes the actor and its
        // sprite.
        image.destroy();
    }

    /**
     * Lives in the actor queue to count down its lifetime, and owns the optional mirror sprite.
     */
    public static class AfterimageActor extends Actor {
        public int pos;
        /**
         * Counts down by 1 per act: 3 → 2 → 1 → 0, so the afterimage is destroyed on its third
         * act.
         */
        public float remainingTime = 3f;
        public int depth;

        public transient MirrorSprite sprite;
        public AfterimageDuplicationTrait trait;

        public AfterimageActor() {
            actPriority = Actor.VFX_PRIO;
        }

        @Override
        protected boolean act() {
            remainingTime -= 1f;
            // The afterimage also vanishes if no hero exists.
            if (remainingTime <= 0 || Dungeon.hero == null) {
                destroy();
                return true;
            }
            spend(TICK);
            return true;
        }

        /**
         * Clears the trait's reference only if it still points to this actor, so it never clears a
         * newer afterimage. Nulling the sprite keeps a second call from replaying the burst.
         */
        public void destroy() {
            Actor.remove(this);
            if (trait != null && trait.currentAfterimage == this) {
                trait.currentAfterimage = null;
            }
            if (sprite != null) {
                CellEmitter.center(pos).burst(Speck.factory(Speck.LIGHT), 4);
                sprite.killAndErase();
                sprite = null;
            }
        }
    }
}
