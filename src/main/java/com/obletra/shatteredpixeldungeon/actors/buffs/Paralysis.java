/*
 * Timed negative buff that stops its target from acting. It raises the target's paralysed counter
 * on attach and lowers it on detach, so with overlapping sources the target is held until the last
 * one ends.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * The target cannot act while it lasts.
 */
public class Paralysis extends FlavourBuff {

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
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			// Counter rather than a flag: the target stays held while any source remains.
			target.paralysed++;
			return true;
		}
		return false;
	}

	@Override
	public void detach() {
		// The guard keeps the counter from going negative.
		if (target != null && target.paralysed > 0) target.paralysed--;
		super.detach();
	}

	@Override
	public int icon() {
		return BuffIndicator.PARALYSIS;
	}
}
