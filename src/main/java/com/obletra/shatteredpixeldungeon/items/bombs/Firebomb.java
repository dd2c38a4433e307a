package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * A bomb that bursts into flames: fire spreads over the cells around it.
 */
public class Firebomb extends Bomb {

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	public void explode(int cell) {
		super.explode(cell);

		for (int i : cellsAround(cell, 2)) {
			if (!Dungeon.level.solid[i]) {
				GameScene.add(Blob.seed(i, 2, Fire.class));
			}
		}
	}
}
