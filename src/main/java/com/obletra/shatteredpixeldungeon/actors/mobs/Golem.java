/*
 * A heavy melee mob that rolls extra armour on top of the base roll.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.Random;

/** A slow, heavy construct. */
public class Golem extends Mob {

	{
		HP = HT = 120;
		defenseSkill = 15;
		EXP = 12;
		maxLvl = 22;
		properties.add( Property.INORGANIC );
		properties.add( Property.LARGE );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 25, 30 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 28;
	}

	@Override
	public int drRoll() {
		// Adds 0 to 12 to whatever the base drRoll gives, so a base roll of 3 yields 3 to 15.
		return super.drRoll() + Random.NormalIntRange( 0, 12 );
	}
}
