package com.obletra.shatteredpixeldungeon.levels.builders;

import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.exit.ExitRoom;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Lays rooms out next to each other. The entrance room comes first; every other room is put
 * against a wall of a room already placed, sharing that wall and joined to it by a door. Special
 * rooms hang off standard rooms only and keep their single door; standard rooms that end up
 * side by side may get an extra door, which makes loops. The exit goes on last, against one of
 * the rooms placed last, so it tends to lie far from the entrance.
 */
public class Builder {

	private static final int TRIES = 60;

	/** Places the rooms; null when the entrance or exit room could not be placed. */
	public ArrayList<Room> build( ArrayList<Room> rooms ) {

		Room entrance = null;
		Room exit = null;
		ArrayList<Room> standards = new ArrayList<>();
		ArrayList<Room> specials = new ArrayList<>();
		for (Room r : rooms) {
			if (r instanceof EntranceRoom && entrance == null) {
				entrance = r;
			} else if (r instanceof ExitRoom && exit == null) {
				exit = r;
			} else if (r instanceof SpecialRoom) {
				specials.add( r );
			} else {
				standards.add( r );
			}
		}
		if (entrance == null) {
			return null;
		}

		ArrayList<Room> placed = new ArrayList<>();
		if (!entrance.setSize()) {
			return null;
		}
		entrance.setPos( 0, 0 );
		placed.add( entrance );

		for (Room r : standards) {
			place( r, placed, false );
		}
		if (exit != null && !placeExit( exit, placed )) {
			return null;
		}
		for (Room r : specials) {
			place( r, placed, true );
		}

		addLoops( placed );

		return placed;
	}

	private boolean placeExit( Room exit, ArrayList<Room> placed ) {
		//try against the rooms placed last first
		for (int from = placed.size() - 1; from >= 0; from--) {
			Room target = placed.get( from );
			if (target instanceof SpecialRoom) continue;
			for (int i = 0; i < TRIES / 4; i++) {
				if (!exit.setSize()) return false;
				if (placeNextTo( exit, target, placed )) {
					placed.add( exit );
					return true;
				}
			}
		}
		return false;
	}

	private boolean place( Room room, ArrayList<Room> placed, boolean special ) {
		ArrayList<Room> targets = new ArrayList<>();
		for (Room r : placed) {
			if (!(r instanceof SpecialRoom)) targets.add( r );
		}
		for (int i = 0; i < TRIES; i++) {
			if (!room.setSize()) return false;
			Room target = Random.element( targets );
			if (placeNextTo( room, target, placed )) {
				placed.add( room );
				return true;
			}
		}
		return false;
	}

	/** Puts room against a random side of target; false if it would overlap another room. */
	private boolean placeNextTo( Room room, Room target, ArrayList<Room> placed ) {
		int w = room.width() - 1;
		int h = room.height() - 1;
		int side = Random.Int( 4 );
		int x, y;
		switch (side) {
			case 0: //east
				x = target.left + target.width() - 1;
				y = Random.IntRange( target.top - h + 2, target.bottom - 2 );
				break;
			case 1: //west
				x = target.left - w;
				y = Random.IntRange( target.top - h + 2, target.bottom - 2 );
				break;
			case 2: //south
				x = Random.IntRange( target.left - w + 2, target.right - 2 );
				y = target.bottom;
				break;
			default: //north
				x = Random.IntRange( target.left - w + 2, target.right - 2 );
				y = target.top - h;
				break;
		}
		room.setPos( x, y );

		for (Room other : placed) {
			if (overlaps( room, other )) return false;
		}

		Point door = doorPoint( room, target );
		if (door == null) return false;
		room.connect( target, door );
		return true;
	}

	/** True when the insides of the two rooms meet; sharing a wall is fine. */
	private static boolean overlaps( Room a, Room b ) {
		return Math.max( a.left, b.left ) < Math.min( a.right, b.right )
				&& Math.max( a.top, b.top ) < Math.min( a.bottom, b.bottom );
	}

	/** A cell of the wall two rooms share that is a corner of neither; null if there is none. */
	private static Point doorPoint( Room a, Room b ) {
		if (a.right == b.left || a.left == b.right) {
			int x = a.right == b.left ? a.right : a.left;
			int top = Math.max( a.top, b.top ) + 1;
			int bottom = Math.min( a.bottom, b.bottom ) - 1;
			if (top > bottom) return null;
			return new Point( x, Random.IntRange( top, bottom ) );
		}
		if (a.bottom == b.top || a.top == b.bottom) {
			int y = a.bottom == b.top ? a.bottom : a.top;
			int left = Math.max( a.left, b.left ) + 1;
			int right = Math.min( a.right, b.right ) - 1;
			if (left > right) return null;
			return new Point( Random.IntRange( left, right ), y );
		}
		return null;
	}

	private static void addLoops( ArrayList<Room> placed ) {
		for (Room a : placed) {
			if (a instanceof SpecialRoom) continue;
			for (Room b : placed) {
				if (a == b || b instanceof SpecialRoom || a.connected.containsKey( b )) continue;
				if (Random.Int( 3 ) != 0) continue;
				Point door = doorPoint( a, b );
				if (door != null && sharesWall( a, b )) {
					a.connect( b, door );
				}
			}
		}
	}

	private static boolean sharesWall( Room a, Room b ) {
		if (a.right == b.left || a.left == b.right) {
			return Math.min( a.bottom, b.bottom ) - Math.max( a.top, b.top ) >= 2;
		}
		if (a.bottom == b.top || a.top == b.bottom) {
			return Math.min( a.right, b.right ) - Math.max( a.left, b.left ) >= 2;
		}
		return false;
	}
}
