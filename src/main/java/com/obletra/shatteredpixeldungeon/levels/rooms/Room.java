package com.obletra.shatteredpixeldungeon.levels.rooms;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Point;
import com.watabou.utils.Random;
import com.watabou.utils.Rect;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A room of a regular floor. Its rect is inclusive: left..right and top..bottom are its walls,
 * which it shares with the rooms beside it. Doors sit on the shared walls.
 */
public abstract class Room extends Rect implements Bundlable {

	public ArrayList<Room> neighbours = new ArrayList<>();
	public LinkedHashMap<Room, Door> connected = new LinkedHashMap<>();

	public Room() {
		super();
	}

	// ---- size ----

	public int minWidth() {
		return -1;
	}

	public int maxWidth() {
		return -1;
	}

	public int minHeight() {
		return -1;
	}

	public int maxHeight() {
		return -1;
	}

	public boolean setSize() {
		return setSize( minWidth(), maxWidth(), minHeight(), maxHeight() );
	}

	protected boolean setSize( int minW, int maxW, int minH, int maxH ) {
		if (minW < 3 || minH < 3 || maxW < minW || maxH < minH) {
			return false;
		}
		resize( Random.NormalIntRange( minW, maxW ) - 1, Random.NormalIntRange( minH, maxH ) - 1 );
		return true;
	}

	/** Sets a size no larger than w x h; false when the room can't be that small. */
	public boolean setSizeWithLimit( int w, int h ) {
		if (w < minWidth() || h < minHeight()) {
			return false;
		}
		setSize();
		if (width() > w || height() > h) {
			resize( Math.min( width(), w ) - 1, Math.min( height(), h ) - 1 );
		}
		return true;
	}

	@Override
	public int width() {
		return super.width() + 1;
	}

	@Override
	public int height() {
		return super.height() + 1;
	}

	/** A random cell at least m cells in from the walls. */
	public Point random( int m ) {
		return new Point( Random.IntRange( left + m, right - m ), Random.IntRange( top + m, bottom - m ) );
	}

	public Point random() {
		return random( 1 );
	}

	/** True for a cell strictly inside the walls. */
	@Override
	public boolean inside( Point p ) {
		return p.x > left && p.y > top && p.x < right && p.y < bottom;
	}

	// ---- connections ----

	public boolean addNeighbour( Room other ) {
		if (!neighbours.contains( other )) {
			neighbours.add( other );
			other.neighbours.add( this );
		}
		return true;
	}

	/** Joins this room and the other through a door at the given point of their shared wall. */
	public void connect( Room other, Point at ) {
		if (connected.containsKey( other )) return;
		addNeighbour( other );
		Door door = new Door( at );
		connected.put( other, door );
		other.connected.put( this, door );
	}

	// ---- painting ----

	public abstract void paint( Level level );

	/** Walls round a floor of the given terrain, and a plain door in each doorway. */
	protected void paintPlain( Level level, int floor ) {
		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, floor );
		for (Door door : connected.values()) {
			door.set( Door.Type.REGULAR );
		}
	}

	public boolean canPlaceWater( Point p ) {
		return inside( p );
	}

	public boolean canPlaceGrass( Point p ) {
		return inside( p );
	}

	public boolean canPlaceTrap( Point p ) {
		return inside( p );
	}

	public boolean canPlaceCharacter( Point p, Level l ) {
		return inside( p );
	}

	/** Called after the floor this room belongs to was loaded. */
	public void onLevelLoad( Level level ) {
	}

	// ---- save and load ----

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( "left", left );
		bundle.put( "top", top );
		bundle.put( "right", right );
		bundle.put( "bottom", bottom );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		left = bundle.getInt( "left" );
		top = bundle.getInt( "top" );
		right = bundle.getInt( "right" );
		bottom = bundle.getInt( "bottom" );
	}

	/** A door of a room: a cell of the shared wall and what the painter puts there. */
	public static class Door extends Point implements Bundlable {

		public enum Type {
			EMPTY, TUNNEL, WATER, REGULAR, UNLOCKED, HIDDEN, BARRICADE, LOCKED, CRYSTAL, WALL
		}

		public Type type = Type.EMPTY;

		public Door() {
		}

		public Door( Point p ) {
			super( p );
		}

		public Door( int x, int y ) {
			super( x, y );
		}

		/** Raises the door to the given type; a door never goes back to a weaker type. */
		public void set( Type type ) {
			if (type.compareTo( this.type ) > 0) {
				this.type = type;
			}
		}

		@Override
		public void storeInBundle( Bundle bundle ) {
			bundle.put( "x", x );
			bundle.put( "y", y );
			bundle.put( "type", type.name() );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			x = bundle.getInt( "x" );
			y = bundle.getInt( "y" );
			type = Type.valueOf( bundle.getString( "type" ) );
		}
	}
}
