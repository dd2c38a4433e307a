/*
 * Defines a tier-2 blunt throwing club with 15 base uses and sticky cleared; only its max damage
 * formula is overridden.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class ThrowingClub extends MissileWeapon {
	
	{
		image = ItemSpriteSheet.THROWING_CLUB;
		setDamageTypeId("BLUNT_TYPE");
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 1.1f;
		
		tier = 2;
		baseUses = 15;
		sticky = false;
	}
	
	@Override
	public int max(int lvl){
		return  4*tier +                    //8 base
				tier*lvl;                   //+2 per level
	}
	
}
