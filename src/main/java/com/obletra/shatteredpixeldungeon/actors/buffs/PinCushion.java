package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * Marks a target that has thrown weapons stuck in it.
 */
public class PinCushion extends Buff {

	{
		type = buffType.NEUTRAL;
	}
}
