/*
 * Sight module whose hooks each first check getClass(), so their effects apply only to plain
 * OpticalSight instances; subclasses that don't override a hook get its input back unchanged. From
 * slot 1 of the firearm's modules, Aiming stacks narrow spread. Reaching three stacks also lowers
 * minimum spread and damage reduction, while staying below three widens maximum spread.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class OpticalSight extends GunModule implements FirearmHook {
    {
        image = Firearms.LONG_SIGHT;
    }

    @Override
    public boolean isCompatibleWith(Firearm.FirearmType firearmType) {
        // Subclasses defer to GunModule's compatibility rule instead of the sniper-only check
        // below.
        if (getClass() != OpticalSight.class) {
            return super.isCompatibleWith(firearmType);
        }
        return firearmType == Firearm.FirearmType.SNIPER;
    }

    @Override
    public float modifyFirearmSpreadAngle(Hero wielder, Firearm firearm, float spreadAngle) {
        if (getClass() != OpticalSight.class) {
            return spreadAngle;
        }
        if (firearm.modules.get(1) == this) {
            Aiming aiming = wielder.buff(Aiming.class);
            if (aiming != null) {
                // Four per stack plus four more at three stacks or above: spread 20 at two stacks
                // gives 12, and at three gives 4.
                float spreadReduced = aiming.stacks * 4f;
                if (aiming.stacks >= 3)
                    spreadReduced += 4f;
                spreadAngle -= spreadReduced;
            }
        }
        return spreadAngle;
    }

    @Override
    public float modifyFirearmMinSpreadAngle(Hero wielder, Firearm firearm, float minSpreadAngle) {
        if (getClass() != OpticalSight.class) {
            return minSpreadAngle;
        }
        if (firearm.modules.get(1) == this) {
            Aiming aiming = wielder.buff(Aiming.class);
            if (aiming != null && aiming.stacks >= 3) {
                // Scales the firearm's base minSpreadAngle field rather than the incoming value;
                // base 6 becomes about 4.02.
                return firearm.minSpreadAngle * 0.67f;
            }
        }
        return minSpreadAngle;
    }

    @Override
    public float modifyFirearmMaxSpreadAngle(Hero wielder, Firearm firearm, float maxSpreadAngle) {
        if (getClass() != OpticalSight.class) {
            return maxSpreadAngle;
        }
        if (firearm.modules.get(1) == this) {
            if (!isMaxAim(wielder)) {
                return maxSpreadAngle + 10f;
            }
        }
        return maxSpreadAngle;
    }

    /**
     * Full aim means an Aiming buff with at least three stacks; both the max spread and damage
     * reduction hooks use this test.
     */
    private boolean isMaxAim(Hero wielder) {
        Aiming aiming = wielder.buff(Aiming.class);
        return aiming != null && aiming.stacks >= 3;
    }

    @Override
    public int modifyFirearmDR(Hero wielder, Firearm firearm, int DR) {
        if (getClass() != OpticalSight.class) {
            return DR;
        }
        if (firearm.modules.get(1) == this) {
            if (isMaxAim(wielder)) {
                // Rounds to the nearest int: DR 5 gives 3.5, which rounds to 4.
                return Math.round(DR * 0.7f);
            }
        }
        return DR;
    }
}
