/*
 * A GemItem whose only setting of its own is the topaz sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Topaz extends GemItem {
	{
		image = MaterialSpriteSheet.TOPAZ;
	}
}
