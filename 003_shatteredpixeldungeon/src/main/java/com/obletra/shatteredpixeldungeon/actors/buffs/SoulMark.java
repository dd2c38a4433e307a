package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * Damage the target takes heals whoever marked it.
 */
public class SoulMark extends FlavourBuff {

	public static final float DURATION = 10f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}
}
