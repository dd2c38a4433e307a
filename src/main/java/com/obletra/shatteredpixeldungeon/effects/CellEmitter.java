/*
 * Each method places the scene's emitter on a map cell in a different way, using the cell's world
 * position as its top-left corner. The caller then starts particles on the returned emitter.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;

/**
 * Emitters placed on a map cell: over the whole cell, at its centre, or along its bottom edge.
 */
public class CellEmitter {

	public static Emitter get(int cell) {

		PointF p = DungeonTilemap.tileToWorld(cell);

		Emitter emitter = GameScene.emitter();
		// Covers the whole tile, so particles start anywhere within it.
		emitter.pos(p.x, p.y, DungeonTilemap.SIZE, DungeonTilemap.SIZE);

		return emitter;
	}

	public static Emitter center(int cell) {

		PointF p = DungeonTilemap.tileToWorld(cell);

		Emitter emitter = GameScene.emitter();
		// A single point at the tile's centre.
		emitter.pos(p.x + DungeonTilemap.SIZE / 2, p.y + DungeonTilemap.SIZE / 2);

		return emitter;
	}

	public static Emitter bottom(int cell) {

		PointF p = DungeonTilemap.tileToWorld(cell);

		Emitter emitter = GameScene.emitter();
		// A zero-height strip along the tile's lower edge.
		emitter.pos(p.x, p.y + DungeonTilemap.SIZE, DungeonTilemap.SIZE, 0);

		return emitter;
	}
}
