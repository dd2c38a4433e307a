/*
 * Rolls a level-scaled chance on each hit to apply or lengthen Chill on the defender, capping
 * total Chill so repeated procs cannot stack past a ceiling, and always returns the damage
 * unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.enchantments;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Random;

public class Chilling extends Weapon.Enchantment{

	private static ItemSprite.Glowing TEAL = new ItemSprite.Glowing(0x00FFFF);

	@Override
	public int proc( Weapon weapon, Char attacker, Char defender, int damage ) {
		int level = Math.max( 0, weapon.buffedLvl() );

		// lvl 0 - 25%
		// lvl 1 - 40%
		// lvl 2 - 50%
		float procChance = (level+1f)/(level+4f) * procChanceMultiplier(attacker);
		if (Random.Float() < procChance) {

			float powerMulti = Math.max(1f, procChance); //anything less than 1 reduces effectiveness
			float durationToAdd = 3f*powerMulti;

			Chill existing = defender.buff(Chill.class);
			// Worked case at powerMulti 1: a defender with 4 turns of Chill left gets min(3, 6 -
			// 4) = 2 more; with 6 or more left the result is zero or negative, so no buff is
			// applied, though the splash below still plays.
			if (existing != null){
				//limit the added duration so the total doesn't exceed 6*powerMulti
				durationToAdd = Math.min( durationToAdd, (6f*powerMulti) - existing.cooldown());
			}

			if (durationToAdd > 0) {
				Buff.affect(defender, Chill.class, durationToAdd);
			}

			Splash.at( defender.sprite.center(), 0xFFB2D6FF, 5);
		}
		return damage;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return TEAL;
	}

}
