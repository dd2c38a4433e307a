/*
 * Tier 1 inner armour with its own sprite, minDR 1 and maxDR 3.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class QuiltedArmor extends InnerArmor {

	{
		image = InnerArmorSpriteSheet.QUILTED_ARMOR;
		minDR = 1;
		maxDR = 3;
	}

	public QuiltedArmor() {
		super(1);
	}
}
