/*
 * Tier 4 armour; every stat comes from Armor's tier-based formulas.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class ScaleArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_SCALE;
	}

	public ScaleArmor() {
		super(4);
	}
}
