/*
 * A tier 3 slashing melee weapon with the SwordType that keeps the base damage formulas unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Sword extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SWORD;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 3;

		setDamageTypeId(SLASH_TYPE);
		addWeaponType(new SwordType());
	}
}
