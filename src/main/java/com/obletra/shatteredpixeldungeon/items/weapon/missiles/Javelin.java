/*
 * A tier 4 piercing thrown weapon with the default base uses.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Javelin extends MissileWeapon {

	{
		image = ItemSpriteSheet.JAVELIN;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 1f;

		tier = 4;
		setDamageTypeId(PIERCE_TYPE);
	}
}
