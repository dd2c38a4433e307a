/*
 * A positive, announced flavour buff with a long DURATION of 100 ticks, shown with the stamina
 * icon.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Movement speed is raised by half.
 */
public class Stamina extends FlavourBuff {

	public static final float DURATION = 100f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// With 25 of 100 ticks left, the icon is (100 - 25) / 100 = 0.75 faded.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.STAMINA;
	}
}
