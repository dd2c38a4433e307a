/*
 * Gives the character on it Bless for Bless.DURATION; with no character, triggering it does
 * nothing.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.buffs.Bless;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.Char;

/** Blesses whoever treads on it. */
public class Starflower extends Plant {

	{
		image = 9;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			Buff.prolong( ch, Bless.class, Bless.DURATION );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Starflower.class;
		}
	}
}
