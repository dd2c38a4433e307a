/*
 * Shotgun-only barrel module that narrows the firearm's maximum spread angle while it is mounted
 * at index 2 of the firearm's module list.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class Choke extends Barrels implements FirearmHook {

    {
        image = Firearms.CHOKE;
    }

    @Override
    public boolean isCompatibleWith(Firearm.FirearmType type) {
        return type == Firearm.FirearmType.SHOTGUN;
    }

    @Override
    public float modifyFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float angle) {
        // The identity check means only this exact mounted instance counts. A flat 15 is
        // subtracted, so a maximum of 40 becomes 25.
        if (firearm.modules.get(2) == this)
            return angle - 15f;
        return angle;
    }
}
