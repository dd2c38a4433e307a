package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Gives a melee weapon of any listed kind at a chosen level.
 */
public class TestMelee extends TestGenerator {

	{
		image = ItemSpriteSheet.WEAPON_HOLDER;
	}

	@Override
	protected Class<?>[] choices() {
		return Generator.Category.WEAPON.classes;
	}
}
