/*
 * A melee mob with fixed stats, flagged inorganic and large.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.Random;

/** A large mining machine. */
public class DM200 extends Mob {

	{
		HP = HT = 80;
		defenseSkill = 12;
		EXP = 9;
		// Experience stops above hero level 17, while loot continues through level 19.
		maxLvl = 17;
		properties.add( Property.INORGANIC );
		properties.add( Property.LARGE );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 10, 25 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 20;
	}
}
