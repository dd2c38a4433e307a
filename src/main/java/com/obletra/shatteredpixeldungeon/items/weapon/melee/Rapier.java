/*
 * A tier 1 piercing melee weapon with the RapierType, whose maximum damage is lowered to 4 × (tier
 * + 1).
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.RapierType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Rapier extends MeleeWeapon {

	{
		image = ItemSpriteSheet.RAPIER;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.3f;

		tier = 1;

		setDamageTypeId(PIERCE_TYPE);
		addWeaponType(new RapierType());
	}

	@Override
	public int max(int lvl) {
		// Tier 1 gives a maximum of 8 at level 0, plus 2 per level.
		return 4 * (tier + 1) +
				lvl * (tier + 1);
	}
}
