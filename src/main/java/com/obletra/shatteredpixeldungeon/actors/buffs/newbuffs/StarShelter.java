/*
 * Saves the hero from a hit or a death that would otherwise kill, spending one intensity per save.
 * modifyHPDamage either intercepts a hit that would get through all shielding, or sends a
 * survivable hit through absorbDirectDamageWithShields. onCharDie makes the same choice at death,
 * trying shielding before intensity. triggerInterception grants a Barrier sized by the nearby
 * enemies and the hero's missing health, then hands those enemies to StarShelterEffect to be
 * damaged. The triggering flag is shared state that blocks a second interception while one is
 * running. Only Hero targets are handled.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.StarShelterEffect;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

// 星辉庇护：拦截致命伤害，获得护盾并伤害周围的敌人
public class StarShelter extends Buff implements CombatHook {

    /**
     * Number of interceptions left: stack adds one, and each trigger spends one, detaching at 0.
     */
    public int intensity = 1;
    public float duration = 0;

    /**
     * True only while triggerInterception runs; canIntercept reads it so that damage or deaths
     * caused during a trigger cannot start another.
     */
    private boolean triggering = false;

    private static final String INTENSITY = "intensity";
    private static final String DURATION = "duration";

    public StarShelter() {
        type = buffType.POSITIVE;
        announced = true;
    }

    @Override
    public void storeInBundle( Bundle bundle ) {
        super.storeInBundle(bundle);
        bundle.put(INTENSITY, intensity);
        bundle.put(DURATION, duration);
    }

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        super.restoreFromBundle(bundle);
        intensity = bundle.getInt(INTENSITY);
        duration = bundle.getFloat(DURATION);
    }

    @Override
    public void stack() {
        intensity++;
    }

    public void setIntensity( int val ) {
        intensity = val;
    }

    public boolean canIntercept() {
        return intensity > 0 && !triggering;
    }

    @Override
    public int modifyHPDamage( Char target, Object src, int dmg ) {
        if (target != this.target || !(target instanceof Hero) || dmg <= 0) {
            return dmg;
        }

        Hero hero = (Hero) target;

        // 护盾、霜障、寄生HP都能顶掉直接生命伤害
        int totalShield = hero.shielding() + hero.frostBarrier() + hero.extraHP();

        // A hit counts as lethal when it is at least HP plus all shielding: with HP 10 and 5
        // shielding, a 15 hit is intercepted but a 14 hit is not. Returning 0 cancels the whole
        // hit, and the HP > 0 check skips a hero already at 0.
        if (dmg >= hero.HP + totalShield && canIntercept() && hero.HP > 0) {
            triggerInterception(hero, src);
            return 0;
        }

        // A survivable hit is absorbed here by the shield chain; with no shielding, it passes
        // through unchanged.
        if (totalShield > 0 && dmg < hero.HP + totalShield) {
            return absorbDirectDamageWithShields(hero, src, dmg);
        }

        return dmg;
    }

    private int absorbDirectDamageWithShields( Hero hero, Object src, int dmg ) {
        if (dmg <= 0) {
            return 0;
        }

        // shielded keeps the starting amount so that the part absorbed by ShieldBuffs and
        // FrostBarrier can be worked out below.
        int shielded = dmg;
        // Each ShieldBuff absorbs what it can in turn, and the loop stops once nothing is left.
        for (ShieldBuff s : hero.buffs(ShieldBuff.class)) {
            dmg = s.absorbDamage(dmg);
            if (dmg == 0) {
                break;
            }
        }

        FrostBarrier fb = hero.buff(FrostBarrier.class);
        if (dmg > 0 && fb != null) {
            dmg = fb.absorbDamage(dmg, src);
        }
        // For example, 12 damage with 5 taken by ShieldBuffs and 3 by FrostBarrier leaves 4, so
        // shielded is 8 and reflectChill gets 8, which includes the ShieldBuff part.
        shielded -= dmg;
        if (fb != null && shielded > 0) {
            fb.reflectChill(shielded, src);
        }

        // Extra HP drains last and only up to what remains: with 4 damage left and 2 extra HP, 2
        // is returned for real HP.
        if (dmg > 0 && hero.extraHP() > 0) {
            int extraLost = Math.min(dmg, hero.extraHP());
            hero.reduceExtraHP(extraLost);
            dmg -= extraLost;
        }

        return dmg;
    }

    @Override
    public boolean onCharDie( Char ch, Object cause ) {
        if (ch != target || !(ch instanceof Hero)) {
            return false;
        }

        Hero hero = (Hero) ch;

        // Remaining shielding takes priority over intensity: 1 point goes through the shield
        // chain, HP is raised to at least 1, and true is returned without triggering.
        int totalShield = hero.shielding() + hero.frostBarrier() + hero.extraHP();
        if (totalShield > 0) {
            absorbDirectDamageWithShields(hero, cause, 1);
            hero.HP = Math.max(1, hero.HP);
            return true;
        }

        if (canIntercept()) {
            // Raising HP to 1 keeps the hero alive, and triggerInterception then divides by 1, so
            // each enemy takes HT damage.
            if (hero.HP <= 0) {
                hero.HP = 1;
            }
            triggerInterception(hero, cause);
            return true;
        }
        return false;
    }

    public void triggerInterception( Hero hero, Object src ) {
        if (triggering) return; // 防止递归触发

        // The finally block clears triggering even if a damage call throws, so one failure cannot
        // block interception for good.
        try {
            triggering = true;
            // 每个敌人受到的伤害按最大生命与当前生命（至少1）之比计算
            int currentHP = Math.max(1, hero.HP);
            // Integer division: HT 100 gives 3 per enemy at HP 30, 1 at HP 60 and 100 at HP 1.
            int damagePerEnemy = Math.max(1, hero.HT / currentHP);

            ArrayList<Char> enemies = new ArrayList<>();
            if (Dungeon.level != null) {
                // Iterates over an array copy of the characters and keeps living ENEMY characters
                // within distance 3 of the hero.
                for (Char ch : Actor.chars().toArray(new Char[0])) {
                    if (ch != null && ch != hero && ch.isAlive() && ch.alignment == Char.Alignment.ENEMY
                            && Dungeon.level.distance(hero.pos, ch.pos) <= 3) {
                        enemies.add(ch);
                    }
                }
            }

            // The Barrier equals the total damage dealt: 3 enemies at 5 each add 15 shielding, and
            // no enemies add none.
            int totalDamage = enemies.size() * damagePerEnemy;
            if (totalDamage > 0) {
                Buff.affect(hero, Barrier.class).incShield(totalDamage);
            }

            if (hero.sprite != null) {
                hero.sprite.emitter().burst(Speck.factory(1), 16);
                hero.sprite.emitter().burst(Speck.factory(2), 10);
                hero.sprite.showStatus(0x00FF00, Messages.get(this, "status_proc"));
            }
            GLog.p(Messages.get(this, "procced"));

            // Intensity is spent, and the buff may detach, before the effect starts; the effect
            // still receives this buff as its damage source.
            intensity--;
            if (intensity <= 0) {
                detach();
            }

            if (GameScene.scene != null) {
                GameScene.scene.add(new StarShelterEffect(hero, enemies, damagePerEnemy, this));
            } else {
                // With no scene, the enemies are damaged at once, with this buff as the source.
                for (Char enemy : enemies) {
                    enemy.damage(damagePerEnemy, this);
                }
            }
        } finally {
            triggering = false; // 恢复递归标志
        }
    }

    @Override
    public int icon() {
        return 22;
    }

    @Override
    public void tintIcon( Image icon ) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(10));
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(7 / 16f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        // A single interception shows no number; 2 or more show the count.
        return intensity > 1 ? String.valueOf(intensity) : "";
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", intensity);
    }
}
