package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A tasteless fruit: filling, and a base for cooking. */
public class Blandfruit extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 150f;
	}

	@Override
	public int value() {
		return 20 * quantity;
	}
}
