/*
 * Gives each map terrain an integer code and a set of property bits stored in flags, indexed by
 * that code, which level code combines and tests bitwise. Some codes share another code's bits by
 * copying them. Secret codes carry the SECRET bit, and discover maps them to the terrain they show
 * once found.
 */
package com.obletra.shatteredpixeldungeon.levels;

/**
 * Terrain codes of a level map and the flags each code carries. The codes are the numbers the
 * level content writes into the map directly (1 floor, 4 wall, 27 bookshelf, 29 water, 101 tree).
 */
public class Terrain {

	public static final int CHASM           = 0;
	public static final int EMPTY           = 1;
	public static final int GRASS           = 2;
	public static final int EMPTY_WELL      = 3;
	public static final int WALL            = 4;
	public static final int DOOR            = 5;
	public static final int OPEN_DOOR       = 6;
	public static final int ENTRANCE        = 7;
	public static final int EXIT            = 8;
	public static final int EMBERS          = 9;
	public static final int LOCKED_DOOR     = 10;
	public static final int PEDESTAL        = 11;
	public static final int WALL_DECO       = 12;
	public static final int BARRICADE       = 13;
	public static final int EMPTY_SP        = 14;
	public static final int HIGH_GRASS      = 15;
	public static final int SECRET_DOOR     = 16;
	public static final int SECRET_TRAP     = 17;
	public static final int TRAP            = 18;
	public static final int INACTIVE_TRAP   = 19;
	public static final int EMPTY_DECO      = 20;
	public static final int LOCKED_EXIT     = 21;
	public static final int UNLOCKED_EXIT   = 22;
	//23: a sealing barrier that bosses raise and lower
	public static final int WELL            = 24;
	public static final int STATUE          = 25;
	public static final int STATUE_SP       = 26;
	public static final int BOOKSHELF       = 27;
	public static final int ALCHEMY         = 28;
	public static final int WATER           = 29;
	public static final int FURROWED_GRASS  = 30;
	public static final int CRYSTAL_DOOR    = 31;
	public static final int REGION_DECO     = 33;
	public static final int REGION_DECO_ALT = 34;
	public static final int CUSTOM_DECO     = 35;
	public static final int ENTRANCE_SP     = 37;
	//99: a gun rack shelf of the bunker room
	//101: the trunk cells of a tree feature

	public static final int PASSABLE     = 0x01;
	public static final int LOS_BLOCKING = 0x02;
	public static final int FLAMABLE     = 0x04;
	public static final int SECRET       = 0x08;
	public static final int SOLID        = 0x10;
	public static final int AVOID        = 0x20;
	public static final int LIQUID       = 0x40;
	public static final int PIT          = 0x80;

	/**
	 * 256 entries indexed by code; any code not set below keeps Java's default 0, meaning no
	 * properties, and a code of 256 or more falls outside the array.
	 */
	public static final int[] flags = new int[256];

	static {
		flags[CHASM]          = AVOID | PIT;
		flags[EMPTY]          = PASSABLE;
		flags[GRASS]          = PASSABLE | FLAMABLE;
		flags[EMPTY_WELL]     = PASSABLE;
		flags[WATER]          = PASSABLE | LIQUID;
		flags[WALL]           = LOS_BLOCKING | SOLID;
		// A closed door is both PASSABLE and SOLID, so PASSABLE alone does not show whether a cell
		// blocks; OPEN_DOOR drops the blocking bits.
		flags[DOOR]           = PASSABLE | LOS_BLOCKING | FLAMABLE | SOLID;
		flags[OPEN_DOOR]      = PASSABLE | FLAMABLE;
		flags[ENTRANCE]       = PASSABLE;
		flags[ENTRANCE_SP]    = PASSABLE;
		flags[EXIT]           = PASSABLE;
		flags[EMBERS]         = PASSABLE;
		flags[LOCKED_DOOR]    = LOS_BLOCKING | SOLID;
		flags[CRYSTAL_DOOR]   = SOLID;
		flags[PEDESTAL]       = PASSABLE;
		// A copy takes the value at that moment, so WALL, HIGH_GRASS, BARRICADE and STATUE must be
		// set before the codes that copy them.
		flags[WALL_DECO]      = flags[WALL];
		flags[BARRICADE]      = FLAMABLE | SOLID | LOS_BLOCKING;
		flags[EMPTY_SP]       = PASSABLE;
		flags[HIGH_GRASS]     = PASSABLE | LOS_BLOCKING | FLAMABLE;
		flags[FURROWED_GRASS] = flags[HIGH_GRASS];
		// A secret door has a wall's bits plus SECRET until discover turns it into DOOR.
		flags[SECRET_DOOR]    = flags[WALL] | SECRET;
		flags[SECRET_TRAP]    = PASSABLE | SECRET;
		// A visible trap is only AVOID, while a hidden SECRET_TRAP is PASSABLE.
		flags[TRAP]           = AVOID;
		flags[INACTIVE_TRAP]  = PASSABLE;
		flags[EMPTY_DECO]     = PASSABLE;
		flags[LOCKED_EXIT]    = SOLID;
		flags[UNLOCKED_EXIT]  = PASSABLE;
		flags[23]             = LOS_BLOCKING | SOLID;
		flags[WELL]           = AVOID;
		flags[STATUE]         = SOLID;
		flags[STATUE_SP]      = flags[STATUE];
		flags[BOOKSHELF]      = flags[BARRICADE];
		flags[ALCHEMY]        = SOLID;
		//region decorations are barrels and crates that burn
		flags[REGION_DECO]    = SOLID | FLAMABLE;
		flags[REGION_DECO_ALT]= SOLID | FLAMABLE;
		flags[CUSTOM_DECO]    = SOLID;
		flags[99]             = SOLID;
		flags[101]            = LOS_BLOCKING | SOLID;
	}

	/** The visible terrain a secret code turns into once found. */
	public static int discover( int terr ) {
		// Only the two secret codes change; every other code comes back as it was given.
		switch (terr) {
			case SECRET_DOOR:
				return DOOR;
			case SECRET_TRAP:
				return TRAP;
			default:
				return terr;
		}
	}
}
