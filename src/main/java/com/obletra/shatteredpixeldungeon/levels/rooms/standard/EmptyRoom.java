/*
 * Paints a plain floor. Its size weights 8, 2 and 1 make it NORMAL 8 times in 11, LARGE 2 in 11
 * and GIANT 1 in 11.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;

/** Walls around a plain floor. */
public class EmptyRoom extends StandardRoom {

	@Override
	public float[] sizeCatProbs() {
		return new float[]{ 8, 2, 1 };
	}

	@Override
	public void paint( Level level ) {
		paintPlain( level, Terrain.EMPTY );
	}
}
