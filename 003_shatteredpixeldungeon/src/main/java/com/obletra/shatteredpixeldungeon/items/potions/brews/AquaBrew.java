package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.StormCloud;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A brew meant for throwing: it bursts into a storm cloud that soaks the area with water. */
public class AquaBrew extends Potion {

	{
		image = ItemSpriteSheet.BREW_AQUA;
		defaultAction = AC_THROW;
	}

	@Override
	public void reset() {
		image = ItemSpriteSheet.BREW_AQUA;
	}

	@Override
	public boolean isKnown() {
		return true;
	}

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (!Dungeon.level.solid[cell]) {
			GameScene.add(Blob.seed(cell, 300, StormCloud.class));
		}
	}

	@Override
	public int value() {
		return 40 * quantity;
	}
}
