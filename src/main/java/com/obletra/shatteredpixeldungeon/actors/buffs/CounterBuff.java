/*
 * Holds a float count that its owner raises with countUp and lowers with countDown; it is saved
 * and restored with the buff. Buff.count attaches or finds one and raises it in one call.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.watabou.utils.Bundle;

/**
 * A buff that holds a count, raised and lowered by its owner.
 */
public class CounterBuff extends Buff {

	private float count = 0;

	public void countUp( float inc ) {
		count += inc;
	}

	public void countDown( float inc ) {
		// No lower bound is kept, so the count can go below zero.
		count -= inc;
	}

	public float count() {
		return count;
	}

	private static final String COUNT = "count";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( COUNT, count );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		count = bundle.getFloat( COUNT );
	}
}
