/*
 * Grip module for any firearm type except SNIPER that cuts the recoil angle to 70 percent while
 * mounted at index 4 of the firearm's module list.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class ErgonomicGrip extends Grips implements FirearmHook {

    {
        image = Firearms.ERGONOMIC_GRIP;
    }

    @Override
    public boolean isCompatibleWith(Firearm.FirearmType type) {
        return type != Firearm.FirearmType.SNIPER;
    }

    @Override
    public float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float angle) {
        // A recoil angle of 20 becomes 14; when the module sits anywhere else, the angle is
        // returned unchanged.
        return firearm.modules.get(4) == this ? angle * 0.7f: angle;
    }
}
