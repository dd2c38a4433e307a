package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/**
 * A test tool that opens the test hub window when used from the inventory.
 */
public interface TestHub {
	void openHub(Hero hero);
}
