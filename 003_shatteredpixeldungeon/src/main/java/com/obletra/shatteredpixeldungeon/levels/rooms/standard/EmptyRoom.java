package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

/** Walls around a plain floor. */
public class EmptyRoom extends StandardRoom {

	@Override
	public float[] sizeCatProbs() {
		return new float[]{ 8, 2, 1 };
	}

	@Override
	public void paint( Level level ) {
		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.EMPTY );
		for (Door door : connected.values()) {
			door.set( Door.Type.REGULAR );
		}
	}
}
