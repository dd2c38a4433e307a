/*
 * A positive linked flavour buff that records the char it points at (object) and a percentage
 * damage bonus. set() fills both fields, and the bonus is saved under its own key next to whatever
 * the parent class bundles.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Marks a target for a follow-up shot.
 */
public class SnipersMark extends LinkedFlavourBuff {

	public static final float DURATION = 4f;

	{
		type = buffType.POSITIVE;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	public float percentDmgBonus = 0;

	/**
	 * Only the link and the bonus change here; the buff's duration is left as it was.
	 */
	public void set( int object, float bonus ) {
		this.object = object;
		this.percentDmgBonus = bonus;
	}

	private static final String BONUS = "bonus";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		// The parent writes its fields first, and restoreFromBundle reads the bonus back under the
		// same key.
		bundle.put( BONUS, percentDmgBonus );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		percentDmgBonus = bundle.getFloat( BONUS );
	}

	@Override
	public int icon() {
		return BuffIndicator.SNIPERS_MARK;
	}
}
