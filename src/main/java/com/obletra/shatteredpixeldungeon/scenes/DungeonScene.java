package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;

/**
 * Base of the scenes that show the dungeon's map; TILE_SIZE is the size of a map cell in world
 * units.
 */
public abstract class DungeonScene extends PixelScene {

	public static final int TILE_SIZE = DungeonTilemap.SIZE;
}
