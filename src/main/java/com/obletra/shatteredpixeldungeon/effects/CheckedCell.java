/*
 * A solid-colour square the size of a tile over a cell, fading out and then removing itself.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

/**
 * A flash over a searched cell that fades away.
 */
public class CheckedCell extends Image {

	private float alpha;

	public CheckedCell(int pos) {
		super(TextureCache.createSolid(0xFF55AAFF));

		origin.set(0.5f);

		point(DungeonTilemap.tileToWorld(pos));
		// The solid texture is scaled by the tile size so it covers one cell.
		scale.set(DungeonTilemap.SIZE);

		alpha = 0.8f;
	}

	@Override
	public void update() {
		// Alpha drops by one per second from 0.8, so the flash lasts 0.8 seconds before it is
		// removed.
		if ((alpha -= Game.elapsed) > 0) {
			alpha(alpha);
		} else {
			killAndErase();
		}
	}
}
