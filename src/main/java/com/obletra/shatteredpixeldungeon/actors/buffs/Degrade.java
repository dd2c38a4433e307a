/*
 * Marks its target with a negative, announced buff that detaches when its turn comes, its icon
 * fading over the 30-turn DURATION.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Upgraded items count as less upgraded while it lasts.
 */
public class Degrade extends FlavourBuff {

	public static final float DURATION = 30f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// With 15 of 30 turns left the icon is half faded; more than 30 turns left clamps it to 0.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.DEGRADE;
	}
}
