/*
 * Tier-2 chopping Impact melee weapon that overrides no stats, so its damage comes from
 * MeleeWeapon's handling of tier 2.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Impact;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class HandAxe extends MeleeWeapon {

	{
		image = ItemSpriteSheet.HAND_AXE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 2;

		setDamageTypeId(CHOP_TYPE);
		addWeaponType(new Impact());
	}
}
