/*
 * Tier 3 inner armor: strength requirement 6 + 3*2 = 12, and durability loss per point of damage
 * uses the 2.5 base.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class RivetedMailArmor extends InnerArmor {

	{
		image = InnerArmorSpriteSheet.RIVET_CHAINMAIL;
		minDR = 3;
		maxDR = 7;
	}

	public RivetedMailArmor() {
		super(3);
	}
}
