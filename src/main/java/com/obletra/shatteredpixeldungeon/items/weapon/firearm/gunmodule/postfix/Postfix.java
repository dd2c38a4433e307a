package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix;

import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;

/**
 * Base of the modules for the stock slot (0): modules that change recoil recovery and reloading.
 */
public abstract class Postfix extends GunModule {
}
