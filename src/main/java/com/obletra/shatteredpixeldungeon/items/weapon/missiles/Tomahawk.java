/*
 * A tier 4 chopping thrown weapon with 5 base uses.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Tomahawk extends MissileWeapon {

	{
		image = ItemSpriteSheet.TOMAHAWK;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 0.9f;

		tier = 4;
		baseUses = 5;
		setDamageTypeId(CHOP_TYPE);
	}
}
