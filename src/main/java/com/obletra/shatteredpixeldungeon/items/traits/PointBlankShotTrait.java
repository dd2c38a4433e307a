/*
 * When the hero hits an adjacent target with a Bullet, knocks the target one cell straight away
 * from the hero and starts a 120-turn PointBlankCooldown on the hero. The hit's damage is left
 * unchanged. isReady reports whether the trait is active and the cooldown is absent. traitDesc
 * reads the same buff to show either the turns left or a ready status.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

public class PointBlankShotTrait extends Trait implements CombatHook {

    public static class PointBlankCooldown extends FlavourBuff {

        {
            type = buffType.NEUTRAL;
        }

        @Override
        public int icon() {
            return 7;
        }

        @Override
        public void tintIcon(Image icon) {
            NewBuffsSpriteSheet.applyIcon(icon, 45);
        }

        /**
         * Fades from 0 at a full 120-turn cooldown toward 1 as it runs out, so 30 turns left gives
         * 0.75.
         */
        @Override
        public float iconFadePercent() {
            return Math.max(0, (120f - visualcooldown()) / 120f);
        }
    }

    @Override
    public int icon() {
        return 24;
    }

    public boolean isReady() {
        return isActive() && Dungeon.hero != null && Dungeon.hero.buff(PointBlankCooldown.class) == null;
    }

    @Override
    public String traitDesc() {
        PointBlankCooldown cd = Dungeon.hero == null ? null : Dungeon.hero.buff(PointBlankCooldown.class);
        // With no hero or no buff, left is 0 and the ready text is used. Otherwise the remaining
        // turns are rounded, so 37.6 shows as 38.
        float left = cd == null ? 0f : cd.cooldown();
        String status = left > 0f
                ? Messages.get(this, "status_cd", Math.round(left))
                : Messages.get(this, "status_ready");
        return Messages.get(this, "desc", status);
    }

    /**
     * Qualifies only when the defender is next to the hero and the weapon is a Bullet.
     */
    private boolean isPointBlankFirearmShot(Hero hero, Weapon weapon, Char defender) {
        if (hero == null || defender == null || Dungeon.level == null) return false;
        if (!Dungeon.level.adjacent(hero.pos, defender.pos)) return false;
        return weapon instanceof Bullet;
    }

    @Override
    public int onWeaponHit(Hero hero, Weapon weapon, Char defender, int damageRoll, boolean isRanged) {
        if (!isActive() || hero == null || defender == null || Dungeon.level == null) return damageRoll;
        if (!isPointBlankFirearmShot(hero, weapon, defender)) return damageRoll;
        if (!isReady()) return damageRoll;

        // The cooldown starts on every qualifying hit, even when the defender is no longer alive
        // and no knockback follows.
        Buff.affect(hero, PointBlankCooldown.class, 120f);
        if (hero.sprite != null) {
            pop(hero);
        }

        Sample.INSTANCE.play("sounds/blast.mp3");
        if (defender.isAlive()) {
            // The far end mirrors the hero across the defender: with the hero at cell 10 and the
            // defender at 11 it is 12, so the path leads straight away from the hero.
            Ballistica trajectory = new Ballistica(defender.pos, defender.pos + (defender.pos - hero.pos), Ballistica.MAGIC_BOLT);
            // Pushes the defender a distance of 1 along that path.
            WandOfBlastWave.throwChar(defender, trajectory, 1, true, false, hero);
        }

        // The rolled damage is returned as is, so the trait adds only knockback.
        return damageRoll;
    }
}
