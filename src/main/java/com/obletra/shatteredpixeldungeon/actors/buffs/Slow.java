/*
 * A negative, announced flavour buff that lasts DURATION ticks and shows the slow icon.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Actions take twice as long.
 */
public class Slow extends FlavourBuff {

	public static final float DURATION = 10f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// The fade ratio is the share of DURATION already used: 3 left of 10 gives 0.7, and
		// anything over 10 left is clamped to 0.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.SLOW;
	}
}
