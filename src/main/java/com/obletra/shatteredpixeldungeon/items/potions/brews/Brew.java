package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.items.potions.BrewedPotion;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/** A brew: a brewed potion, most of them meant for throwing. */
public abstract class Brew extends BrewedPotion {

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
