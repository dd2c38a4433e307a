/*
 * Sight module that fits every firearm type and, from slot 1, trims recoil angle by 10% unless the
 * wielder has two or more Aiming stacks. Its spread hooks are inherited from OpticalSight, which
 * returns them unchanged for this subclass.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class AuxiliarySight extends OpticalSight implements FirearmHook {
    {
        image = Firearms.AUXILIARY_SIGHT;
    }

    @Override
    public float modifyFirearmRecoilAngle(Hero wielder, Firearm firearm, float recoilAngle) {
        if (firearm.modules.get(1) == this) {
            Aiming aiming = wielder.buff(Aiming.class);
            // No Aiming buff counts the same as one stack; recoil 10 becomes 9.
            if (aiming == null || aiming.stacks <= 1) {
                return recoilAngle * 0.9f;
            }
        }
        return recoilAngle;
    }

    @Override
    public boolean isCompatibleWith(Firearm.FirearmType firearmType) {
        return true;
    }
}
