package com.obletra.shatteredpixeldungeon.actors.buffs;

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
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}
}
