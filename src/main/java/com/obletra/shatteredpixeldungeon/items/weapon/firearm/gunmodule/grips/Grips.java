package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips;

import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;

/**
 * Base of the modules for the grip slot (4): modules that change recoil and handling.
 */
public abstract class Grips extends GunModule {
}
