package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;

/**
 * A blob that stays where it was seeded: each cell keeps its amount until something clears it.
 */
public class NonSpreadingBlob extends Blob {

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
}
