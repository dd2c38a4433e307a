package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.watabou.utils.Bundle;

/**
 * Stiff with cold: movement is a little slower for a while.
 */
public class FrostStiff extends Buff {

	{
		type = buffType.NEGATIVE;
	}

	public static final float DURATION = 10f;

	private float left = DURATION;

	@Override
	public boolean act() {
		left -= TICK;
		if (left <= 0) {
			detach();
		} else {
			spend( TICK );
		}
		return true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - left) / DURATION );
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)left );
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
