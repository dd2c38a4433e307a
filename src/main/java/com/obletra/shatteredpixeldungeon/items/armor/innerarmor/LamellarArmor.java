/*
 * Tier 4 inner armour that sets its own sprite, with minDR 4 and maxDR 9.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class LamellarArmor extends InnerArmor {

	{
		image = InnerArmorSpriteSheet.LAMELLAR_ARMOR;
		minDR = 4;
		maxDR = 9;
	}

	public LamellarArmor() {
		super(4);
	}
}
