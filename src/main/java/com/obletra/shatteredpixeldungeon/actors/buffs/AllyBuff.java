package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * Marks a char that fights on the hero's side.
 */
public class AllyBuff extends Buff {

	{
		type = buffType.NEUTRAL;
		revivePersists = true;
	}

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			target.alignment = Char.Alignment.ALLY;
			return true;
		}
		return false;
	}
}
