/*
 * Gives each terrain code the tile that draws it on a region sheet. xy turns a column and row into
 * one index, x + 16y, so EXIT = xy(1, 1) = 17 and RAISED_STATUE = xy(0, 3) = 48. directVisual
 * picks a terrain's tile, falling back to plain floor, and wallStitcheable says which terrains are
 * drawn as wall.
 */
package com.obletra.shatteredpixeldungeon.tiles;

import com.obletra.shatteredpixeldungeon.levels.Terrain;

/**
 * The layout of a region's tile sheet (16 tiles per row) and which tile shows each terrain.
 * Row 0 holds the flat ground tiles, row 1 the flat features, row 2 the walls, row 3 the raised
 * features and their overhangs.
 */
public class DungeonTileSheet {

	/**
	 * Tiles per sheet row; every constant below is computed from it.
	 */
	private static final int WIDTH = 16;

	private static int xy( int x, int y ) {
		return x + WIDTH * y;
	}

	//ground
	public static final int CHASM          = xy( 0, 0 );
	/**
	 * Ground tiles fill row 0 from 0 to 8.
	 */
	public static final int FLOOR          = xy( 1, 0 );
	public static final int FLOOR_DECO     = xy( 2, 0 );
	public static final int GRASS          = xy( 3, 0 );
	public static final int EMBERS         = xy( 4, 0 );
	public static final int FLOOR_SP       = xy( 5, 0 );
	public static final int WATER          = xy( 6, 0 );
	public static final int FURROWED_GRASS = xy( 7, 0 );
	public static final int HIGH_GRASS     = xy( 8, 0 );

	//flat features
	public static final int ENTRANCE       = xy( 0, 1 );
	public static final int EXIT           = xy( 1, 1 );
	/**
	 * The three door tiles are 18, 19 and 20.
	 */
	public static final int FLAT_DOOR      = xy( 2, 1 );
	public static final int FLAT_DOOR_OPEN = xy( 3, 1 );
	public static final int FLAT_DOOR_LOCKED = xy( 4, 1 );
	public static final int FLAT_BOOKSHELF = xy( 5, 1 );
	public static final int PEDESTAL       = xy( 6, 1 );
	public static final int WELL           = xy( 7, 1 );
	public static final int EMPTY_WELL     = xy( 8, 1 );
	public static final int ALCHEMY        = xy( 9, 1 );
	public static final int BARRICADE      = xy( 10, 1 );
	public static final int CRYSTAL_DOOR   = xy( 11, 1 );
	public static final int REGION_DECO    = xy( 12, 1 );
	public static final int REGION_DECO_ALT= xy( 13, 1 );
	public static final int LOCKED_EXIT    = xy( 14, 1 );
	public static final int UNLOCKED_EXIT  = xy( 15, 1 );

	//walls
	public static final int FLAT_WALL      = xy( 0, 2 );
	/**
	 * Wall tiles start row 2 at 32.
	 */
	public static final int FLAT_WALL_DECO = xy( 1, 2 );

	//raised features
	public static final int RAISED_STATUE       = xy( 0, 3 );
	public static final int RAISED_STATUE_SP    = xy( 1, 3 );
	public static final int STATUE_OVERHANG     = xy( 2, 3 );
	public static final int STATUE_SP_OVERHANG  = xy( 3, 3 );

	/** Terrains drawn as part of a wall, which neighbouring walls join up with. */
	public static boolean wallStitcheable( int tile ) {
		// Six terrains count as wall here, bookshelves and locked and unlocked exits among them,
		// even though directVisual gives those three row 1 tiles.
		switch (tile) {
			case Terrain.WALL:
			case Terrain.WALL_DECO:
			case Terrain.SECRET_DOOR:
			case Terrain.BOOKSHELF:
			case Terrain.LOCKED_EXIT:
			case Terrain.UNLOCKED_EXIT:
				return true;
			default:
				return false;
		}
	}

	/** The tile that shows a terrain, flat view. */
	public static int directVisual( int terrain ) {
		switch (terrain) {
			case Terrain.CHASM:          return CHASM;
			case Terrain.GRASS:          return GRASS;
			case Terrain.EMBERS:         return EMBERS;
			case Terrain.EMPTY_SP:       return FLOOR_SP;
			case Terrain.EMPTY_DECO:     return FLOOR_DECO;
			case Terrain.WATER:          return WATER;
			case Terrain.FURROWED_GRASS: return FURROWED_GRASS;
			case Terrain.HIGH_GRASS:     return HIGH_GRASS;
			// Both entrance terrains share one tile.
			case Terrain.ENTRANCE:
			case Terrain.ENTRANCE_SP:    return ENTRANCE;
			case Terrain.EXIT:           return EXIT;
			case Terrain.DOOR:           return FLAT_DOOR;
			case Terrain.OPEN_DOOR:      return FLAT_DOOR_OPEN;
			case Terrain.LOCKED_DOOR:    return FLAT_DOOR_LOCKED;
			case Terrain.BOOKSHELF:      return FLAT_BOOKSHELF;
			case Terrain.PEDESTAL:       return PEDESTAL;
			case Terrain.WELL:           return WELL;
			case Terrain.EMPTY_WELL:     return EMPTY_WELL;
			case Terrain.ALCHEMY:        return ALCHEMY;
			case Terrain.BARRICADE:      return BARRICADE;
			case Terrain.CRYSTAL_DOOR:   return CRYSTAL_DOOR;
			case Terrain.REGION_DECO:    return REGION_DECO;
			case Terrain.REGION_DECO_ALT:return REGION_DECO_ALT;
			case Terrain.LOCKED_EXIT:    return LOCKED_EXIT;
			case Terrain.UNLOCKED_EXIT:  return UNLOCKED_EXIT;
			// Statues get the raised row 3 tiles even in this flat view.
			case Terrain.STATUE:         return RAISED_STATUE;
			case Terrain.STATUE_SP:      return RAISED_STATUE_SP;
			// A secret door draws as plain wall, so it looks the same as one.
			case Terrain.WALL:
			case Terrain.SECRET_DOOR:
			case 23:
			case 101:                    return FLAT_WALL;
			case Terrain.WALL_DECO:      return FLAT_WALL_DECO;
			// Any terrain not listed above draws as FLOOR, tile 1.
			default:                     return FLOOR;
		}
	}
}
