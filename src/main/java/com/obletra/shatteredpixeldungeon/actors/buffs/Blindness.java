/*
 * Marks its target with a negative, announced timed buff that detaches when its turn comes, and
 * refreshes what is seen once it is removed.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * The target sees nothing beyond itself; vision returns when it ends.
 */
public class Blindness extends FlavourBuff {

	public static final float DURATION = 10f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public void detach() {
		super.detach();
		// Observing after super.detach() recomputes visibility with the buff already gone; it is
		// skipped when no level is loaded.
		if (Dungeon.level != null) Dungeon.observe();
	}

	@Override
	public int icon() {
		return BuffIndicator.BLINDNESS;
	}
}
