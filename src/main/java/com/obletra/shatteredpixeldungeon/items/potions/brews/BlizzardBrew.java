package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blizzard;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A brew meant for throwing: it bursts into a freezing blizzard. */
public class BlizzardBrew extends Brew {

	{
		image = ItemSpriteSheet.BREW_BLIZZARD;
		defaultAction = AC_THROW;
	}

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		seed(cell, Math.round(1000 * gasMultiplier()), Blizzard.class);
	}
}
