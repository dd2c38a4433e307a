/*
 * Short timed positive buff that records a cell position and a depth along with its timer. Both
 * values are saved and restored, and its icon fades against a 5-turn reference.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * An area stays visible for a while.
 */
public class RevealedArea extends FlavourBuff {

	public static final float DURATION = 5f;

	{
		type = buffType.POSITIVE;
	}

	@Override
	public float iconFadePercent() {
		// With 2 of 5 turns left, the fade is (5 - 2) / 5 = 0.6.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	/**
	 * Cell index of the revealed spot; depth records which floor it was taken on.
	 */
	public int pos;
	public int depth;

	private static final String POS = "pos";
	private static final String DEPTH = "depth";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( POS, pos );
		bundle.put( DEPTH, depth );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		pos = bundle.getInt( POS );
		depth = bundle.getInt( DEPTH );
	}

	@Override
	public int icon() {
		return BuffIndicator.REVEALED_AREA;
	}
}
