/*
 * Paints a plain floor and stands a bookshelf column on every other x, with aisles between them.
 * Each column starts two tiles below the top and runs height() minus 4 tiles. A floor tile is then
 * cut inward from each door.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

/** Rows of bookshelves with aisles between them, every other column. */
public class SegmentedLibraryRoom extends StandardRoom {

	@Override
	public int minWidth() {
		return Math.max( super.minWidth(), 6 );
	}

	@Override
	public int minHeight() {
		return Math.max( super.minHeight(), 6 );
	}

	@Override
	public float[] sizeCatProbs() {
		return new float[]{ 2, 1, 0 };
	}

	@Override
	public void paint( Level level ) {
		paintPlain( level, Terrain.EMPTY );
		// With left 0 and right 9 the bound is x < 8, so columns stand at x = 2, 4 and 6, and the
		// last one leaves an aisle before the wall.
		for (int x = left + 2; x < right - 1; x += 2) {
			Painter.fill( level, x, top + 2, 1, height() - 4, Terrain.BOOKSHELF );
		}
		for (Door door : connected.values()) {
			Painter.drawInside( level, this, door, 1, Terrain.EMPTY );
		}
	}
}
