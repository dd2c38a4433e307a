/*
 * Spreads like the default gas, then puts out fire and freezes each cell that held the storm this
 * turn.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A spreading freezing storm: puts out fire and freezes whoever is inside.
 */
public class Blizzard extends Blob {

	@Override
	protected void evolve() {
		super.evolve();

		int cell;
		Fire fire = (Fire)Dungeon.level.blobs.get( Fire.class );
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				cell = i + j * Dungeon.level.width();
				// cur still holds this turn's amounts, since act() swaps it with off only after
				// evolve() returns.
				if (cur[cell] > 0) {
					if (fire != null) fire.clear( cell );
					Freezing.freeze( cell );
				}
			}
		}
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
