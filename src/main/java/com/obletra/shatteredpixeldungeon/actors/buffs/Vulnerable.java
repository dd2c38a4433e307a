/*
 * A twenty-turn negative flavour buff, announced when it lands, that gives its status icon and how
 * faded it is.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Damage taken is raised by a third.
 */
public class Vulnerable extends FlavourBuff {

	public static final float DURATION = 20f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// A visualcooldown of 5 gives (20-5)/20 = 0.75; anything above 20 is clamped to 0.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.VULNERABLE;
	}
}
