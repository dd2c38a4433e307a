/*
 * Barrel module that, while mounted at index 2 of the firearm's module list, tightens both the
 * spread and minimum spread angles and raises bullet damage. The effect is stronger when the hero
 * is fully aimed.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class LongBarrel extends Barrels implements FirearmHook {

    {
        image = Firearms.LONG_BARREL;
    }

    private boolean isMaxAim(Hero hero) {
        Aiming aim = hero.buff(Aiming.class);
        // Fully aimed means an Aiming buff with at least 3 stacks; having no Aiming buff counts as
        // not aimed.
        return aim != null && aim.stacks >= 3;
    }

    @Override
    public float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float angle) {
        if (firearm.modules.get(2) == this)
            return angle * (isMaxAim(hero) ? 0.8f : 0.9f);
        return angle;
    }

    @Override
    public float modifyFirearmMinSpreadAngle(Hero hero, Firearm firearm, float angle) {
        if (firearm.modules.get(2) == this)
            return angle * (isMaxAim(hero) ? 0.8f : 0.9f);
        return angle;
    }

    @Override
    public int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int damage) {
        if (firearm.modules.get(2) == this)
            return Math.round(damage * (isMaxAim(hero) ? 1.2f : 1.1f));
        return damage;
    }
}
