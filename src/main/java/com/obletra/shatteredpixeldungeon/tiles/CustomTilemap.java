package com.obletra.shatteredpixeldungeon.tiles;

import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

/**
 * A piece of art laid over a rect of floor cells (tileX, tileY, tileW x tileH) with its own
 * texture; the level keeps it and the game scene draws the tilemap that create() makes.
 */
public abstract class CustomTilemap implements Bundlable {

	protected static final int SIZE = DungeonTilemap.SIZE;

	public int tileX, tileY;
	public int tileW = 1, tileH = 1;

	public Object texture;
	public Tilemap vis = null;

	public void pos( int tileX, int tileY ) {
		this.tileX = tileX;
		this.tileY = tileY;
	}

	public void setRect( int tileX, int tileY, int tileW, int tileH ) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.tileW = tileW;
		this.tileH = tileH;
	}

	/** Makes the visual; subclasses fill in its map. */
	public Tilemap create() {
		if (vis != null && vis.alive) vis.killAndErase();
		vis = new Tilemap( texture, new TextureFilm( texture, SIZE, SIZE ) );
		vis.x = tileX * SIZE;
		vis.y = tileY * SIZE;
		return vis;
	}

	/**
	 * Tile numbers for a visual that shows one picture cut from the texture: the picture starts
	 * at tile (txX, txY) of a texture textureWidth pixels wide and is tileW x tileH tiles big.
	 */
	protected int[] mapSimpleImage( int txX, int txY, int textureWidth ) {
		int[] data = new int[tileW * tileH];
		int texTilesWide = textureWidth / SIZE;
		for (int i = 0; i < data.length; i++) {
			int x = txX + i % tileW;
			int y = txY + i / tileW;
			data[i] = x + y * texTilesWide;
		}
		return data;
	}

	public Tilemap getVisual() {
		return vis;
	}

	public void destroyVisual() {
		if (vis != null) {
			vis.killAndErase();
			vis = null;
		}
	}

	/** The picture of one of its cells for an info window, or null. */
	public Image image( int tileX, int tileY ) {
		if (vis == null) return null;
		return vis.image( tileX, tileY );
	}

	/** A name of its own for the cell, or null to use the terrain's. */
	public String name( int tileX, int tileY ) {
		return null;
	}

	/** A description of its own for the cell, or null to use the terrain's. */
	public String desc( int tileX, int tileY ) {
		return null;
	}

	private static final String TILE_X = "tileX";
	private static final String TILE_Y = "tileY";
	private static final String TILE_W = "tileW";
	private static final String TILE_H = "tileH";

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		tileX = bundle.getInt( TILE_X );
		tileY = bundle.getInt( TILE_Y );
		tileW = bundle.getInt( TILE_W );
		tileH = bundle.getInt( TILE_H );
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( TILE_X, tileX );
		bundle.put( TILE_Y, tileY );
		bundle.put( TILE_W, tileW );
		bundle.put( TILE_H, tileH );
	}
}
