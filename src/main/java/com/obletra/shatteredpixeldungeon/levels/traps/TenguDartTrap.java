/*
 * Finds its target the way WornDartTrap does, but poisons instead of dealing damage. It sets
 * Poison to 8 plus two thirds of depth, rounded, so depth 10 gives 8 + round(6.67) = 15.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;

/** A dart trap whose darts carry poison that grows with depth. */
public class TenguDartTrap extends WornDartTrap {

	{
		color = 3;
		shape = 5;
	}

	@Override
	public void activate() {
		Char target = findTarget();
		if (target != null) {
			Buff.affect( target, Poison.class ).set( 8 + Math.round( 2 * Dungeon.scalingDepth() / 3f ) );
		}
	}
}
