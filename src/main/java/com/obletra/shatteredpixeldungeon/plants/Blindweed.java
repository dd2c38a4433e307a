/*
 * Blinds and cripples the character standing on it; when nobody is there, triggering it does
 * nothing.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.Char;

/** Blinds and hobbles whoever treads on it. */
public class Blindweed extends Plant {

	{
		image = 11;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			Buff.prolong( ch, Blindness.class, Blindness.DURATION );
			// Cripple uses a fixed 10 turns, while blindness uses Blindness.DURATION.
			Buff.prolong( ch, Cripple.class, 10f );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Blindweed.class;
		}
	}
}
