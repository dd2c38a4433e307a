/*
 * Builds a floor by collecting rooms in initRooms, adding any sub-floor rooms, and handing them to
 * Builder, with up to 20 tries. The finished layout is shifted so a one-cell wall ring fits around
 * it, the map is sized, and painter() fills in the terrain before the entrance is placed.
 * createMobs and createItems then scatter mobs, items and bones over the standard rooms, using the
 * flag maps made during build. Subclasses tune a floor through the overridable room counts,
 * painter, trap classes and trap weights.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Bones;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.builders.Builder;
import com.obletra.shatteredpixeldungeon.levels.newrooms.CustomRoomGenerator;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.painters.RegularPainter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.exit.ExitRoom;
import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

import java.util.ArrayList;

/** A floor made of rooms: the rooms are picked, laid out by the builder and painted. */
public abstract class RegularLevel extends Level {

	/**
	 * Null until build succeeds or the level is restored; room() and storeInBundle check for that.
	 */
	protected ArrayList<Room> rooms;

	/**
	 * Set by initRooms before layout; createMobs keeps mobs out of the entrance room, and
	 * restoreFromBundle recovers both rooms by type.
	 */
	protected Room roomEntrance;
	protected Room roomExit;

	@Override
	protected boolean build() {

		// Rolled before the layout so the sub-floor's rooms join the same pool and are shuffled
		// with the rest.
		int subType = SubFloors.rollForLevel( this );

		ArrayList<Room> initRooms = initRooms();
		SubFloors.addRoomsFor( subType, initRooms );
		Random.shuffle( initRooms );

		ArrayList<Room> placed = null;
		// Builder links rooms as it places them, so each retry first clears neighbours and
		// connected; otherwise links from a failed attempt would carry over.
		for (int tries = 0; tries < 20 && placed == null; tries++) {
			for (Room r : initRooms) {
				r.neighbours.clear();
				r.connected.clear();
			}
			placed = new Builder().build( initRooms );
		}
		// After 20 failed layouts the build fails rather than painting a partial map.
		if (placed == null) {
			return false;
		}
		rooms = placed;

		//move the layout so that a ring of wall surrounds it
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (Room r : rooms) {
			minX = Math.min( minX, r.left );
			minY = Math.min( minY, r.top );
			maxX = Math.max( maxX, r.right );
			maxY = Math.max( maxY, r.bottom );
		}
		// Example: rooms spanning x from -4 to 10 shift by 5 to span 1..15, and width 10-(-4)+3 =
		// 17 gives columns 0..16, with columns 0 and 16 left as the wall ring.
		for (Room r : rooms) {
			r.shift( 1 - minX, 1 - minY );
		}
		shiftDoors( 1 - minX, 1 - minY );
		setSize( maxX - minX + 3, maxY - minY + 3 );

		if (!painter().paint( this, rooms )) {
			return false;
		}

		//the entrance is placed by the painted terrain's flags
		buildFlagMaps();
		SubFloors.placeEntrance( this, subType );
		return true;
	}

	//a door is shared by the two rooms it joins, so each door is moved once
	private void shiftDoors( int dx, int dy ) {
		// Doors are compared by identity, so a door reached from both of its rooms is offset once.
		ArrayList<Room.Door> done = new ArrayList<>();
		for (Room r : rooms) {
			for (Room.Door d : r.connected.values()) {
				boolean seen = false;
				for (Room.Door o : done) {
					if (o == d) {
						seen = true;
						break;
					}
				}
				if (!seen) {
					d.offset( dx, dy );
					done.add( d );
				}
			}
		}
	}

	protected ArrayList<Room> initRooms() {
		ArrayList<Room> initRooms = new ArrayList<>();

		roomEntrance = new EntranceRoom();
		roomExit = new ExitRoom();
		initRooms.add( roomEntrance );
		initRooms.add( roomExit );

		// LARGE floors take the maximum counts from standardRooms and specialRooms.
		int standards = standardRooms( feeling == Feeling.LARGE );
		for (int i = 0; i < standards; i++) {
			initRooms.add( StandardRoom.createRoom() );
		}

		CustomRoomGenerator.initForFloor();
		boolean custom = CustomRoomGenerator.shouldSpawnOnFloor( Dungeon.depth );
		int specials = specialRooms( feeling == Feeling.LARGE );
		for (int i = 0; i < specials; i++) {
			SpecialRoom s = null;
			// Only the first special slot can hold a custom room; if the generator returns null,
			// the slot falls back to an ordinary special room, so the special count never drops.
			if (custom && i == 0) {
				s = CustomRoomGenerator.createRoom();
			}
			if (s == null) {
				s = SpecialRoom.createRoom();
			}
			initRooms.add( s );
		}

		return initRooms;
	}

	protected int standardRooms( boolean forceMax ) {
		if (forceMax) return 6;
		// Random.chances returns the index picked by weight, so this gives 4, 5 or 6 rooms at
		// 1:3:1, with 5 the most likely.
		return 4 + Random.chances( new float[]{ 1, 3, 1 } );
	}

	protected int specialRooms( boolean forceMax ) {
		if (forceMax) return 2;
		return 1 + Random.chances( new float[]{ 1, 1 } );
	}

