/*
 * Armour buff that lowers its level by one each interval from its own act, detaching at 0 or when
 * the target is dead. set replaces level and timing only when the new value is at least the
 * current one. currentLevel takes the highest level over all Barkskin buffs on a char.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Bark armour that wears away over time.
 */
public class Barkskin extends Buff {

	{
		type = buffType.POSITIVE;
	}

	private int level = 0;
	private int interval = 1;

	@Override
	public boolean act() {
		if (target.isAlive()) {
			spend( interval );
			if (--level <= 0) {
				detach();
			}
		} else {
			detach();
		}
		return true;
	}

	public int level() {
		return level;
	}

	/** Armour of at least this value, lost one point per interval. */
	public void set( int value, int time ) {
		if (level <= value) {
			level = value;
			interval = time;
			// The extra -1 brings the first decrement one turn early: set(5, 3) leaves a pending
			// delay of 2, so level drops to 4 after 2 turns and then every 3.
			spend( time - cooldown() - 1 );
		}
	}

	/** The highest barkskin armour on the char. */
	public static int currentLevel( Char ch ) {
		int level = 0;
		for (Barkskin b : ch.buffs( Barkskin.class )) {
			level = Math.max( level, b.level );
		}
		return level;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( level );
	}

	private static final String LEVEL = "level";
	private static final String INTERVAL = "interval";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( INTERVAL, interval );
		bundle.put( LEVEL, level );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		interval = bundle.getInt( INTERVAL );
		level = bundle.getInt( LEVEL );
	}

	@Override
	public int icon() {
		return BuffIndicator.BARKSKIN;
	}
}
