package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.watabou.utils.Bundle;

/**
 * A buff that lasts a fixed number of turns from attaching, counted down one a turn.
 */
public abstract class CountdownBuff extends Buff {

	protected float left = duration();

	/** The turns it lasts. */
	protected abstract float duration();

	@Override
	public boolean act() {
		left -= TICK;
		if (left <= 0) {
			detach();
		} else {
			spend( TICK );
		}
		return true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (duration() - left) / duration() );
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)left );
	}

	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		left = bundle.getFloat( LEFT );
	}
}
