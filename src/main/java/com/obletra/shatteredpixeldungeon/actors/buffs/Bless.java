/*
 * Marks its target with a positive, announced buff that only lasts: as a FlavourBuff it detaches
 * when its turn comes, and its icon fades as time runs out.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Accuracy and evasion are raised by a quarter.
 */
public class Bless extends FlavourBuff {

	public static final float DURATION = 30f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// With 12 of the 30 turns left, the fade is (30 - 12) / 30 = 0.6.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.BLESS;
	}
}
