/*
 * A tier 2 slashing thrown weapon with 5 base uses.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Shuriken extends MissileWeapon {

	{
		image = ItemSpriteSheet.SHURIKEN;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.2f;

		tier = 2;
		baseUses = 5;
		setDamageTypeId(SLASH_TYPE);
	}
}
