/*
 * Tier-4 piercing Hidden melee weapon with a lower max damage formula, 4*(tier+1) + lvl*(tier+1).
 * That gives 20 at level 0, plus 5 per level.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Hidden;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class AssassinsBlade extends MeleeWeapon {

	{
		image = ItemSpriteSheet.ASSASSINS_BLADE;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 0.9f;

		tier = 4;

		setDamageTypeId(PIERCE_TYPE);
		addWeaponType(new Hidden());
	}

	@Override
	public int max(int lvl) {
		return 4 * (tier + 1) +
				lvl * (tier + 1);
	}
}
