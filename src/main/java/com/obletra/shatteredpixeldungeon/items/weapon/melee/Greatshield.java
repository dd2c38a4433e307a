/*
 * Tier-5 blunt weapon with no weapon type that trades damage for blocking. Its max is round(18.0)
 * = 18 plus 3 per level, and defenseFactor is 6 plus 2 per buffed level.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Greatshield extends MeleeWeapon {

	{
		image = ItemSpriteSheet.GREATSHIELD;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1f;

		tier = 5;

		setDamageTypeId(BLUNT_TYPE);
	}

	@Override
	public int max(int lvl) {
		return Math.round(3f * (tier + 1)) +
				lvl * (tier - 2);
	}

	@Override
	public int defenseFactor(Char owner) {
		return 6 + 2 * buffedLvl();
	}
}
