package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.watabou.utils.Bundle;

/**
 * A lasting buff tied to another char, whose id is in object.
 */
public abstract class LinkedFlavourBuff extends FlavourBuff {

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
