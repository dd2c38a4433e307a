/*
 * A GemItem whose only setting of its own is the agate sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Agate extends GemItem {
	{
		image = MaterialSpriteSheet.AGATE;
	}
}
