/*
 * Tier 2 armour; its damage reduction and strength requirement come from tier.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class LeatherArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_LEATHER;
	}

	public LeatherArmor() {
		super(2);
	}
}
