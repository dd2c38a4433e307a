/*
 * Tier-1 blunt Fist weapon that attacks twice as fast (DLY 0.5) for low damage. Its max is
 * round(5.0) = 5 plus round(1.0) = 1 per level.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Fist;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Gloves extends MeleeWeapon {

	{
		image = ItemSpriteSheet.GLOVES;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1.3f;

		tier = 1;
		DLY = 0.5f; //2x speed

		setDamageTypeId(BLUNT_TYPE);
		addWeaponType(new Fist());
	}

	@Override
	public int max(int lvl) {
		return Math.round(2.5f * (tier + 1)) +
				lvl * Math.round(0.5f * (tier + 1));
	}
}
