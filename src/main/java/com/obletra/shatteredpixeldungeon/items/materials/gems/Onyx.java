/*
 * A GemItem whose only setting of its own is the onyx sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Onyx extends GemItem {
	{
		image = MaterialSpriteSheet.ONYX;
	}
}
