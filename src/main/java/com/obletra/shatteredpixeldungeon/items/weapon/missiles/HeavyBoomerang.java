/*
 * A tier 4 blunt thrown weapon with the sticky flag cleared and the default base uses.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class HeavyBoomerang extends MissileWeapon {

	{
		image = ItemSpriteSheet.BOOMERANG;
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 1f;

		tier = 4;
		sticky = false;
		setDamageTypeId(BLUNT_TYPE);
	}
}
