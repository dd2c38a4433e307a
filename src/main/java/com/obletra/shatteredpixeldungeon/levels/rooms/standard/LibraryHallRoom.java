/*
 * Paints a plain floor and lays a shelf row one tile in from the top and the bottom walls. It then
 * cuts a floor tile inward from every door, so no doorway opens onto a shelf.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

/** A hall with bookshelves lining its north and south walls. */
public class LibraryHallRoom extends StandardRoom {

	@Override
	public int minHeight() {
		// A minimum height of 5 leaves room for floor between the two shelf rows.
		return Math.max( super.minHeight(), 5 );
	}

	@Override
	public float[] sizeCatProbs() {
		// GIANT has weight zero, so the room is NORMAL two times in three and LARGE otherwise.
		return new float[]{ 2, 1, 0 };
	}

	@Override
	public void paint( Level level ) {
		paintPlain( level, Terrain.EMPTY );
		Painter.fill( level, left + 1, top + 1, width() - 2, 1, Terrain.BOOKSHELF );
		Painter.fill( level, left + 1, bottom - 1, width() - 2, 1, Terrain.BOOKSHELF );
		for (Door door : connected.values()) {
			Painter.drawInside( level, this, door, 1, Terrain.EMPTY );
		}
	}
}
