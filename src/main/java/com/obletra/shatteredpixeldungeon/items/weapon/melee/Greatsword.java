/*
 * Tier-5 slashing SwordType melee weapon that overrides no stats, so all its numbers come from
 * MeleeWeapon's tier-5 handling.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Greatsword extends MeleeWeapon {

	{
		image = ItemSpriteSheet.GREATSWORD;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 5;

		setDamageTypeId(SLASH_TYPE);
		addWeaponType(new SwordType());
	}
}