	protected Painter painter() {
		return new RegularPainter() {
			@Override
			protected void decorate( Level level, ArrayList<Room> rooms ) {
				//no region touches
			}
		}
				.setWater( feeling == Feeling.WATER ? 0.85f : 0.30f, 5 )
				.setGrass( feeling == Feeling.GRASS ? 0.80f : 0.20f, 4 )
				.setTraps( nTraps(), trapClasses(), trapChances() );
	}

	protected int nTraps() {
		// The upper bound grows by one every five depths; depth 7 gives 2 to 4 traps, weighted
		// toward the middle.
		return Random.NormalIntRange( 2, 3 + (Dungeon.depth / 5) );
	}

	protected Class<?>[] trapClasses() {
		return new Class<?>[]{ WornDartTrap.class };
	}

	protected float[] trapChances() {
		return new float[]{ 1 };
	}

	/** The room whose inside holds the cell, or null. */
	public Room room( int pos ) {
		// Before build or restore there is no list, so every cell maps to null.
		if (rooms == null) return null;
		Point p = cellToPoint( pos );
		for (Room r : rooms) {
			if (r.inside( p )) {
				return r;
			}
		}
		return null;
	}

	@Override
	protected void createMobs() {
		// % binds tighter than +, so depth 4 gives 3+4+0..2 = 7 to 9 mobs, and LARGE turns 7 into
		// ceil(9.31) = 10; depth 5 drops back to 3 to 5.
		int count = 3 + Dungeon.depth % 5 + Random.Int( 3 );
		if (feeling == Feeling.LARGE) {
			count = (int) Math.ceil( count * 1.33f );
		}

		ArrayList<Room> stdRooms = new ArrayList<>();
		for (Room r : rooms) {
			if (r instanceof StandardRoom && r != roomEntrance) {
				stdRooms.add( r );
			}
		}
		if (stdRooms.isEmpty()) return;

		for (int i = 0; i < count; i++) {
			Mob mob = createMob();
			// A null mob ends spawning for the whole floor, not just this slot.
			if (mob == null) break;
			int tries = 30;
			int cell;
			boolean valid;
			do {
				Room r = Random.element( stdRooms );
				Point p = r.random();
				cell = pointToCell( p );
				if (!r.canPlaceCharacter( p, this )) cell = -1;
				tries--;
				// A cell must be walkable, not solid or a pit, free of mobs and traps, and at
				// least 4 cells from the entrance.
				valid = !(cell == -1 || !passable[cell] || solid[cell] || pit[cell]
					|| findMob( cell ) != null || traps.get( cell ) != null
					|| distance( cell, entrance() ) < 4);
			} while (tries > 0 && !valid);
			// After 30 rejected cells the mob is skipped, so fewer than count mobs can appear.
			if (valid) {
				mob.pos = cell;
				mobs.add( mob );
			}
		}
	}

	@Override
	protected void createItems() {
		// Gives 3, 4 or 5 random items at 60%, 30% and 10%, and LARGE floors add two.
		int count = 3 + Random.chances( new float[]{ 6, 3, 1 } );
		if (feeling == Feeling.LARGE) count += 2;

		for (int i = 0; i < count; i++) {
			Item item = Generator.random();
			if (item == null) continue;
			int cell = randomDropCell();
			// A null item only skips its slot, but running out of drop cells stops all further
			// drops.
			if (cell == -1) break;
			drop( item, cell );
		}

		for (Item item : new ArrayList<>( itemsToSpawn )) {
			int cell = randomDropCell();
			if (cell == -1) break;
			drop( item, cell );
		}
		itemsToSpawn.clear();

		ArrayList<Item> bones = Bones.get();
		if (bones != null) {
			int cell = randomDropCell();
			if (cell != -1) {
				// All the bones items share one cell, and each heap that drop returns is marked
				// REMAINS.
				for (Item i : bones) {
					drop( i, cell ).type = Heap.Type.REMAINS;
				}
			}
		}
	}

	/** A free floor cell inside a standard room, or -1. */
	protected int randomDropCell() {
		// Unlike mob placement, the entrance room counts here.
		ArrayList<Room> stdRooms = new ArrayList<>();
		for (Room r : rooms) {
			if (r instanceof StandardRoom) stdRooms.add( r );
		}
		if (stdRooms.isEmpty()) return -1;
		for (int tries = 0; tries < 100; tries++) {
			Room r = Random.element( stdRooms );
			int cell = pointToCell( r.random() );
			// Besides walls, pits and impassable cells, this rejects cells already holding a heap,
			// trap, mob, level transition or character.
			if (passable[cell] && !solid[cell] && !pit[cell]
					&& heaps.get( cell ) == null && traps.get( cell ) == null
					&& findMob( cell ) == null && getTransition( cell ) == null
					&& Actor.findChar( cell ) == null) {
				return cell;
			}
		}
		return -1;
	}

	private static final String ROOMS = "rooms";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		if (rooms != null) {
			bundle.put( ROOMS, rooms );
		}
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// Always a list after restore, empty when the bundle has no rooms.
		rooms = new ArrayList<>();
		if (bundle.contains( ROOMS )) {
			for (Bundlable b : bundle.getCollection( ROOMS )) {
				Room r = (Room) b;
				rooms.add( r );
				if (r instanceof EntranceRoom) roomEntrance = r;
				if (r instanceof ExitRoom) roomExit = r;
			}
		}
		// The hooks run only after the whole list is filled, so every room is present before any
		// room's onLevelLoad runs.
		for (Room r : rooms) {
			r.onLevelLoad( this );
		}
	}
}
