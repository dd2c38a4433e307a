package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A brew meant for throwing: it bursts into a storm of crackling electricity. */
public class ShockingBrew extends Brew {

	{
		image = ItemSpriteSheet.BREW_BLIZZARD;
		defaultAction = AC_THROW;
	}

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		seed(cell, Math.round(300 * gasMultiplier()), Electricity.class);
	}
}
