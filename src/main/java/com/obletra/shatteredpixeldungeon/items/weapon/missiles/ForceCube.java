/*
 * A tier 5 blunt thrown weapon with 5 base uses and the sticky flag cleared.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class ForceCube extends MissileWeapon {

	{
		image = ItemSpriteSheet.FORCE_CUBE;
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 1f;

		tier = 5;
		baseUses = 5;
		sticky = false;
		setDamageTypeId(BLUNT_TYPE);
	}
}
