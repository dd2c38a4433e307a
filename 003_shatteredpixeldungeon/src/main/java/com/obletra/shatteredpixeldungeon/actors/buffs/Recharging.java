package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * Wands recharge faster while it lasts.
 */
public class Recharging extends FlavourBuff {

	public static final float DURATION = 30f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	/** Part of a turn left when the buff has under a turn to go. */
	public float remainder() {
		return Math.min( 1f, cooldown() );
	}
}
