/*
 * Gives its target a positive, announced buff that detaches when its turn comes, its icon fading
 * over the long 400-turn DURATION.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Nearby secrets are revealed while it lasts.
 */
public class Foresight extends FlavourBuff {

	public static final float DURATION = 400f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// With 100 of 400 turns left the fade is (400 - 100) / 400 = 0.75.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.FORESIGHT;
	}
}
