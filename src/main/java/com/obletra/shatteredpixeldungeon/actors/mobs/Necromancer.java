/*
 * An undead melee mob with fixed stats: 40 health, 2-6 damage per hit, and both attack and defense
 * skill at 14.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.Random;

/** A frail caster of the prison floors. */
public class Necromancer extends Mob {

	{
		HP = HT = 40;
		defenseSkill = 14;
		EXP = 7;
		maxLvl = 14;
		properties.add( Property.UNDEAD );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 2, 6 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 14;
	}
}
