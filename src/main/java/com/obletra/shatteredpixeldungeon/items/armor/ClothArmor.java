/*
 * Tier 1 armour; every stat comes from Armor's tier-based formulas.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class ClothArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_CLOTH;
	}

	public ClothArmor() {
		super(1);
	}
}
