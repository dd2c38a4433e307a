package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels;

import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;

/**
 * Base of the modules for the barrel slot (2): modules that change the spread and sound of a shot.
 */
public abstract class Barrels extends GunModule {
}
