package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

/** A walkway around a ring of bookshelves with a reading floor in its middle. */
public class LibraryRingRoom extends StandardRoom {

	@Override
	public int minWidth() {
		return Math.max( super.minWidth(), 7 );
	}

	@Override
	public int minHeight() {
		return Math.max( super.minHeight(), 7 );
	}

	@Override
	public float[] sizeCatProbs() {
		return new float[]{ 1, 1, 0 };
	}

	@Override
	public void paint( Level level ) {
		paintPlain( level, Terrain.EMPTY );
		Painter.fill( level, this, 2, Terrain.BOOKSHELF );
		Painter.fill( level, this, 3, Terrain.EMPTY_SP );
		//a gap in the ring on its south side
		Painter.set( level, (left + right) / 2, bottom - 2, Terrain.EMPTY_SP );
	}
}
