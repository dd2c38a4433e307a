/*
 * A GemItem whose only setting of its own is the tourmaline sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Tourmaline extends GemItem {
	{
		image = MaterialSpriteSheet.TOURMALINE;
	}
}
