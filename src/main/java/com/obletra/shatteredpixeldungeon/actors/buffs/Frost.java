/*
 * Marks its target with a negative, announced timed buff that holds it paralysed: attaching raises
 * the target's paralysed counter and detaching lowers it. A burning target instead loses its
 * Burning and gets no Frost at all.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * The target is frozen solid: it cannot act, and fire thaws it.
 */
public class Frost extends FlavourBuff {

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
	public int icon() {
		return BuffIndicator.FROST;
	}

	@Override
	public boolean attachTo( Char target ) {
		Burning burning = target.buff( Burning.class );
		// Here attachTo returns false even though it changed the target, so callers see only that
		// no Frost was attached.
		if (burning != null) {
			// fire and frost cancel out
			burning.detach();
			return false;
		}
		if (super.attachTo( target )) {
			// The counter is raised only after a successful attach, pairing each raise with the
			// decrement in detach.
			target.paralysed++;
			return true;
		}
		return false;
	}

	@Override
	public void detach() {
		// The check keeps the counter from going below zero, and runs before super.detach() while
		// target is still set.
		if (target != null && target.paralysed > 0) target.paralysed--;
		super.detach();
	}
}
