/*
 * A GemItem whose only setting of its own is the garnet sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Garnet extends GemItem {
	{
		image = MaterialSpriteSheet.GARNET;
	}
}
