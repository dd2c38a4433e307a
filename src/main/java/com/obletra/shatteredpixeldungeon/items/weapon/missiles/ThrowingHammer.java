/*
 * Defines a tier-5 blunt throwing hammer with 15 base uses, a lower-pitched hit sound and sticky
 * cleared; only max damage is overridden.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class ThrowingHammer extends MissileWeapon {
	
	{
		image = ItemSpriteSheet.THROWING_HAMMER;
		setDamageTypeId("BLUNT_TYPE");
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 0.8f;
		
		tier = 5;
		baseUses = 15;
		sticky = false;
	}
	
	@Override
	public int max(int lvl){
		return  4*tier +                    //20 base
				tier*lvl;                   //+5 per level
	}
	
}
