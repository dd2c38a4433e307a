package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A small wild berry: eaten in a moment. */
public class Berry extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 75f;
	}

	@Override
	protected float eatingTime() {
		return 1f;
	}

	@Override
	public int value() {
		return 5 * quantity;
	}
}
