package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.Shelf;
import com.watabou.utils.Point;

/** A storeroom with a row of stocked shelves along the wall across from its door. */
public class ShelfLineRoom extends SmallSpecialRoom {

	@Override
	protected void paintInside( Level level, Door entrance ) {
		//the shelves stand against the wall farthest from the door
		boolean alongTop = entrance == null || entrance.y != top;
		int y = alongTop ? top + 1 : bottom - 1;
		for (int x = left + 1; x < right; x++) {
			if (entrance != null && Math.abs( entrance.x - x ) + Math.abs( entrance.y - y ) <= 1) continue;
			int cell = level.pointToCell( new Point( x, y ) );
			level.customTiles.add( new Shelf( cell, level.width(), true ) );
		}
	}
}
