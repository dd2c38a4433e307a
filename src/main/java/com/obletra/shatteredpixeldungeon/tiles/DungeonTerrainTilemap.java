package com.obletra.shatteredpixeldungeon.tiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.watabou.noosa.Image;

/** The terrain layer of the game scene: the floor map drawn with the region's tile sheet. */
public class DungeonTerrainTilemap extends DungeonTilemap {

	static DungeonTerrainTilemap instance;

	public DungeonTerrainTilemap() {
		super( Dungeon.level.tilesTex() );
		map( Dungeon.level.map, Dungeon.level.width() );
		instance = this;
	}

	@Override
	protected int getTileVisual( int pos, int tile, boolean flat ) {
		//a found trap shows as the floor it sits on; its own visual is drawn over it
		if (tile == Terrain.TRAP || tile == Terrain.INACTIVE_TRAP || tile == Terrain.SECRET_TRAP) {
			return DungeonTileSheet.FLOOR;
		}
		return DungeonTileSheet.directVisual( tile );
	}

	/** True once the terrain layer of the current floor has been built. */
	public static boolean isReady() {
		return instance != null && instance.map == Dungeon.level.map;
	}

	/** A picture of the given sheet tile placed on a cell, or null while there is no layer. */
	public static Image raisedTile( int pos, int tile ) {
		if (!isReady()) return null;
		Image img = new Image( instance.texture );
		img.frame( instance.tileset.get( tile ) );
		return img;
	}

	@Override
	public void destroy() {
		super.destroy();
		if (instance == this) {
			instance = null;
		}
	}
}
