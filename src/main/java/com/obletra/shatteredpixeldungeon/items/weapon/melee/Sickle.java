/*
 * A tier 2 slashing melee weapon with the SickleType that keeps the base damage formulas
 * unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SickleType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Sickle extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SICKLE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 2;

		setDamageTypeId(SLASH_TYPE);
		addWeaponType(new SickleType());
	}
}
