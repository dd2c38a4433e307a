package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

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

	@Override
	public int icon() {
		return BuffIndicator.FURY;
	}
}
