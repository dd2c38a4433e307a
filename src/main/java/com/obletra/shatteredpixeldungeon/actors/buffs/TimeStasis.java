/*
 * A positive flavour buff that, while attached, adds one to the target's invisible and paralysed
 * counters and takes that one back on detach. Because these are counters rather than flags, it
 * stacks with other sources of the same effects.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * The target is out of time: it neither acts nor can be seen.
 */
public class TimeStasis extends FlavourBuff {

	public static final float DURATION = 5f;

	{
		type = buffType.POSITIVE;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public boolean attachTo( Char target ) {
		// The counters rise only if the parent accepted the attach; a refused attach leaves them
		// untouched and returns false.
		if (super.attachTo( target )) {
			target.invisible++;
			target.paralysed++;
			return true;
		}
		return false;
	}

	@Override
	public void detach() {
		// A buff that was never attached has no target, so there is nothing to undo.
		if (target != null) {
			// Each counter is lowered only while it is above zero, so neither can drop below zero.
			if (target.invisible > 0) target.invisible--;
			if (target.paralysed > 0) target.paralysed--;
		}
		super.detach();
	}

	@Override
	public int icon() {
		return BuffIndicator.TIME_STASIS;
	}
}
