/*
 * A GemItem whose only setting of its own is the sapphire sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Sapphire extends GemItem {
	{
		image = MaterialSpriteSheet.SAPPHIRE;
	}
}
