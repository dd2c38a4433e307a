/*
 * A tier 2 slashing melee weapon with the SwordType that keeps the base damage formulas unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Shortsword extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SHORTSWORD;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.1f;

		tier = 2;

		setDamageTypeId(SLASH_TYPE);
		addWeaponType(new SwordType());
	}
}
