/*
 * A GemItem whose only setting of its own is the emerald sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Emerald extends GemItem {
	{
		image = MaterialSpriteSheet.EMERALD;
	}
}
