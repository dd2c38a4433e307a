/*
 * Gives its target a positive, announced buff that detaches when its turn comes, its icon fading
 * over the short 3-turn DURATION.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Rings count as one level higher while it lasts.
 */
public class EnhancedRings extends FlavourBuff {

	public static final float DURATION = 3f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// With 1 of 3 turns left the fade is (3 - 1) / 3, about 0.67.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.ENHANCED_RINGS;
	}
}
