package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * The brew in an alchemy pot.
 */
public class Alchemy extends Blob {

	/** Marks the alchemy pots; it stays where it was seeded. */
	@Override
	protected void evolve() {
		int cell;
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				cell = i + j * Dungeon.level.width();
				off[cell] = cur[cell];
				volume += off[cell];
			}
		}
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
