/*
 * Food item with 150 energy; value() is 10 per unit, so a stack of 3 gives 30.
 */
package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class SmallRation extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 150f;
	}
	@Override
	public int value() {
		return 10 * quantity;
	}
}
