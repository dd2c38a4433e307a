package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** Mystery meat cooked over fire: safe to eat. */
public class ChargrilledMeat extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 150f;
	}

	@Override
	public int value() {
		return 8 * quantity;
	}
}
