/*
 * Marks its target with a negative, announced timed buff which, when its time runs out, leaves
 * MagicalSleep in its place instead of simply ending.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * When it runs out, the target falls into a magical sleep.
 */
public class Drowsy extends FlavourBuff {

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
	public boolean act() {
		// Sleep is attached before this buff detaches, inside the same act, so no turn passes with
		// neither buff on the target.
		Buff.affect( target, MagicalSleep.class );
		detach();
		return true;
	}

	@Override
	public int icon() {
		return BuffIndicator.DROWSY;
	}
}
