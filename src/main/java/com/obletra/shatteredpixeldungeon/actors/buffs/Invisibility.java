/*
 * Timed positive buff that hides its target. It raises the target's invisible counter on attach
 * and lowers it on detach, so several sources can overlap. The static dispel helpers detach every
 * Invisibility buff that the target's lookup returns.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * The target can't be seen; attacking or using items ends it.
 */
public class Invisibility extends FlavourBuff {

	public static final float DURATION = 20f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			// invisible is a counter, not a flag: each attached instance adds one, and its detach
			// removes that one.
			target.invisible++;
			return true;
		}
		return false;
	}

	@Override
	public void detach() {
		// The guard keeps the counter from going below zero.
		if (target != null && target.invisible > 0) target.invisible--;
		super.detach();
	}

	/** Ends the hero's invisibility. */
	public static void dispel() {
		if (Dungeon.hero != null) dispel( Dungeon.hero );
	}

	/** Ends every invisibility on the char. */
	public static void dispel( Char ch ) {
		for (Buff invis : ch.buffs( Invisibility.class )) {
			// Each detach lowers the counter once.
			invis.detach();
		}
	}

	@Override
	public int icon() {
		return BuffIndicator.INVISIBILITY;
	}
}
