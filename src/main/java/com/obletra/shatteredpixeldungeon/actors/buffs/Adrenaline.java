/*
 * Positive, announced flavour buff whose icon fade is (DURATION - visualcooldown()) / DURATION,
 * floored at 0; for example, visualcooldown() of 4 gives 0.6.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Doubles movement speed while it lasts.
 */
public class Adrenaline extends FlavourBuff {

	public static final float DURATION = 10f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.ADRENALINE;
	}
}
