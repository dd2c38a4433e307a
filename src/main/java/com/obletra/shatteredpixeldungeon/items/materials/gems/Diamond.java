/*
 * A GemItem whose only setting of its own is the diamond sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Diamond extends GemItem {
	{
		image = MaterialSpriteSheet.DIAMOND;
	}
}
