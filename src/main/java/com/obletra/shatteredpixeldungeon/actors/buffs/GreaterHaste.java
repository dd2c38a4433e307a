/*
 * Gives its target a positive, announced buff that detaches when its turn comes, its icon fading
 * over the 10-turn DURATION.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Movement takes no time while it lasts.
 */
public class GreaterHaste extends FlavourBuff {

	public static final float DURATION = 10f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// With 2 of 10 turns left the fade is 0.8.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.GREATER_HASTE;
	}
}
