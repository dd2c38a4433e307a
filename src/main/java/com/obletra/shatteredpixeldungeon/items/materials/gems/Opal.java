/*
 * A GemItem whose only setting of its own is the opal sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Opal extends GemItem {
	{
		image = MaterialSpriteSheet.OPAL;
	}
}
