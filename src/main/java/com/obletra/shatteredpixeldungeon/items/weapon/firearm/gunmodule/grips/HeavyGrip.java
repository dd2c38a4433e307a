/*
 * Grip module that, while mounted at index 4 of the firearm's module list, reduces recoil and
 * raises the strength requirement by one.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class HeavyGrip extends Grips implements FirearmHook {

    {
        image = Firearms.HEAVY_GRIP;
    }

    @Override
    public float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float angle) {
        if (firearm.modules.get(4) == this) {
            // The reduction is weaker on automatic firearms: a recoil of 20 becomes 17 when isAuto
            // is set and 14 otherwise.
            return angle * (firearm.isAuto ? 0.85f : 0.7f);
        }
        return angle;
    }

    @Override
    public int modifyFirearmSTRReq(Hero hero, Firearm firearm, int strReq) {
        if (firearm.modules.get(4) == this)
            return strReq + 1;
        return strReq;
    }
}
