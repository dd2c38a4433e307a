/*
 * Tier-5 chopping Impact melee weapon that overrides no stats, so its damage comes from
 * MeleeWeapon's handling of tier 5.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Impact;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Greataxe extends MeleeWeapon {

	{
		image = ItemSpriteSheet.GREATAXE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 5;

		setDamageTypeId(CHOP_TYPE);
		addWeaponType(new Impact());
	}
}
