/*
 * Marks its target with a negative, announced buff that detaches when its turn comes, its icon
 * fading over the 5-turn DURATION.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Accuracy and evasion are halved.
 */
public class Daze extends FlavourBuff {

	public static final float DURATION = 5f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// With 1 of 5 turns left the fade is (5 - 1) / 5 = 0.8.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.DAZE;
	}
}
