/*
 * Stock postfix that, from slot 0 of the firearm's modules, adds one to the strength requirement
 * and scales decay speed while the wielder is recoiling.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Overheating;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class BalancedStock extends Postfix implements FirearmHook {
    {
        image = Firearms.BALANCED_STOCK;
    }

    @Override
    public float modifyFirearmDecaySpeed(Hero wielder, Firearm firearm, float decaySpeed) {
        if (firearm.modules.get(0) == this) {
            Overheating overheating = wielder.buff(Overheating.class);
            // The multiplier applies only if an Overheating buff exists and still holds positive
            // recoil; decay 2 becomes 2.7, while zero recoil or no buff leaves it unchanged.
            if (overheating != null && overheating.currentRecoil > 0)
                return decaySpeed * 1.35f;
        }
        return decaySpeed;
    }

    @Override
    public int modifyFirearmSTRReq(Hero wielder, Firearm firearm, int STRReq) {
        if (firearm.modules.get(0) == this) {
            return STRReq + 1;
        }
        return STRReq;
    }
}
