/*
 * Removes every buff marked NEGATIVE from the character on it.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.Char;

/** Purges every harmful effect from whoever treads on it. */
public class Mageroyal extends Plant {

	{
		image = 12;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			// Loops over a copied array so that detaching buffs does not change the collection
			// being walked.
			for (Buff b : ch.buffs().toArray( new Buff[0] )) {
				if (b.type == Buff.buffType.NEGATIVE) {
					b.detach();
				}
			}
		}
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Mageroyal.class;
		}
	}
}
