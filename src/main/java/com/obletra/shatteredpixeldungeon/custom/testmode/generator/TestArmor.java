package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Gives an armour of any listed kind at a chosen level.
 */
public class TestArmor extends TestGenerator {

	{
		image = ItemSpriteSheet.ARMOR_HOLDER;
	}

	@Override
	protected Class<?>[] choices() {
		return Generator.Category.ARMOR.classes;
	}
}
