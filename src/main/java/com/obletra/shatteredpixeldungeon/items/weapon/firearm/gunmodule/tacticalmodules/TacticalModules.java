package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules;

import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;

/**
 * Base of the modules for the tactical slot (5): modules with a special effect on each shot.
 */
public abstract class TacticalModules extends GunModule {
}
