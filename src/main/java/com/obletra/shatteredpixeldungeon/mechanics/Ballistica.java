package com.obletra.shatteredpixeldungeon.mechanics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;

import java.util.ArrayList;
import java.util.List;

/**
 * A straight line of cells from a source towards a target, traced on to the edge of the map, and
 * where it stops according to its collision flags.
 */
public class Ballistica {

	/** Every cell of the line, from the source to the edge of the map. */
	public ArrayList<Integer> path = new ArrayList<>();
	public Integer sourcePos = null;
	public Integer collisionPos = null;
	/** Index of the collision cell in {@link #path}. */
	public Integer dist = 0;
	public final int collisionProperties;

	// collision flags
	public static final int STOP_TARGET = 1;       // stops at the target cell
	public static final int STOP_CHARS = 2;        // stops at the first char on the way
	public static final int STOP_SOLID = 4;        // stops before solid terrain
	public static final int IGNORE_SOFT_SOLID = 8; // solid terrain that can be walked through does not stop it

	public static final int PROJECTILE = STOP_TARGET | STOP_CHARS | STOP_SOLID;
	public static final int MAGIC_BOLT = STOP_CHARS | STOP_SOLID;
	public static final int WONT_STOP = 0;

	public Ballistica( int from, int to, int params ) {
		sourcePos = from;
		collisionProperties = params;
		build( from, to,
				(params & STOP_TARGET) > 0,
				(params & STOP_CHARS) > 0,
				(params & STOP_SOLID) > 0,
				(params & IGNORE_SOFT_SOLID) > 0 );

		if (collisionPos != null) {
			dist = path.indexOf( collisionPos );
		} else if (!path.isEmpty()) {
			collisionPos = path.get( dist = path.size() - 1 );
		} else {
			path.add( from );
			collisionPos = from;
			dist = 0;
		}
	}

	private void build( int from, int to, boolean stopTarget, boolean stopChars, boolean stopTerrain, boolean ignoreSoftSolid ) {
		int w = Dungeon.level.width();

		int x0 = from % w;
		int x1 = to % w;
		int y0 = from / w;
		int y1 = to / w;

		int dx = x1 - x0;
		int dy = y1 - y0;

		int stepX = dx > 0 ? +1 : -1;
		int stepY = dy > 0 ? +1 : -1;

		dx = Math.abs( dx );
		dy = Math.abs( dy );

		int stepA;
		int stepB;
		int dA;
		int dB;

		if (dx > dy) {
			stepA = stepX;
			stepB = stepY * w;
			dA = dx;
			dB = dy;
		} else {
			stepA = stepY * w;
			stepB = stepX;
			dA = dy;
			dB = dx;
		}

		int cell = from;

		int err = dA / 2;
		while (Dungeon.level.insideMap( cell )) {

			// a point path stops right away
			if (dA == 0 && cell != from) break;

			path.add( cell );

			if (cell != sourcePos) {
				boolean solid = Dungeon.level.solid[cell] && !(ignoreSoftSolid && Dungeon.level.passable[cell]);
				if (stopTerrain && solid) {
					collide( path.get( path.size() - 2 ) );
				} else if (stopTarget && cell == to) {
					collide( cell );
				} else if (stopChars) {
					Char ch = Actor.findChar( cell );
					if (ch != null && !MudAnaconda.boltPasses( ch, sourcePos )) collide( cell );
				}
			}

			if (dA == 0) break;

			cell += stepA;

			err += dB;
			if (err >= dA) {
				err = err - dA;
				cell = cell + stepB;
			}
		}
	}

	private void collide( int cell ) {
		if (collisionPos == null) {
			collisionPos = cell;
		}
	}

	/** The path from index start to end, both included; end is kept within the path. */
	public List<Integer> subPath( int start, int end ) {
		try {
			end = Math.min( end, path.size() - 1 );
			return path.subList( start, end + 1 );
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}
}
