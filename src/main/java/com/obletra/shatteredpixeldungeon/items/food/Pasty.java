package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A baked pastry: as filling as a full ration. */
public class Pasty extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 300f;
	}

	@Override
	public int value() {
		return 20 * quantity;
	}
}
