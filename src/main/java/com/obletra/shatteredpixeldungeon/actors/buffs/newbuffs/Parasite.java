/*
 * Parasite is a negative buff that cannot attach to, and is burned off, any character with
 * Burning, RunawayCombustion or FireImbue. On each act a hero loses 1% of HT, or 2% while standing
 * in DandelionFluffGas. Fractions carry over between turns, so damage is dealt only in whole
 * points. Any other target loses 15% of its current HP, at least 1, and has its defense multiplier
 * scaled by 0.7. currentDefenseFactor records the total scaling so that detach can divide it back
 * out. Both values are saved to the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.DandelionFluffGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FireImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.RunawayCombustion;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class Parasite extends Buff {

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    /**
     * currentDefenseFactor is the product of all 0.7 reductions applied so far. accumulatedHeroDmg
     * holds the fractional hero damage not yet dealt.
     */
    public float currentDefenseFactor;
    public float accumulatedHeroDmg;

    private static final String DEF_FACTOR = "def_factor";
    private static final String HERO_DMG   = "hero_dmg";

    public Parasite() {
        currentDefenseFactor = 1f;
        accumulatedHeroDmg = 0f;
    }

    public static boolean hasFireBuff(Char ch) {
        if (ch == null) return false;
        return ch.buff(Burning.class) != null
                || ch.buff(RunawayCombustion.class) != null
                || ch.buff(FireImbue.class) != null;
    }

    @Override
    public boolean attachTo(Char target) {
        // Returns false without attaching when a fire buff is already present.
        if (hasFireBuff(target)) return false;
        return super.attachTo(target);
    }

    @Override
    public boolean act() {
        if (target == null || !target.isAlive()) {
            detach();
            return true;
        }

        // 火焰类状态会烧掉寄生
        if (hasFireBuff(target)) {
            // The splash and the warning only appear when the sprite is visible; the warning is
            // only written for a hero.
            if (target.sprite != null && ((CharSprite) target.sprite).visible) {
                Splash.at(target.sprite.center(), -1.5707963f, 0.52359873f, 0xFFFF4400, 6);
                if (target instanceof Hero) {
                    GLog.w(Messages.get(this, "burned_off"));
                }
            }
            detach();
            return true;
        }

        if (target instanceof Hero) {
            // 英雄每回合损失 1% 最大生命，处于蒲公英绒毛气体中时翻倍
            float multiplier = 1f;
            // Doubles the rate only if the gas has volume and is present in the target's own cell.
            if (Dungeon.level != null && Dungeon.level.blobs != null) {
                Blob fluff = Dungeon.level.blobs.get(DandelionFluffGas.class);
                if (fluff != null && fluff.volume > 0 && fluff.cur[target.pos] > 0) {
                    multiplier = 2f;
                }
            }
            // Example: HT 50 gives 0.5 per turn, so 1 damage every second turn with nothing left
            // over. HT 150 in gas gives 3 per turn.
            float turnDmg = target.HT * 0.01f * multiplier;
            accumulatedHeroDmg += turnDmg;
            if (accumulatedHeroDmg >= 1f) {
                int dmg = (int) accumulatedHeroDmg;
                accumulatedHeroDmg -= dmg;
                target.damage(dmg, this);
                if (target.sprite != null && ((CharSprite) target.sprite).visible) {
                    // The particle count is scaled to damage divided by HT and clamped to 1
                    // through 10. Math.max keeps the divisor from being 0.
                    Splash.at(target.sprite.center(), -1.5707963f, 0.52359873f, 0xFF882222, Math.min(10, Math.max(1, 10 * dmg / Math.max(1, target.HT))));
                }
            }
            spend(TICK);
        } else {
            // 怪物每回合损失 15% 当前生命，防御乘以 0.7
            int damage = Math.max(1, Math.round(target.HP * 0.15f));
            // Example: HP 40 loses 6. HP 3 gives round(0.45)=0, which is raised to 1.
            target.damage(damage, this);
            if (target.sprite != null && ((CharSprite) target.sprite).visible) {
                Splash.at(target.sprite.center(), -1.5707963f, 0.52359873f, 0xFF882222, Math.min(10, Math.max(1, 10 * damage / Math.max(1, target.HT))));
            }
            // The multiplier and the factor are scaled together. After two turns both are 0.49 of
            // their starting value, and that 0.49 is what detach divides out.
            target.multiplyDefenseMultiplier(0.7f);
            currentDefenseFactor *= 0.7f;
            spend(TICK);
        }
        return true;
    }

    @Override
    public void detach() {
        // Defense is only restored for a living target that is not a Hero and has a positive
        // factor. A multiplier of 0.49 times some base, divided by 0.49, gives the base back.
        super.detach();
        // 恢复被削减的防御
        if (target != null && target.isAlive() && currentDefenseFactor > 0f && !(target instanceof Hero)) {
            float restoredMultiplier = target.getDefenseMultiplier() / currentDefenseFactor;
            target.setDefenseMultiplier(restoredMultiplier);
        }
    }

    @Override
    public int icon() {
        return 54;
    }

    @Override
    public float iconFadePercent() {
        // Always 0, so the icon never fades.
        return 0f;
    }

    @Override
    public String iconTextDisplay() {
        // A hero always shows "1%", even while in gas. For others it shows the total defense loss,
        // for example 51% after two turns, and nothing before the first reduction.
        if (target instanceof Hero) return "1%";
        int defLossPct = Math.round((1f - currentDefenseFactor) * 100f);
        return defLossPct > 0 ? defLossPct + "%" : "";
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(0));
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(7f / 16f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        if (target instanceof Hero) {
            float hpPercentDmg = target.HT * 0.01f;
            // Turns needed to lose 1 HP: HT 20 gives 0.2 per turn and so 5 turns. An HT of 0 or
            // less shows 100.
            int turnsPerHp = hpPercentDmg > 0 ? (int) Math.ceil(1f / hpPercentDmg) : 100;
            return Messages.get(this, "desc_hero", target.HT, turnsPerHp);
        } else {
            // Shows the damage the next act would deal, or 0 when there is no target.
            int currentDmg = target != null ? Math.max(1, Math.round(target.HP * 0.15f)) : 0;
            int defLossPct = Math.round((1f - currentDefenseFactor) * 100f);
            return Messages.get(this, "desc_mob", currentDmg, defLossPct);
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(DEF_FACTOR, currentDefenseFactor);
        bundle.put(HERO_DMG, accumulatedHeroDmg);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Both values are read without a fallback.
        currentDefenseFactor = bundle.getFloat(DEF_FACTOR);
        accumulatedHeroDmg   = bundle.getFloat(HERO_DMG);
    }
}
