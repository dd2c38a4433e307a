/*
 * Bites a non-flying character on the trap, deals damage and cripples them for 6. Because it is
 * not disarmed by activation, it stays armed.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.watabou.utils.Random;

/** Jaws that bite whoever steps in and cripple them; it re-arms itself. */
public class GrippingTrap extends Trap {

	{
		color = 7;
		shape = 2;

		disarmedByActivation = false;
		avoidsHallways = true;
	}

	@Override
	public void activate() {
		Char c = Actor.findChar( pos );
		if (c != null && !c.flying) {
			// The roll runs from 1 to 2 plus half the depth, minus a defence roll, with a floor of
			// zero. At depth 10 a roll of 5 against a defence of 9 gives 0 damage, but Cripple
			// still applies.
			int damage = Math.max( 0, Random.NormalIntRange( 1, 2 + Dungeon.scalingDepth() / 2 ) - c.drRoll() );
			c.damage( damage, this );
			Buff.prolong( c, Cripple.class, 6f );
		}
	}
}
