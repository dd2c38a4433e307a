package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines;

import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;

/**
 * Base of the modules for the magazine slot (3): modules that change how many rounds the gun holds.
 */
public abstract class Magazines extends GunModule {
}
