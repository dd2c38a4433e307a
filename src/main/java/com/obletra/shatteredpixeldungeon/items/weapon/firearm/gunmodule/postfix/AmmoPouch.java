/*
 * Postfix module that widens which firearms accept it and scales reload speed on low-capacity
 * guns. By type it accepts sniper and shotgun; by instance it accepts whatever the parent accepts,
 * plus Revolver and HenryRifle.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HenryRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class AmmoPouch extends Postfix implements FirearmHook {
    {
        image = Firearms.AMMO_POUCH;
    }

    @Override
    public boolean isCompatibleWith(Firearm.FirearmType firearmType) {
        return firearmType == Firearm.FirearmType.SNIPER
                || firearmType == Firearm.FirearmType.SHOTGUN;
    }

    @Override
    public boolean isCompatibleWith(Firearm firearm) {
        // Anything the parent already accepts stays accepted; the class checks only add further
        // firearms.
        if (super.isCompatibleWith(firearm)) return true;
        return firearm instanceof Revolver || firearm instanceof HenryRifle;
    }

    @Override
    public float modifyFirearmReloadSpeed(Hero wielder, Firearm firearm, float reloadSpeed) {
        // Needs this instance in slot 0 and a capacity of at most ten: a 10-round gun turns 1.0
        // into 0.7, while an 11-round gun keeps its value.
        if (firearm.modules.get(0) == this && firearm.getAmmunitionMax() <= 10) {
            return reloadSpeed * 0.7f;
        }
        return reloadSpeed;
    }
}
