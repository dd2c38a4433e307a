package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.actors.blobs.StormCloud;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A brew meant for throwing: it bursts into a storm cloud that soaks the area with water. */
public class AquaBrew extends Brew {

	{
		image = ItemSpriteSheet.BREW_AQUA;
		defaultAction = AC_THROW;
	}

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		seed(cell, 300, StormCloud.class);
	}
}
