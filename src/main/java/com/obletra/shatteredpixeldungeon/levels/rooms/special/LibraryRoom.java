/*
 * Walls the room, rings the inside with bookshelves around a special floor, clears a floor tile
 * inward from the door, and drops one or two random scrolls on the inner floor.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

/** Bookshelves along the walls and a scroll or two left on the floor. */
public class LibraryRoom extends SpecialRoom {

	@Override
	public void paint( Level level ) {
		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.BOOKSHELF );
		Painter.fill( level, this, 2, Terrain.EMPTY_SP );

		Door entrance = entrance();
		// The single tile cut inward from the door gives a path through the shelf ring.
		Painter.drawInside( level, this, entrance, 1, Terrain.EMPTY_SP );
		entrance.set( Door.Type.REGULAR );

		// IntRange includes both ends, so n is 1 or 2. Each scroll gets its own random point with
		// margin 2, which keeps it off the shelf ring.
		int n = Random.IntRange( 1, 2 );
		for (int i = 0; i < n; i++) {
			Point p = random( 2 );
			level.drop( Generator.random( Generator.Category.SCROLL ), level.pointToCell( p ) );
		}
	}
}
