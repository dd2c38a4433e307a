/*
 * Sets up a spider mob with fixed stats: 50 health, piercing hits of 10-20 damage, attack skill
 * 22.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.Random;

/** A cave spider. */
public class Spinner extends Mob {

	{
		HP = HT = 50;
		defenseSkill = 17;
		EXP = 9;
		maxLvl = 17;
		mobDamageType = PIERCE_TYPE;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 10, 20 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 22;
	}
}
