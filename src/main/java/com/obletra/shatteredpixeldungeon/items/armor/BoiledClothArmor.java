package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

/**
 * Tier 1 inner armour of boiled cloth, a base for lamellar at the anvil.
 */
public class BoiledClothArmor extends InnerArmor {

	{
		image = InnerArmorSpriteSheet.QUILTED_ARMOR;
		minDR = 1;
		maxDR = 4;
	}

	public BoiledClothArmor() {
		super(1);
	}
}
