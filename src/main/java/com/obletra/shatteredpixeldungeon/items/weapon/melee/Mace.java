/*
 * Tier-3 blunt melee weapon of the Blunt type that overrides no stats, so its damage comes from
 * MeleeWeapon's tier-3 handling.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Mace extends MeleeWeapon {

	{
		image = ItemSpriteSheet.MACE;
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 1f;

		tier = 3;

		setDamageTypeId(BLUNT_TYPE);
		addWeaponType(new Blunt());
	}
}
