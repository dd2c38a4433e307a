/*
 * A single-use barrier on top of ShieldBuff: the first positive hit is absorbed up to the current
 * shielding, then the whole shield is spent and the buff detaches in the same call. On that hit
 * its visual braces and shatters, and when the buff is turned off any other way the visual is
 * dismissed quietly.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivDustShieldFx;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

public class DustShield extends ShieldBuff {
    private transient EivDustShieldFx activeFx;

    public DustShield() {
        type = buffType.POSITIVE;
    }

    private void ensureFx() {
        if (Gdx.files == null || target == null) {
            return;
        }
        if (activeFx == null || !activeFx.isVisualAlive()) {
            activeFx = EivDustShieldFx.attachTo(target);
        }
    }

    @Override
    public int absorbDamage(int dmg) {
        // Non-positive damage passes through and leaves the shield intact.
        if (dmg <= 0) {
            return dmg;
        }
        int cur = shielding();
        // An already empty shield removes itself without absorbing anything.
        if (cur <= 0) {
            detach();
            return dmg;
        }
        // With 8 shielding, a 5-damage hit returns 0 and a 12-damage hit returns 4.
        int absorbed = Math.min(cur, dmg);
        dmg -= absorbed;

        if (Gdx.files != null) {
            ensureFx();
            if (activeFx != null) {
                activeFx.triggerBrace(1f);
                activeFx.triggerShatter();
                // Dropping the reference lets the shatter play out on its own, so a later
                // fx(false) finds nothing to dismiss quietly.
                activeFx = null;
            }
        }

        // All of cur is removed, not just the absorbed part, so shielding left over after a small
        // hit is lost.
        decShield(cur);
        detach();
        return dmg;
    }

    @Override
    public void fx(boolean on) {
        if (Gdx.files == null) return;
        if (on) {
            ensureFx();
        } else if (activeFx != null) {
            activeFx.dismissQuietly();
            activeFx = null;
        }
    }

    @Override
    public int icon() {
        return 20;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 61);
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString(shielding());
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", shielding());
    }
}
