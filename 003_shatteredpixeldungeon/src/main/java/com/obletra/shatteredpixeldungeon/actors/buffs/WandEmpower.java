package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * The next wand zaps deal extra damage.
 */
public class WandEmpower extends FlavourBuff {

	{
		type = buffType.POSITIVE;
	}
}
