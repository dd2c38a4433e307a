package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.Point;

/** A special room of 7x7 cells: walls round a floor of EMPTY_SP, a plain door, and no traps. */
public abstract class SmallSpecialRoom extends SpecialRoom {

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
		paintPlain( level, Terrain.EMPTY_SP );
		paintInside( level, entrance() );
	}

	/** What stands in the room; the door is null before the room is connected. */
	protected abstract void paintInside( Level level, Door entrance );

	@Override
	public boolean canPlaceTrap( Point p ) {
		return false;
	}
}
