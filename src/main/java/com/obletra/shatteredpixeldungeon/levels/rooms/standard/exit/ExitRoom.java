/*
 * Paints a plain floor and turns one random cell with margin 2 into the down stairs. The cell is
 * recorded in level.exit and as a regular exit transition. Traps are barred from the room, and
 * characters are barred from the exit cell.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.standard.exit;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.watabou.utils.Point;

/** The room with the stairs down. */
public class ExitRoom extends StandardRoom {

	@Override
	public int minWidth() {
		return Math.max( super.minWidth(), 5 );
	}

	@Override
	public int minHeight() {
		return Math.max( super.minHeight(), 5 );
	}

	@Override
	public void paint( Level level ) {
		paintPlain( level, Terrain.EMPTY );

		int exit = level.pointToCell( random( 2 ) );
		Painter.set( level, exit, Terrain.EXIT );
		level.exit = exit;
		level.transitions.add( new LevelTransition( level, exit, LevelTransition.Type.REGULAR_EXIT ) );
	}

	@Override
	public boolean canPlaceTrap( Point p ) {
		return false;
	}

	@Override
	public boolean canPlaceCharacter( Point p, Level l ) {
		// The exit check reads l.exit, so it excludes the stairs only after paint has stored the
		// exit cell.
		return super.canPlaceCharacter( p, l ) && l.pointToCell( p ) != l.exit;
	}
}
