/*
 * Timed negative buff that sets its target's rooted flag while attached. Flying targets can't be
 * given it at all.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Holds a walking target in place.
 */
public class Roots extends FlavourBuff {

	public static final float DURATION = 5f;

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
		// Flying is checked before attaching, so a flying target gets no buff and this returns
		// false.
		if (!target.flying && super.attachTo( target )) {
			target.rooted = true;
			return true;
		}
		return false;
	}

	@Override
	public void detach() {
		// Clears the flag set on attach; rooted is a boolean, so this clears it whatever else set
		// it.
		if (target != null) target.rooted = false;
		super.detach();
	}

	@Override
	public int icon() {
		return BuffIndicator.ROOTS;
	}
}
