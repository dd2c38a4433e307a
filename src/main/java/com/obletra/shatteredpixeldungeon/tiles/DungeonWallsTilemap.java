package com.obletra.shatteredpixeldungeon.tiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Terrain;

/**
 * The raised parts drawn over the characters: the tops of walls and the heads of statues,
 * which overhang the cell above them.
 */
public class DungeonWallsTilemap extends DungeonTilemap {

	public DungeonWallsTilemap() {
		super( Dungeon.level.tilesTex() );
		map( Dungeon.level.map, Dungeon.level.width() );
	}

	@Override
	protected int getTileVisual( int pos, int tile, boolean flat ) {
		int below = pos + mapWidth;
		if (below >= map.length) {
			return -1;
		}
		int under = map[below];
		if (under == Terrain.STATUE) {
			return DungeonTileSheet.STATUE_OVERHANG;
		}
		if (under == Terrain.STATUE_SP) {
			return DungeonTileSheet.STATUE_SP_OVERHANG;
		}
		if (DungeonTileSheet.wallStitcheable( under ) && !DungeonTileSheet.wallStitcheable( tile )) {
			return DungeonTileSheet.FLAT_WALL;
		}
		return -1;
	}
}
