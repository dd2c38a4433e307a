package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.items.Item;

/**
 * Base of the test-mode tools: always known, never upgraded, kept through a lost inventory and
 * never left in bones.
 */
public class TestItem extends Item {

	{
		unique = true;
		bones = false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}
}
