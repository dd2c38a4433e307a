package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Gives any listed potion, in a chosen amount.
 */
public class TestPotion extends StackGenerator {

	{
		image = ItemSpriteSheet.POTION_CRIMSON;
	}

	@Override
	protected Class<?>[] choices() {
		return Generator.Category.POTION.classes;
	}
}
