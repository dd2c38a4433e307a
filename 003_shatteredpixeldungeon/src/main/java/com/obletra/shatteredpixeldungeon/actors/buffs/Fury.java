package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * Fury at low health: lasts while the target is at half health or less.
 */
public class Fury extends Buff {

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	public static final float LEVEL = 0.5f;

	/** Lasts while the target is at or below half health. */
	@Override
	public boolean act() {
		if (target.HP > target.HT * LEVEL) {
			detach();
		}
		spend( TICK );
		return true;
	}
}
