package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.Shelf;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.Point;

/** A storeroom with a row of stocked shelves along the wall across from its door. */
public class ShelfLineRoom extends SpecialRoom {

	@Override
	public int minWidth() {
		return 7;
	}

	@Override
	public int maxWidth() {
		return 7;
	}

	@Override
	public int minHeight() {
		return 7;
	}

	@Override
	public int maxHeight() {
		return 7;
	}

	@Override
	public void paint( Level level ) {
		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.EMPTY_SP );

		Door entrance = entrance();
		if (entrance != null) {
			entrance.set( Door.Type.REGULAR );
		}

		//the shelves stand against the wall farthest from the door
		boolean alongTop = entrance == null || entrance.y != top;
		int y = alongTop ? top + 1 : bottom - 1;
		for (int x = left + 1; x < right; x++) {
			if (entrance != null && entrance.x == x && Math.abs( entrance.y - y ) <= 1) continue;
			int cell = level.pointToCell( new Point( x, y ) );
			level.customTiles.add( new Shelf( cell, level.width(), true ) );
		}
	}

	@Override
	public boolean canPlaceTrap( Point p ) {
		return false;
	}
}
