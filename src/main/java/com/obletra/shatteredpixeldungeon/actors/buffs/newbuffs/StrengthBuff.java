/*
 * A timed strength increase that holds an intensity and a turn count. set overwrites both values.
 * add sums the intensity but keeps only the longer duration. act counts the duration down by one
 * per tick and detaches at 0 or when the target dies. In this class the intensity only feeds the
 * icon text and description.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

// 力量提升
public class StrengthBuff extends Buff {

    // 力量提升的强度
    public int intensity = 1;
    // 持续的回合数
    public float duration = 1f;

    private static final String INTENSITY = "intensity";
    private static final String DURATION = "duration";

    public StrengthBuff() {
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

    public void set( int intensity, float duration ) {
        this.intensity = intensity;
        this.duration = duration;
    }

    public void add( int addIntensity, float addDuration ) {
        // For example, intensity 2 for 5 turns plus add(1, 3) gives 3 for 5 turns, while add(1, 8)
        // gives 3 for 8.
        this.intensity += addIntensity;
        // 持续时间取较高值
        if (addDuration > this.duration) {
            this.duration = addDuration;
        }
    }

    @Override
    public boolean act() {
        // Needs target to be set; a dead target loses the buff at once.
        if (target.isAlive()) {
            // A fractional duration runs one extra act: 1.5 becomes 0.5 and spends a tick, then
            // -0.5 detaches.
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
        return 50;
    }

    @Override
    public void tintIcon( Image icon ) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(4));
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
        // Rounding up shows 0.5 turns left as 1 turn.
        int turns = (int) Math.ceil(duration);
        return Messages.get(this, "desc", intensity, turns);
    }
}
