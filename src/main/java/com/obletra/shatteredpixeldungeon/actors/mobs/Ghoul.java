/*
 * A melee mob that starts asleep and reports slash as its damage type.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.watabou.utils.Random;

/** An undead brute of the deep floors. */
public class Ghoul extends Mob {

	{
		HP = HT = 45;
		defenseSkill = 20;
		EXP = 5;
		maxLvl = 20;
		state = SLEEPING;
		// getDamageType returns this in place of the blunt default.
		mobDamageType = SLASH_TYPE;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 16, 22 );
	}

	@Override
	public int attackSkill( com.obletra.shatteredpixeldungeon.actors.Char target ) {
		return 24;
	}
}
