package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/** A brew: brewed rather than found, so it has no colour of the run and is always known. */
public abstract class Brew extends Potion {

	//a brew keeps the sprite it sets itself
	@Override
	public void reset() {
	}

	@Override
	public boolean isKnown() {
		return true;
	}

	/** Releases the blob where the brew shattered, unless the cell is solid. */
	protected static void seed(int cell, int volume, Class<? extends Blob> blob) {
		if (!Dungeon.level.solid[cell]) {
			GameScene.add(Blob.seed(cell, volume, blob));
		}
	}

	@Override
	public int value() {
		return 40 * quantity;
	}
}
