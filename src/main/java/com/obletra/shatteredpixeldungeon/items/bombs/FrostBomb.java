package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * A bomb that blasts and leaves a freezing cold around it.
 */
public class FrostBomb extends Bomb {

	@Override
	public void explode(int cell) {
		super.explode(cell);

		for (int i : cellsAround(cell, 2)) {
			GameScene.add(Blob.seed(i, 10, Freezing.class));
		}
	}
}
