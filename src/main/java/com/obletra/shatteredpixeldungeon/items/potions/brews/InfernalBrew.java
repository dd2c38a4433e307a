package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.actors.blobs.Inferno;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A brew meant for throwing: it bursts into a roaring inferno. */
public class InfernalBrew extends Brew {

	{
		image = ItemSpriteSheet.BREW_BLIZZARD;
		defaultAction = AC_THROW;
	}

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		seed(cell, Math.round(1000 * gasMultiplier()), Inferno.class);
	}
}
