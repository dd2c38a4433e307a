package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * A decaying shield.
 */
public class Barrier extends ShieldBuff {

	{
		type = buffType.POSITIVE;
	}

	private float partialLostShield;

	/** The shield decays: a tenth of a point, or a tenth of the shield, each turn. */
	@Override
	public boolean act() {
		partialLostShield += Math.min( 1f, shielding() / 20f );
		if (partialLostShield >= 1f) {
			decShield( (int)partialLostShield );
			partialLostShield -= (int)partialLostShield;
		}
		if (shielding() <= 0) {
			detach();
		}
		spend( TICK );
		return true;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( shielding() );
	}

	@Override
	public int icon() {
		return BuffIndicator.BARRIER;
	}
}
