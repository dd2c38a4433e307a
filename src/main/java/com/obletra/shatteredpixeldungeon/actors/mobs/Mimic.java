package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.Random;

/** A chest that is a monster. It waits, neutral, until someone touches it. */
public class Mimic extends Mob {

	{
		HP = HT = 30;
		defenseSkill = 8;
		EXP = 5;
		alignment = Alignment.NEUTRAL;
		state = PASSIVE;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 4, 10 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 12;
	}

	@Override
	public void damage( int dmg, Object src ) {
		// A hidden mimic shows itself when struck.
		if (alignment == Alignment.NEUTRAL) {
			alignment = Alignment.ENEMY;
			state = HUNTING;
		}
		super.damage( dmg, src );
	}
}
