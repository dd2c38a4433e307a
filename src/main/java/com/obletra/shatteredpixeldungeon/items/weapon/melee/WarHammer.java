/*
 * A tier 5 blunt melee weapon with the Blunt type that keeps the base damage formulas unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class WarHammer extends MeleeWeapon {

	{
		image = ItemSpriteSheet.WAR_HAMMER;
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 1f;

		tier = 5;

		setDamageTypeId(BLUNT_TYPE);
		addWeaponType(new Blunt());
	}
}
