/*
 * Builds a stored health pool at a tenth of a point per turn. The pool is capped at a maximum
 * based on the target's max health, shown as icon text and saved.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Keeps a prismatic image ready to defend its owner.
 */
public class PrismaticGuard extends Buff {

	{
		type = buffType.POSITIVE;
	}

	private float HP = 0;

	public int maxHP() {
		// At least 10: HT 80 gives max(10, 20) = 20, and HT 30 gives 10.
		return target == null ? 0 : Math.max( 10, target.HT / 4 );
	}

	@Override
	public boolean act() {
		// Growing from 0 to a cap of 20 takes 200 turns. The cap is read again each turn, so a
		// lower HT also cuts the pool down.
		HP = Math.min( maxHP(), HP + 0.1f );
		spend( TICK );
		return true;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)HP );
	}

	private static final String LEFT = "HP";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, HP );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		HP = bundle.getFloat( LEFT );
	}

	@Override
	public int icon() {
		return BuffIndicator.PRISMATIC_GUARD;
	}
}
