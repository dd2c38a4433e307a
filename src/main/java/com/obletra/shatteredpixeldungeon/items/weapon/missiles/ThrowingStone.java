/*
 * A tier 1 blunt thrown weapon with 5 base uses and both the bones and sticky flags cleared.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class ThrowingStone extends MissileWeapon {

	{
		image = ItemSpriteSheet.THROWING_STONE;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1.1f;

		tier = 1;
		bones = false;
		sticky = false;
		baseUses = 5;
		setDamageTypeId(BLUNT_TYPE);
	}
}
