package com.obletra.shatteredpixeldungeon.tiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.PointF;

/** A tilemap over the whole floor, one tile of SIZE pixels per cell. */
public abstract class DungeonTilemap extends Tilemap {

	public static final int SIZE = 16;

	protected int[] map;

	public DungeonTilemap( String tex ) {
		super( tex, new TextureFilm( tex, SIZE, SIZE ) );
	}

	/** Builds the tile data from the level map and shows it. */
	public void map( int[] map, int cols ) {
		this.map = map;
		this.mapWidth = cols;
		int[] data = new int[map.length];
		for (int i = 0; i < map.length; i++) {
			data[i] = getTileVisual( i, map[i], false );
		}
		super.map( data, cols );
	}

	/** Rebuilds every cell from the level map. */
	@Override
	public synchronized void updateMap() {
		if (map != null && data != null) {
			for (int i = 0; i < map.length; i++) {
				data[i] = getTileVisual( i, map[i], false );
			}
		}
		super.updateMap();
	}

	/** The cell under a point of the screen, or -1 outside the map. With wallAssist a point on
	 *  the raised top of a wall counts for the cell the wall stands on. */
	public int screenToTile( int x, int y, boolean wallAssist ) {
		PointF p = camera().screenToCamera( x, y );
		if (wallAssist) {
			p.y += SIZE / 4f;
		}
		int cx = (int) Math.floor( (p.x - this.x) / SIZE );
		int cy = (int) Math.floor( (p.y - this.y) / SIZE );
		if (cx < 0 || cy < 0 || cx >= mapWidth || cy >= mapHeight) {
			return -1;
		}
		return cx + cy * mapWidth;
	}

	/** Redraws one cell after its terrain changed. */
	public synchronized void updateMapCell( int cell ) {
		if (map != null && data != null && cell >= 0 && cell < map.length) {
			//a wall change also changes the overhang above it
			for (int c : new int[]{ cell, cell - mapWidth }) {
				if (c >= 0) {
					data[c] = getTileVisual( c, map[c], false );
					super.updateMapCell( c );
				}
			}
		}
	}

	/** The tile of the sheet that shows this terrain at this cell. */
	protected abstract int getTileVisual( int pos, int tile, boolean flat );

	public static PointF tileToWorld( int pos ) {
		int w = Dungeon.level.width();
		return new PointF( pos % w, pos / w ).scale( SIZE );
	}

	public static PointF tileCenterToWorld( int pos ) {
		int w = Dungeon.level.width();
		return new PointF( (pos % w + 0.5f) * SIZE, (pos / w + 0.5f) * SIZE );
	}

	/** The centre of a raised tile (a wall or statue), drawn a little higher than the floor. */
	public static PointF raisedTileCenterToWorld( int pos ) {
		int w = Dungeon.level.width();
		return new PointF( (pos % w + 0.5f) * SIZE, (pos / w + 0.1f) * SIZE );
	}
}
