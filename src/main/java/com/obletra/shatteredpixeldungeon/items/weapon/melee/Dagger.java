/*
 * Tier-1 piercing Hidden melee weapon with the reduced max formula 4*(tier+1) + lvl*(tier+1). That
 * gives 8 at level 0, rising by 2 per level.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Hidden;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Dagger extends MeleeWeapon {

	{
		image = ItemSpriteSheet.DAGGER;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 1.1f;

		tier = 1;

		setDamageTypeId(PIERCE_TYPE);
		addWeaponType(new Hidden());
	}

	@Override
	public int max(int lvl) {
		return 4 * (tier + 1) +
				lvl * (tier + 1);
	}
}
