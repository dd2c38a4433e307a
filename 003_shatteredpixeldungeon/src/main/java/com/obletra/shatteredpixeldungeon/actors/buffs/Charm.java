package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.watabou.utils.Bundle;

/**
 * The target will not attack the char whose id is in object.
 */
public class Charm extends FlavourBuff {

	public static final float DURATION = 10f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	/** Id of the char this buff is about. */
	public int object = 0;

	private static final String OBJECT = "object";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( OBJECT, object );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		object = bundle.getInt( OBJECT );
	}
}
