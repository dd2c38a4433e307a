/*
 * A GemItem whose only setting of its own is the quartz sprite.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;

public class Quartz extends GemItem {
	{
		image = MaterialSpriteSheet.QUARTZ;
	}
}
