/*
 * A timed strength reduction with an intensity and a turn count, in the same shape as the positive
 * strength buff. set replaces both values. add raises the intensity and keeps the longer of the
 * two durations. act takes one turn off per tick and detaches when the duration reaches 0 or the
 * target is dead. In this class the intensity only appears in the icon text and description.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

// 力量下降
public class StrengthDown extends Buff {

    // 力量下降的强度
    public int intensity = 1;
    // 持续的回合数
    public float duration = 1f;

    private static final String INTENSITY = "intensity";
    private static final String DURATION = "duration";

    public StrengthDown() {
        type = buffType.NEGATIVE;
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

    public void set( int intensity, float duration ) {
        this.intensity = intensity;
        this.duration = duration;
    }

    public void add( int addIntensity, float addDuration ) {
        // For example, a penalty of 1 for 4 turns plus add(2, 2) becomes 3 for 4 turns; a shorter
        // added duration never shortens it.
        this.intensity += addIntensity;
        // 持续时间取较高值
        if (addDuration > this.duration) {
            this.duration = addDuration;
        }
    }

    @Override
    public boolean act() {
        // Reads target without a null check; a dead target detaches on its next act.
        if (target.isAlive()) {
            // A duration of 2.5 acts three times: it goes to 1.5, then 0.5, then -0.5, where it
            // detaches.
            duration--;
            if (duration <= 0) {
                detach();
            } else {
                spend(TICK);
            }
        } else {
            detach();
        }
        return true;
    }

    @Override
    public int icon() {
        return 14;
    }

    @Override
    public void tintIcon( Image icon ) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(6));
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(7 / 16f);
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
        // The turn count shown rounds up, so 1.5 turns left reads as 2.
        int turns = (int) Math.ceil(duration);
        return Messages.get(this, "desc", intensity, turns);
    }
}
