package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;

/** Raises attack speed by about 9% per bonus level, compounding. */
public class RingOfFuror extends Ring {

	@Override
	protected RingBuff buff() {
		return new Furor();
	}

	public static float attackSpeedMultiplier(Char target) {
		return (float) Math.pow(1.09051, getBuffedBonus(target, Furor.class));
	}

	public class Furor extends RingBuff {
	}
}
