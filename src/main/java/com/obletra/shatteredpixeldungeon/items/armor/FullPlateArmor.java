/*
 * Tier 5 inner armor, so strength requirement is 16, and its damage reduction scales with
 * durability, floors applied by InnerArmor.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class FullPlateArmor extends InnerArmor {

	{
		image = InnerArmorSpriteSheet.FULL_LINEAR_PLATE;
		minDR = 5;
		maxDR = 11;
	}

	public FullPlateArmor() {
		super(5);
	}
}
