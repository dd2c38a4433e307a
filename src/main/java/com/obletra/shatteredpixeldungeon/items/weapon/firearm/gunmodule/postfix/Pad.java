/*
 * Postfix whose only effect, from slot 0 of the firearm's modules, is a 15% multiplier on decay
 * speed while the wielder's Overheating buff holds recoil above zero.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Overheating;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class Pad extends Postfix implements FirearmHook {
    {
        image = Firearms.PAD;
    }

    @Override
    public float modifyFirearmDecaySpeed(Hero wielder, Firearm firearm, float decaySpeed) {
        if (firearm.modules.get(0) == this) {
            Overheating overheating = wielder.buff(Overheating.class);
            // Both conditions are needed: a missing buff or zero recoil skips the change; decay 4
            // becomes 4.6.
            if (overheating != null && overheating.currentRecoil > 0)
                return decaySpeed * 1.15f;
        }
        return decaySpeed;
    }
}
