package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * The hero's inventory is lost until it is found again.
 */
public class LostInventory extends Buff {

	{
		type = buffType.NEGATIVE;
		revivePersists = true;
	}

	@Override
	public int icon() {
		return BuffIndicator.LOST_INVENTORY;
	}
}
