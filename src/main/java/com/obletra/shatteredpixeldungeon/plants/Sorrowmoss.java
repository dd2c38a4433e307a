/*
 * Poisons the character on it for 5 plus two thirds of the scaling depth, rounded.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.Char;

/** Poisons whoever treads on it, more deeply the deeper it grows. */
public class Sorrowmoss extends Plant {

	{
		image = 6;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			// Example: at scaling depth 6 this is 5 + round(4.0) = 9; at depth 10 it is 5 +
			// round(6.67) = 12.
			Buff.affect( ch, Poison.class ).set( 5 + Math.round( 2 * Dungeon.scalingDepth() / 3f ) );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Sorrowmoss.class;
		}
	}
}
