package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * The hero's inventory is lost until it is found again.
 */
public class LostInventory extends Buff {

	{
		type = buffType.NEGATIVE;
		revivePersists = true;
	}
}
