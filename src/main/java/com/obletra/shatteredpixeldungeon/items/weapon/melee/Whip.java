/*
 * A tier 3 slashing melee weapon with the WhipType and a reach of 3, traded for a lower maximum
 * damage.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.WhipType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Whip extends MeleeWeapon {

	{
		image = ItemSpriteSheet.WHIP;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1.1f;

		tier = 3;
		RCH = 3;    //lots of extra reach

		setDamageTypeId(SLASH_TYPE);
		addWeaponType(new WhipType());
	}

	@Override
	public int max(int lvl) {
		// Tier 3 gives 3 × 4 = 12 at level 0, plus 3 per level.
		return 3 * (tier + 1) +
				lvl * (tier);
	}
}
