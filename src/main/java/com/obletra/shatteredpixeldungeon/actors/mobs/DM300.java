/*
 * A boss-flagged melee mob with 300 health and fixed attack numbers.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.Random;

/** The mining machine that guards the caves. */
public class DM300 extends Mob {

	{
		HP = HT = 300;
		defenseSkill = 15;
		// No maxLvl is set, so the Mob default of 30 applies and experience is given up to hero
		// level 30.
		EXP = 30;
		properties.add( Property.BOSS );
		properties.add( Property.INORGANIC );
		properties.add( Property.LARGE );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 15, 25 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 20;
	}
}
