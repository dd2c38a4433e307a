/*
 * A positive buff that counts down from 450 ticks and heals one point, passed through
 * triggerHealing, on every 18th tick while HP is below HT. It detaches once the counter drops
 * below zero, and the counter is saved so the countdown survives a reload.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Well fed: slow healing for a long time.
 */
public class WellFed extends Buff {

	{
		type = buffType.POSITIVE;
	}

	/** Turns left; a point of health comes back every 18 of them. */
	private int left = 450;

	@Override
	public boolean act() {
		left--;
		// The tick that takes left from 0 to -1 detaches the buff, so it acts 451 times; heals
		// fall at left = 432, 414, … 0, which is 25 in all.
		if (left < 0) {
			detach();
			return true;
		} else if (left % 18 == 0 && target.HP < target.HT) {
			// Hooks may change the single point of healing; Math.min still caps HP at HT.
			target.HP = Math.min( target.HT, target.HP + GameHooks.triggerHealing( target, 1 ) );
		}
		spend( TICK );
		return true;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( left );
	}

	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		left = bundle.getInt( LEFT );
	}

	@Override
	public int icon() {
		return BuffIndicator.WELL_FED;
	}
}
