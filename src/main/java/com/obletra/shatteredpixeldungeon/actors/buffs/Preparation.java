/*
 * Counts the turns its target spends invisible and removes itself as soon as the target is visible
 * again. The count can be read through turnsInvis, is shown as icon text and is saved.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Preparation built while unseen, spent on the next attack.
 */
public class Preparation extends Buff {

	{
		type = buffType.POSITIVE;
		// Set one below BUFF_PRIO, which changes when it acts in a turn relative to other buffs.
		actPriority = BUFF_PRIO - 1;
	}

	private int turnsInvis = 0;

	/** Builds while the target stays invisible, for a stronger first strike. */
	@Override
	public boolean act() {
		if (target.invisible > 0) {
			// Any source of invisibility counts, since this reads the shared counter.
			turnsInvis++;
			spend( TICK );
		} else {
			// Becoming visible ends preparation, and the count is lost with it.
			detach();
		}
		return true;
	}

	public int turnsInvis() {
		return turnsInvis;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( turnsInvis );
	}

	private static final String LEFT = "turnsInvis";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, turnsInvis );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		turnsInvis = bundle.getInt( LEFT );
	}

	@Override
	public int icon() {
		return BuffIndicator.PREPARATION;
	}
}
