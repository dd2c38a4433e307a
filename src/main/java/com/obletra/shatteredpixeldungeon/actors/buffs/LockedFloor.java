package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.watabou.utils.Bundle;

/**
 * Set while a boss keeps the floor locked; natural regeneration lasts only while hits are traded.
 */
public class LockedFloor extends Buff {

	{
		type = buffType.NEUTRAL;
	}

	/** Turns of natural regeneration left while the floor is locked by a boss. */
	private float left = 50;

	@Override
	public boolean act() {
		spend( TICK );
		if (left >= 1) left--;
		return true;
	}

	public void addTime( float time ) {
		left += time;
		left = Math.min( left, 50 );
	}

	public boolean regenOn() {
		return left >= 1;
	}

	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		left = bundle.getFloat( LEFT );
	}
}
