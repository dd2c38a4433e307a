package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.watabou.utils.Random;

/** A room with one door, reached from the main layout, holding something particular. */
public abstract class SpecialRoom extends Room {

	@Override
	public int minWidth() {
		return 5;
	}

	@Override
	public int maxWidth() {
		return 10;
	}

	@Override
	public int minHeight() {
		return 5;
	}

	@Override
	public int maxHeight() {
		return 10;
	}

	/** The room's only door, or null before it is connected. */
	public Door entrance() {
		return connected.isEmpty() ? null : connected.values().iterator().next();
	}

	/** A random kind of special room for a regular floor. */
	public static SpecialRoom createRoom() {
		return Random.Int( 2 ) == 0 ? new LibraryRoom() : new LaboratoryRoom();
	}
}
