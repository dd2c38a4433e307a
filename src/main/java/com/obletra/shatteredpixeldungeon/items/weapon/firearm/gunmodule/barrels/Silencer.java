/*
 * Barrel module that, while mounted at index 2 of the firearm's module list, shrinks the shot's
 * noise range, trims bullet damage, and damps the muzzle flash and smoke.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class Silencer extends Barrels implements FirearmHook {

    {
        image = Firearms.SILENCER;
    }

    @Override
    public int modifyFirearmNoiseRange(Hero hero, Firearm firearm, int range) {
        if (firearm.modules.get(2) == this)
            return (int) (range * 0.3f);
        return range;
    }

    @Override
    public int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int damage) {
        if (firearm.modules.get(2) == this)
            return (int) (damage * 0.95f);
        return damage;
    }

    @Override
    public GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle style) {
        if (firearm.modules.get(2) == this) {
            // The passed style is edited in place and then returned. Flash shrinks by one but not
            // below 0, auto flash is removed, smoke halves with a floor of 1 (so 0 smoke becomes
            // 1), and auto smoke is capped at 1.
            style.flashSize = Math.max(0, style.flashSize - 1);
            style.autoFlashSize = 0;
            style.smoke = Math.max(1, style.smoke / 2);
            style.autoSmoke = Math.min(style.autoSmoke, 1);
        }
        return style;
    }
}
