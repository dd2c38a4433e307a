/*
 * Negative flavour buff on a timer, announced when applied, with an icon that fades as its time
 * runs out.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Accuracy and evasion are cut by a fifth.
 */
public class Hex extends FlavourBuff {

	public static final float DURATION = 30f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// The fade rises from 0 toward 1 as time drops. With 15 of 30 turns left it is (30 - 15) /
		// 30 = 0.5. max keeps it from going below 0 when more than 30 turns remain.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public int icon() {
		return BuffIndicator.HEX;
	}
}
