package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.SmokeScreen;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * A bomb that only fills the area with blinding smoke.
 */
public class SmokeBomb extends Bomb {

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	public void explode(int cell) {
		super.explode(cell);
		GameScene.add(Blob.seed(cell, 1000, SmokeScreen.class));
	}
}
