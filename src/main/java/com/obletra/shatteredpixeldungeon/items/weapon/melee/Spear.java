/*
 * A tier 2 piercing melee weapon with the Pole type, a reach of 2 and slower attacks, offset by a
 * higher maximum damage.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Pole;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Spear extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SPEAR;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 0.9f;

		tier = 2;
		DLY = 1.5f; //0.67x speed
		RCH = 2;    //extra reach

		setDamageTypeId(PIERCE_TYPE);
		addWeaponType(new Pole());
	}

	@Override
	public int max(int lvl) {
		// Tier 2 gives round(6.67 × 3) = 20 at level 0, plus round(1.33 × 3) = 4 per level.
		return Math.round(6.67f * (tier + 1)) +
				lvl * Math.round(1.33f * (tier + 1));
	}
}
