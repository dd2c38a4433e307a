/*
 * Places a wishing well at the room's centre. The centre cell is set to EMPTY_SP floor, and a
 * WishingWellTile for that same cell, built with the level's width, is added to the level's custom
 * tiles on top of it.
 */
package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.WishingWellTile;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.watabou.utils.Point;

/** A quiet room around a wishing well that takes gold for wishes. */
public class WishingWellRoom extends SmallSpecialRoom {

	@Override
	protected void paintInside( Level level, Door entrance ) {
		Point c = center();
		int cell = level.pointToCell( c );
		Painter.set( level, cell, Terrain.EMPTY_SP );
		level.customTiles.add( new WishingWellTile( cell, level.width() ) );
	}
}
