/*
 * A GemItem whose only setting of its own is the ruby sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Ruby extends GemItem {
	{
		image = MaterialSpriteSheet.RUBY;
	}
}
