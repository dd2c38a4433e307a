package com.obletra.shatteredpixeldungeon.actors.buffs;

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
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}
}
