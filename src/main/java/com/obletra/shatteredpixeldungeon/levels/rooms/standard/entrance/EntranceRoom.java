/*
 * Paints a plain floor and turns a random cell with margin 2 and no mob on it into the up stairs.
 * That cell is recorded in level.entrance and as a regular entrance transition, so both must
 * agree. No trap can be placed in the room.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.watabou.utils.Point;

/** The room with the stairs up. */
public class EntranceRoom extends StandardRoom {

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

		int entrance;
		// The pick repeats until findMob finds nothing, so the stairs never sit under a mob that
		// is already placed.
		do {
			entrance = level.pointToCell( random( 2 ) );
		} while (level.findMob( entrance ) != null);
		Painter.set( level, entrance, Terrain.ENTRANCE );
		level.entrance = entrance;
		level.transitions.add( new LevelTransition( level, entrance, LevelTransition.Type.REGULAR_ENTRANCE ) );
	}

	@Override
	public boolean canPlaceTrap( Point p ) {
		return false;
	}
}
