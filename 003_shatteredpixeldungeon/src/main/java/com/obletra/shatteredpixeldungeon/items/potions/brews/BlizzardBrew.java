package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blizzard;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A brew meant for throwing: it bursts into a freezing blizzard. */
public class BlizzardBrew extends Potion {

	{
		image = ItemSpriteSheet.BREW_BLIZZARD;
		defaultAction = AC_THROW;
	}

	@Override
	public void reset() {
		image = ItemSpriteSheet.BREW_BLIZZARD;
	}

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (!Dungeon.level.solid[cell]) {
			GameScene.add(Blob.seed(cell, Math.round(1000 * gasMultiplier()), Blizzard.class));
		}
	}

	@Override
	public int value() {
		return 40 * quantity;
	}
}
