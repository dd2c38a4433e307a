/*
 * Raises a firearm's maximum ammo by five, but only while this exact magazine instance sits at
 * index 3 of that firearm's module list; any other placement passes the value through unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class ExtendedMag extends Magazines implements FirearmHook {
    {
        image = Firearms.EXTENDED_MAG;
    }

    @Override
    public int modifyFirearmMaxAmmo(Hero wielder, Firearm firearm, int maxAmmo) {
        if (firearm.modules.get(3) == this) {
            return maxAmmo + 5;
        }
        return maxAmmo;
    }
}
