/*
 * Buff that holds a strength bonus and counts it down from its own act loop. set stores boost and
 * interval and schedules the first act. Each act drops boost by one, then reschedules, or detaches
 * once boost reaches 0. Both values are saved and restored with the buff.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Temporary strength that wears off one point per interval.
 */
public class AdrenalineSurge extends Buff {

	{
		type = buffType.POSITIVE;
	}

	private int boost;
	private float interval;

	public int boost() {
		return boost;
	}

	/** Strength of this boost, lost one point per interval. */
	public void set( int boost, float interval ) {
		this.boost = boost;
		this.interval = interval;
		// Spending interval minus cooldown() brings the pending delay to exactly interval,
		// whatever was already queued.
		spend( interval - cooldown() );
	}

	@Override
	public boolean act() {
		// Counting down this way, boost 3 with interval 20 acts at 20, 40 and 60 turns, detaching
		// on the third act.
		boost--;
		if (boost > 0) {
			spend( interval );
		} else {
			detach();
		}
		return true;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( boost );
	}

	private static final String BOOST = "boost";
	private static final String INTERVAL = "interval";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( BOOST, boost );
		bundle.put( INTERVAL, interval );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		boost = bundle.getInt( BOOST );
		interval = bundle.getFloat( INTERVAL );
	}

	@Override
	public int icon() {
		return BuffIndicator.ADRENALINE_SURGE;
	}
}
