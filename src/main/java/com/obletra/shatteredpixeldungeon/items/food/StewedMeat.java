package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** Mystery meat stewed in the pot: safe to eat and a bit more filling. */
public class StewedMeat extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 200f;
	}

	@Override
	public int value() {
		return 8 * quantity;
	}
}
