/*
 * Flavour buff holding a count of empowered uses left. The count is shown as icon text and saved
 * and restored with the buff's timer.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * The next wand zaps act as if the wand were upgraded.
 */
public class ScrollEmpower extends FlavourBuff {

	{
		type = buffType.POSITIVE;
	}

	/**
	 * Uses left. No method in this class changes it, so it changes only through direct writes to
	 * the field or a restore.
	 */
	public int left;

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
		return BuffIndicator.SCROLL_EMPOWER;
	}
}
