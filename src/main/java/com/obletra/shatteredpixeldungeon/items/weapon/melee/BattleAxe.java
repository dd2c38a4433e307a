/*
 * Tier-4 chopping Impact melee weapon that overrides no stats, so its damage and accuracy are
 * whatever MeleeWeapon derives for tier 4.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Impact;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class BattleAxe extends MeleeWeapon {

	{
		image = ItemSpriteSheet.BATTLE_AXE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 0.9f;

		tier = 4;

		setDamageTypeId(CHOP_TYPE);
		addWeaponType(new Impact());
	}
}
