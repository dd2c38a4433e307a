package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Gives a ring of any listed kind at a chosen level.
 */
public class TestRing extends TestGenerator {

	{
		image = ItemSpriteSheet.RING_HOLDER;
	}

	@Override
	protected Class<?>[] choices() {
		return Generator.Category.RING.classes;
	}
}
