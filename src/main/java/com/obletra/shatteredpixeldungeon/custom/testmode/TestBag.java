/*
 * A unique bag that accepts only test tools.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * The bag that holds the test-mode tools.
 */
public class TestBag extends Bag {

	{
		image = ItemSpriteSheet.BACKPACK;
		unique = true;
	}

	@Override
	public boolean canHold(Item item) {
		// Only test tools get in, and only when the ordinary bag rules would also take them.
		return item instanceof TestItem && super.canHold(item);
	}
}
