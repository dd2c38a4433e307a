/*
 * Sight module for pistol, rifle and sniper types that, from slot 1, narrows spread and minimum
 * spread as Aiming stacks grow. Max spread and damage reduction fall to OpticalSight, which
 * returns them unchanged for subclasses.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class MediumSight extends OpticalSight implements FirearmHook {
    {
        image = Firearms.MEDIUM_SIGHT;
    }

    @Override
    public float modifyFirearmSpreadAngle(Hero wielder, Firearm firearm, float spreadAngle) {
        if (firearm.modules.get(1) == this) {
            Aiming aiming = wielder.buff(Aiming.class);
            if (aiming != null) {
                // Two per stack up to two stacks, two more from two stacks on, then a 20% cut:
                // spread 20 gives 18 at one stack and (20-6)*0.8 = 11.2 at two or more.
                int stacks = Math.min(2, aiming.stacks);
                float spreadReduced = stacks * 2f;
                if (aiming.stacks >= 2)
                    spreadReduced += 2f;
                spreadAngle -= spreadReduced;
                if (aiming.stacks >= 2)
                    spreadAngle *= 0.8f;
            }
        }
        return spreadAngle;
    }

    @Override
    public float modifyFirearmMinSpreadAngle(Hero wielder, Firearm firearm, float minSpreadAngle) {
        if (firearm.modules.get(1) == this) {
            Aiming aiming = wielder.buff(Aiming.class);
            if (aiming != null && aiming.stacks >= 2) {
                // Uses the firearm's base minSpreadAngle field, not the incoming value, so
                // adjustments made earlier in the chain are replaced; base 5 becomes 4.
                return firearm.minSpreadAngle * 0.8f;
            }
        }
        return minSpreadAngle;
    }

    @Override
    public boolean isCompatibleWith(Firearm.FirearmType firearmType) {
        return firearmType == Firearm.FirearmType.PISTOL
                || firearmType == Firearm.FirearmType.RIFLE
                || firearmType == Firearm.FirearmType.SNIPER;
    }
}
