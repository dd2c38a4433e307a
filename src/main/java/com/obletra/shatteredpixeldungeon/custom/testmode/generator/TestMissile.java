package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Gives a stack of any listed thrown weapon, of a chosen size.
 */
public class TestMissile extends StackGenerator {

	{
		image = ItemSpriteSheet.SPIRIT_ARROW;
	}

	@Override
	protected Class<?>[] choices() {
		return Generator.Category.MISSILE.classes;
	}
}
