/*
 * A GemItem whose only setting of its own is the amethyst sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Amethyst extends GemItem {
	{
		image = MaterialSpriteSheet.AMETHYST;
	}
}
