/*
 * A tier 4 slashing melee weapon with the SwordType, whose maximum damage has a lower base and
 * steeper level scaling.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class RunicBlade extends MeleeWeapon {

	{
		image = ItemSpriteSheet.RUNIC_BLADE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 4;

		setDamageTypeId(SLASH_TYPE);
		addWeaponType(new SwordType());
	}

	@Override
	public int max(int lvl) {
		// Tier 4 gives 5 × 4 = 20 at level 0, plus tier + 2 = 6 per level.
		return 5 * (tier) +
				Math.round(lvl * (tier + 2));
	}
}
