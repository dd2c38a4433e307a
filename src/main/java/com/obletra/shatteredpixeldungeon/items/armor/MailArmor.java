/*
 * Tier 3 armour; every stat comes from Armor's tier-based formulas.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class MailArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_MAIL;
	}

	public MailArmor() {
		super(3);
	}
}
