/*
 * Positive buff that records the cell where its target stands and gives a random armour bonus only
 * while the target stays on that cell. Each turn, act compares the target's position with the
 * recorded cell and detaches the buff once they differ. The cell is saved and restored with the
 * game.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Random;
import com.watabou.utils.Bundle;

/**
 * Armour bonus while standing still.
 */
public class HoldFast extends Buff {

	{
		type = buffType.POSITIVE;
	}

	/**
	 * -1 means no cell has been recorded yet; the first call to act fills it in.
	 */
	public int pos = -1;

	/** Armour bonus while the target has not moved from where it took its stand. */
	public int armorBonus() {
		// A null target, or a target that has left the recorded cell, gets 0.
		if (target != null && pos == target.pos) {
			// Rolls a bonus from 1 to 3.
			return Random.NormalIntRange( 1, 3 );
		}
		return 0;
	}

	@Override
	public boolean act() {
		// The first turn records the current cell, so that turn never ends the buff.
		if (pos == -1) pos = target.pos;
		if (pos != target.pos) {
			// Moving away removes the buff, so no time is spent here.
			detach();
		} else {
			spend( TICK );
		}
		return true;
	}

	private static final String LEFT = "pos";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, pos );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		pos = bundle.getInt( LEFT );
	}

	@Override
	public int icon() {
		return BuffIndicator.HOLD_FAST;
	}
}
