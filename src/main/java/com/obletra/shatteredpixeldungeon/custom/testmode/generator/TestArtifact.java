package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Gives an artifact of any listed kind at a chosen level.
 */
public class TestArtifact extends TestGenerator {

	{
		image = ItemSpriteSheet.ARTIFACT_HOLDER;
	}

	@Override
	protected Class<?>[] choices() {
		return Generator.Category.ARTIFACT.classes;
	}
}
