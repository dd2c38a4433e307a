package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.WishingWellTile;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.Point;

/** A quiet room around a wishing well that takes gold for wishes. */
public class WishingWellRoom extends SpecialRoom {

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

		Point c = center();
		int cell = level.pointToCell( c );
		Painter.set( level, cell, Terrain.EMPTY_SP );
		level.customTiles.add( new WishingWellTile( cell, level.width() ) );
	}

	@Override
	public boolean canPlaceTrap( Point p ) {
		return false;
	}
}
