/*
 * From slot 0 of the firearm's modules, raises the strength requirement by one and adds a flat
 * amount to decay speed while the wielder has recoil.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Overheating;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class HeavyStock extends Postfix implements FirearmHook {
    {
        image = Firearms.HEAVY_STOCK;
    }

    @Override
    public float modifyFirearmDecaySpeed(Hero wielder, Firearm firearm, float decaySpeed) {
        if (firearm.modules.get(0) == this) {
            Overheating overheating = wielder.buff(Overheating.class);
            // The bonus is added rather than multiplied, so decay 2 becomes 7 and decay 0 becomes
            // 5; without an Overheating buff, or with recoil at zero, nothing changes.
            if (overheating != null && overheating.currentRecoil > 0)
                return decaySpeed + 5;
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
