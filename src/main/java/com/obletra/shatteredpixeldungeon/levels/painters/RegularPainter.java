package com.obletra.shatteredpixeldungeon.levels.painters;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.watabou.utils.Point;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Paints a regular floor: each room paints itself, then the doors, water and grass patches,
 * traps, and the region's own decoration.
 */
public abstract class RegularPainter extends Painter {

	private float waterFill = 0f;
	private int waterSmoothness;

	public RegularPainter setWater( float fill, int smoothness ) {
		waterFill = fill;
		waterSmoothness = smoothness;
		return this;
	}

	private float grassFill = 0f;
	private int grassSmoothness;

	public RegularPainter setGrass( float fill, int smoothness ) {
		grassFill = fill;
		grassSmoothness = smoothness;
		return this;
	}

	private int nTraps = 0;
	private Class<?>[] trapClasses;
	private float[] trapChances;

	public RegularPainter setTraps( int num, Class<?>[] classes, float[] chances ) {
		nTraps = num;
		trapClasses = classes;
		trapChances = chances;
		return this;
	}

	@Override
	public boolean paint( Level level, ArrayList<Room> rooms ) {

		for (Room r : rooms) {
			r.paint( level );
		}

		paintDoors( level, rooms );

		if (waterFill > 0f) {
			paintPatch( level, rooms, waterFill, waterSmoothness, Terrain.WATER, true );
		}
		if (grassFill > 0f) {
			paintPatch( level, rooms, grassFill, grassSmoothness, Terrain.GRASS, false );
		}
		if (nTraps > 0 && trapClasses != null && trapClasses.length > 0) {
			paintTraps( level, rooms );
		}

		decorate( level, rooms );

		return true;
	}

	/** The region's own touches, after everything else is painted. */
	protected abstract void decorate( Level level, ArrayList<Room> rooms );

	private void paintDoors( Level level, ArrayList<Room> rooms ) {
		for (Room r : rooms) {
			for (Room.Door d : r.connected.values()) {
				int cell = d.x + d.y * level.width();
				switch (d.type) {
					case EMPTY:
					case TUNNEL:
						level.map[cell] = Terrain.EMPTY;
						break;
					case WATER:
						level.map[cell] = Terrain.WATER;
						break;
					case REGULAR:
					case UNLOCKED:
						level.map[cell] = Terrain.DOOR;
						break;
					case HIDDEN:
						level.map[cell] = Terrain.SECRET_DOOR;
						break;
					case BARRICADE:
						level.map[cell] = Terrain.BARRICADE;
						break;
					case LOCKED:
						level.map[cell] = Terrain.LOCKED_DOOR;
						break;
					case CRYSTAL:
						level.map[cell] = Terrain.CRYSTAL_DOOR;
						break;
					case WALL:
						level.map[cell] = Terrain.WALL;
						break;
				}
			}
		}
	}

	/**
	 * Lays a patch of the given terrain over the plain floor of the rooms: a random field of
	 * the given density smoothed by a few passes, so it clumps into pools and lawns. Each pass
	 * keeps the cells with the most of the patch around them, as many as the density asks for,
	 * so smoothing never drifts the share of the patch away from it.
	 */
	private void paintPatch( Level level, ArrayList<Room> rooms, float fill, int smoothness, int terrain, boolean water ) {
		int w = level.width();
		int len = level.length();
		boolean[] patch = new boolean[len];
		for (int i = 0; i < len; i++) {
			patch[i] = Random.Float() < fill;
		}
		int first = w + 1, last = len - w - 1;
		int keep = Math.round( fill * Math.max( 0, last - first ) );
		for (int pass = 0; pass < smoothness; pass++) {
			//the patch around each cell, with a random fraction to break ties
			float[] score = new float[len];
			ArrayList<Integer> cells = new ArrayList<>();
			for (int i = first; i < last; i++) {
				int count = 0;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						if (patch[i + dx + dy * w]) count++;
					}
				}
				score[i] = count + Random.Float();
				cells.add( i );
			}
			cells.sort( ( a, b ) -> Float.compare( score[b], score[a] ) );
			boolean[] next = new boolean[len];
			for (int k = 0; k < keep && k < cells.size(); k++) {
				next[cells.get( k )] = true;
			}
			patch = next;
		}

		for (Room r : rooms) {
			for (int y = r.top + 1; y < r.bottom; y++) {
				for (int x = r.left + 1; x < r.right; x++) {
					int cell = x + y * w;
					if (!patch[cell] || level.map[cell] != Terrain.EMPTY) continue;
					Point p = new Point( x, y );
					if (water ? r.canPlaceWater( p ) : r.canPlaceGrass( p )) {
						if (!water && Random.Int( 3 ) == 0) {
							level.map[cell] = Terrain.HIGH_GRASS;
						} else {
							level.map[cell] = terrain;
						}
					}
				}
			}
		}
	}

	private void paintTraps( Level level, ArrayList<Room> rooms ) {
		int w = level.width();
		ArrayList<Integer> cells = new ArrayList<>();
		for (Room r : rooms) {
			if (r instanceof SpecialRoom) continue;
			for (int y = r.top + 1; y < r.bottom; y++) {
				for (int x = r.left + 1; x < r.right; x++) {
					int cell = x + y * w;
					if (level.map[cell] == Terrain.EMPTY && r.canPlaceTrap( new Point( x, y ) )) {
						cells.add( cell );
					}
				}
			}
		}

		int n = Math.min( nTraps, cells.size() / 5 );
		for (int i = 0; i < n; i++) {
			Integer cell = Random.element( cells );
			cells.remove( cell );

			Trap trap = (Trap) Reflection.newInstance( trapClasses[Random.chances( trapChances )] );
			if (trap == null) continue;
			trap.set( cell );
			if (trap.canBeHidden && Random.Int( 2 ) == 0) {
				trap.hide();
				level.map[cell] = Terrain.SECRET_TRAP;
			} else {
				trap.reveal();
				level.map[cell] = Terrain.TRAP;
			}
			level.traps.put( cell, trap );
		}
	}
}
