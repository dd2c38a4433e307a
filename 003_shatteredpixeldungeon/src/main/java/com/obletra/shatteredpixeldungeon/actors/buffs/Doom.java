package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * The target takes double damage from everything.
 */
public class Doom extends Buff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}
}
