/*
 * Gives the character on it Vertigo for Vertigo.DURATION; with no character, triggering it does
 * nothing.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.Char;

/** Sets whoever treads on it reeling. */
public class Stormvine extends Plant {

	{
		image = 5;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			Buff.prolong( ch, Vertigo.class, Vertigo.DURATION );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Stormvine.class;
		}
	}
}
