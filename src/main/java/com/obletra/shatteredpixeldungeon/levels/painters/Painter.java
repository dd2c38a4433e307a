package com.obletra.shatteredpixeldungeon.levels.painters;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.watabou.utils.Point;
import com.watabou.utils.Rect;

import java.util.ArrayList;

/** Paints a floor's rooms onto its map; its static helpers write terrain into a map. */
public abstract class Painter {

	public abstract boolean paint( Level level, ArrayList<Room> rooms );

	public static void set( Level level, int cell, int value ) {
		level.map[cell] = value;
	}

	public static void set( Level level, int x, int y, int value ) {
		set( level, x + y * level.width(), value );
	}

	public static void set( Level level, Point p, int value ) {
		set( level, p.x, p.y, value );
	}

	public static void fill( Level level, int x, int y, int w, int h, int value ) {
		int width = level.width();
		int pos = y * width + x;
		for (int i = y; i < y + h; i++, pos += width) {
			for (int j = 0; j < w; j++) {
				level.map[pos + j] = value;
			}
		}
	}

	/** Fills the rect; a room's rect counts its walls. */
	public static void fill( Level level, Rect rect, int value ) {
		fill( level, rect.left, rect.top, rect.width(), rect.height(), value );
	}

	/** Fills the rect shrunk by m cells on every side. */
	public static void fill( Level level, Rect rect, int m, int value ) {
		fill( level, rect.left + m, rect.top + m, rect.width() - m * 2, rect.height() - m * 2, value );
	}

	/** Draws n cells into the room, starting just inside the wall from the given door. */
	public static void drawInside( Level level, Room room, Point from, int n, int value ) {
		Point step = new Point();
		if (from.x == room.left) {
			step.set( +1, 0 );
		} else if (from.x == room.right) {
			step.set( -1, 0 );
		} else if (from.y == room.top) {
			step.set( 0, +1 );
		} else if (from.y == room.bottom) {
			step.set( 0, -1 );
		}

		Point p = new Point( from ).offset( step );
		for (int i = 0; i < n; i++) {
			if (value != -1) {
				set( level, p, value );
			}
			p.offset( step );
		}
	}
}
