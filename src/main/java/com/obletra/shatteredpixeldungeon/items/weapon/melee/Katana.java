/*
 * Tier-4 slashing SwordType weapon that trades damage for some blocking. Its max is 20 at level 0
 * plus 5 per level. defenseFactor is 3 plus the buffed level, so 5 at +2.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Katana extends MeleeWeapon {

	{
		image = ItemSpriteSheet.KATANA;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.1f;

		tier = 4;

		setDamageTypeId(SLASH_TYPE);
		addWeaponType(new SwordType());
	}

	@Override
	public int max(int lvl) {
		return 4 * (tier + 1) +
				lvl * (tier + 1);
	}

	@Override
	public int defenseFactor(Char owner) {
		return 3 + buffedLvl();
	}
}
