/*
 * Defines a tier-3 blunt throwing weapon with 5 base uses. It cripples each target it hits for 10
 * turns before the base missile hit handling runs.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Bolas extends MissileWeapon {

	{
		image = ItemSpriteSheet.BOLAS;
		setDamageTypeId("BLUNT_TYPE");
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1f;

		tier = 3;
		baseUses = 5;
	}
	
	@Override
	public int max(int lvl){
		// With tier 3 this gives 9 + 3 per level, because the 2-per-level branch applies only at
		// tier 1.
		return  3*tier +										 //9 base
				(tier == 1 ? 2*lvl : tier*lvl);                  //+3 per level default scaling
	}
	
	@Override
	public int proc(Char attacker, Char defender, int damage) {
		Buff.prolong( defender, Cripple.class, 10f );
		return super.proc( attacker, defender, damage );
	}
	
}
