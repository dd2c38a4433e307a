/*
 * Tier 5 armour; every stat comes from Armor's tier-based formulas.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class PlateArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_PLATE;
	}

	public PlateArmor() {
		super(5);
	}
}
