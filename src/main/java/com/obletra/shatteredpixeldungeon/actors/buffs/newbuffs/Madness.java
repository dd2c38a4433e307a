/*
 * Madness is a positive buff that turns each hit into more strength now and a strength loss later.
 * Each call to onAttackHit adds intensity to its duration, adds the same intensity to a
 * StrengthBuff on the target, and grows borrowedDebt. act counts the duration down by one per
 * tick. When it runs out, triggerExhaustion removes the StrengthBuff and, only for a Hero, turns
 * the debt into StrengthDown. The three fields are saved to and restored from the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

/**
 * 狂气 (Madness):
 * 每次攻击命中时延长持续时间并获得力量加成(StrengthBuff)，
 * 同时累积虚弱债务。持续时间结束时清除加成，并对英雄施加力量下降(StrengthDown)。
 */
public class Madness extends Buff {

    /** 每次攻击命中增加的力量值 */
    public int intensity = 1;

    /** 剩余持续时间（随每次攻击命中增加） */
    public float duration = 3f;

    /** 累积的虚弱债务总量 */
    public int borrowedDebt = 0;

    /**
     * Each key is used both to write and to read one field, so storeInBundle and restoreFromBundle
     * must use the same strings.
     */
    private static final String INTENSITY      = "intensity";
    private static final String DURATION       = "duration";
    private static final String BORROWED_DEBT  = "borrowed_debt";

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(INTENSITY, intensity);
        bundle.put(DURATION, duration);
        bundle.put(BORROWED_DEBT, borrowedDebt);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        intensity = bundle.getInt(INTENSITY);
        duration = bundle.getFloat(DURATION);
        borrowedDebt = bundle.getInt(BORROWED_DEBT);
    }

    /**
     * Overwrites intensity and duration only; borrowedDebt and any StrengthBuff on the target are
     * left unchanged.
     */
    public void set(int intensity, float duration) {
        this.intensity = intensity;
        this.duration  = duration;
    }

    /**
     * 每次攻击命中时调用。
     * 增加力量并累积对应的虚弱扣减债务。
     */
    public void onAttackHit(Char enemy) {
        // Does nothing when there is no live target. The debt uses the duration after it is
        // extended: with intensity 2 and duration 3, a hit makes duration 5 and adds 2*ceil(5)=10
        // to the debt; a second hit makes it 7 and adds 14, for a total of 24.
        if (target == null || !target.isAlive()) return;

        // 持续时间按强度延长
        duration += intensity;

        // 累计虚弱债务 = 强度 * 剩余回合
        borrowedDebt += intensity * (int) Math.ceil(duration);

        // A new StrengthBuff starts at this hit's intensity. An existing one gains intensity on
        // every hit. Both take Madness's duration, so the bonus lasts as long as this buff.
        StrengthBuff strBuff = target.buff(StrengthBuff.class);
        if (strBuff == null) {
            strBuff = new StrengthBuff();
            strBuff.set(intensity, duration);
            strBuff.attachTo(target);
        } else {
            strBuff.intensity += intensity;
            strBuff.duration = duration;
        }

        // Only the particle burst and the "+intensity" floating text need a sprite; the stat
        // changes above have already been made.
        if (target.sprite != null) {
            target.sprite.emitter().burst(Speck.factory(2), 4);
            target.sprite.showStatusWithIcon(0x00FF00, "+" + intensity, FloatingText.STRENGTH);
        }
    }

    @Override
    public boolean act() {
        // Exhaustion only happens when the duration runs out on a living target; a dead target
        // just loses the buff. A duration of 3 with no hits triggers exhaustion on the third act.
        if (target.isAlive()) {
            duration--;
            if (duration <= 0) {
                // Runs before detach, while the buff is still on the target whose StrengthBuff and
                // Hero state it reads.
                triggerExhaustion();
                detach();
            } else {
                spend(TICK);
            }
        } else {
            detach();
        }
        return true;
    }

    private void triggerExhaustion() {
        if (target == null || !target.isAlive()) return;

        // 移除剩余力量
        StrengthBuff strBuff = target.buff(StrengthBuff.class);
        if (strBuff != null) {
            strBuff.detach();
        }

        // 仅对 Hero 施加虚弱
        if (!(target instanceof Hero)) return;
        Hero hero = (Hero) target;

        // 虚弱持续回合
        int currentHeroSTR = Math.max(1, hero.STR());
        int totalPenalty = borrowedDebt;
        if (totalPenalty <= 0) return;

        // The debt is split into whole turns at full STR plus a remainder. Debt 24 with STR 10
        // gives StrengthDown(10, 2), which the remainder 4 then extends to 3 turns. Debt 7 with
        // STR 10 gives no whole turn, so it becomes StrengthDown(7, 1).
        int turns = (int) (totalPenalty / currentHeroSTR);
        int remainder = (int) (totalPenalty % currentHeroSTR);

        // 施加 turns 回合、强度为 currentHeroSTR 的虚弱
        if (turns > 0) {
            StrengthDown down = Buff.affect(hero, StrengthDown.class);
            down.set(currentHeroSTR, turns);
        }

        // 处理余数
        if (remainder > 0) {
            if (turns > 0) {
                // 余数折算为上面那条虚弱多持续 1 回合
                StrengthDown down = hero.buff(StrengthDown.class);
                // The remainder extends the StrengthDown set just above, but only if it can be
                // found.
                if (down != null) {
                    down.duration += 1f;
                }
            } else {
                // 没有完整回合时，以余数为强度施加 1 回合的虚弱
                StrengthDown down = Buff.affect(hero, StrengthDown.class);
                down.set(remainder, 1f);
            }
        }

        if (hero.sprite != null) {
            hero.sprite.emitter().burst(Speck.factory(7), 8);
            hero.sprite.showStatus(0xFF0000, Messages.get(this, "status_backlash"));
        }
        // The log line is written even when the hero has no sprite.
        GLog.n(Messages.get(this, "backlash"));
    }

    @Override
    public int icon() {
        return 9;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(5));
        // A non-large BuffIcon is scaled to 7/16; any other Image is shown at full size.
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(7f / 16f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        return String.valueOf(intensity);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        // Rounds the fractional duration up, so 2.5 remaining turns are shown as 3.
        int turns = (int) Math.ceil(duration);
        return Messages.get(this, "desc", intensity, turns, borrowedDebt);
    }
}
