/*
 * A fast melee mob with fixed stats: 70 health, 12-25 damage, attack skill 30. Its attack delay is
 * half the inherited one, so it attacks about twice as often.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.Random;

/** A quick fighter whose strikes come fast. */
public class Monk extends Mob {

	{
		HP = HT = 70;
		defenseSkill = 30;
		EXP = 11;
		maxLvl = 21;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 12, 25 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 30;
	}

	@Override
	public float attackDelay() {
		return super.attackDelay() * 0.5f;
	}
}
