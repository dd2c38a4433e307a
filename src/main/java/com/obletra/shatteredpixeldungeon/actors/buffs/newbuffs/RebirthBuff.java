/*
 * A positive buff that gives its target extra HP of 2% of max HP plus 1 each turn. Fractions carry
 * over in partialGain, so small gains build up across turns. A duration of 0 means it never
 * expires, while a positive duration counts down one per tick and detaches at zero. set keeps the
 * longer of two durations, and extend and stack add to it. Both fields survive save and load.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class RebirthBuff extends Buff {

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    /**
     * 0 marks the buff as permanent; any positive value is the number of turns left.
     */
    public float duration = 0f;
    /**
     * Fractional HP not yet granted, kept below 1 after each act.
     */
    public float partialGain = 0f;

    private static final String DURATION = "duration";
    private static final String PARTIAL = "partial";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(DURATION, duration);
        bundle.put(PARTIAL, partialGain);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        duration = bundle.getFloat(DURATION);
        partialGain = bundle.getFloat(PARTIAL);
    }

    public void set(float duration) {
        // 取较长的自愈时间 / Take the longer healing duration
        this.duration = Math.max(this.duration, duration);
        // When the next action is more than a turn away, the buff is rescheduled to act now, so a
        // new duration takes effect at once.
        if (cooldown() > 1) {
            timeToNow();
        }
    }

    public void extend(float duration) {
        this.duration += duration;
        if (cooldown() > 1) {
            timeToNow();
        }
    }

    @Override
    public void stack() {
        // 叠加时延长持续时间（若之前为永久则保持永久）
        // Extend duration on stacking (keep permanent if previously permanent)
        if (duration > 0f) {
            // Each reapplication adds 10 turns to a timed buff; a permanent one stays permanent.
            extend(10f);
        }
    }

    @Override
    public boolean act() {
        if (target != null && target.isAlive()) {
            // Gain 1 + 2% of max HP as extra HP each turn
            float gain = target.HT * 0.02f + 1f;
            partialGain += gain;
            // Example with HT 30: the gain is 1.6. On turn one partialGain is 1.6, so 1 is added
            // and 0.6 kept; on turn two it is 2.2, so 2 are added and 0.2 kept.
            int toAdd = (int) partialGain;
            if (toAdd > 0) {
                partialGain -= toAdd;
                target.addExtraHP(toAdd);
            }

            spend(TICK);

            // 到期则移除 / Remove when expired
            if (duration > 0f) {
                duration -= TICK;
                if (duration <= 0f) {
                    detach();
                }
            }
        } else {
            // A missing or dead target ends the buff at once.
            detach();
        }
        return true;
    }

    @Override
    public int icon() {
        return 44;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(13));
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            // Small buff-bar icons are scaled to 0.4375, and large ones are drawn at full size.
            icon.scale.set(0.4375f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        if (duration > 0f) {
            return Integer.toString((int) duration);
        }
        return "";
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        // The description rounds the per-turn gain and shows 1 when there is no target.
        int perTurnEst = target != null ? Math.round(target.HT * 0.02f + 1f) : 1;
        if (duration > 0f) {
            return Messages.get(this, "desc_timed", perTurnEst, (int) duration);
        } else {
            return Messages.get(this, "desc_perm", perTurnEst);
        }
    }
}
