/*
 * A tier 5 slashing melee weapon with the ScytheType that keeps the base damage formulas
 * unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ScytheType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class WarScythe extends MeleeWeapon {

	{
		image = ItemSpriteSheet.WAR_SCYTHE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 0.9f;

		tier = 5;

		setDamageTypeId(SLASH_TYPE);
		addWeaponType(new ScytheType());
	}
}
