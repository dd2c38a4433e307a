/*
 * A tier 1 piercing thrown weapon with 5 base uses and the bones flag cleared.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class ThrowingKnife extends MissileWeapon {

	{
		image = ItemSpriteSheet.THROWING_KNIFE;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.2f;

		tier = 1;
		bones = false;
		baseUses = 5;
		setDamageTypeId(PIERCE_TYPE);
	}
}
