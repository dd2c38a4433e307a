/*
 * Tier-5 chopping Pole weapon that is slower (DLY 1.5) and reaches 2 cells. Its max damage is
 * round(40.02) = 40 plus round(7.98) = 8 per level.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Pole;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Glaive extends MeleeWeapon {

	{
		image = ItemSpriteSheet.GLAIVE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 0.8f;

		tier = 5;
		DLY = 1.5f; //0.67x speed
		RCH = 2;    //extra reach

		setDamageTypeId(CHOP_TYPE);
		addWeaponType(new Pole());
	}

	@Override
	public int max(int lvl) {
		return Math.round(6.67f * (tier + 1)) +
				lvl * Math.round(1.33f * (tier + 1));
	}
}
