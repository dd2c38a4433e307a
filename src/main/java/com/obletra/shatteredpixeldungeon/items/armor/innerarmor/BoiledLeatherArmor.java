/*
 * Tier 2 inner armour that sets its own sprite, with minDR 2 and maxDR 5.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class BoiledLeatherArmor extends InnerArmor {

	{
		image = InnerArmorSpriteSheet.BOILED_LEATHER_ARMOR;
		minDR = 2;
		maxDR = 5;
	}

	public BoiledLeatherArmor() {
		super(2);
	}
}
