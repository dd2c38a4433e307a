/*
 * Positive buff that holds a damage bonus and a count of hits it still applies to. This class only
 * stores both values, shows the count as icon text, and saves and restores them.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * The next melee hits deal extra damage.
 */
public class PhysicalEmpower extends Buff {

	{
		type = buffType.POSITIVE;
	}

	/**
	 * Extra damage added to each empowered hit.
	 */
	public int dmgBoost;
	/**
	 * Number of empowered hits left; shown as the icon text.
	 */
	public int left;

	@Override
	public String iconTextDisplay() {
		return Integer.toString( left );
	}

	private static final String BOOST = "boost";
	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( BOOST, dmgBoost );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		dmgBoost = bundle.getInt( BOOST );
		left = bundle.getInt( LEFT );
	}

	@Override
	public int icon() {
		return BuffIndicator.PHYSICAL_EMPOWER;
	}
}
