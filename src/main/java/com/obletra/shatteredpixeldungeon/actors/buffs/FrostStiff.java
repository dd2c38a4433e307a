package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Stiff with cold: movement is a little slower for a while.
 */
public class FrostStiff extends CountdownBuff {

	{
		type = buffType.NEGATIVE;
	}

	public static final float DURATION = 10f;

	@Override
	protected float duration() {
		return DURATION;
	}

	@Override
	public int icon() {
		return BuffIndicator.FROST_STIFF;
	}
}
