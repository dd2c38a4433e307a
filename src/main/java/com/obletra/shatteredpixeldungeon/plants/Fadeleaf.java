/*
 * Moves the triggering character to a random respawn cell of the current level. Immovable
 * characters and an empty cell are left alone.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.actors.Char;

/** Sends whoever treads on it to a random place of the floor. */
public class Fadeleaf extends Plant {

	{
		image = 10;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null && !ch.properties().contains( Char.Property.IMMOVABLE )) {
			int dest = Dungeon.level.randomRespawnCell( ch );
			// -1 means no cell was found, and the character stays where it is.
			if (dest != -1) {
				ScrollOfTeleportation.appear( ch, dest );
				Dungeon.level.occupyCell( ch );
				// Only the hero's move calls Dungeon.observe().
				if (ch == Dungeon.hero) Dungeon.observe();
			}
		}
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Fadeleaf.class;
		}
	}
}
