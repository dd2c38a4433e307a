package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.watabou.utils.Random;

/** Shoots a dart at whoever stands on it, or at the nearest one it can see. */
public class WornDartTrap extends Trap {

	{
		color = 7;
		shape = 5;

		canBeHidden = false;
		avoidsHallways = true;
	}

	/** Who the dart flies at: the one on the trap, else the nearest in a straight line. */
	protected Char findTarget() {
		Char target = Actor.findChar( pos );
		if (target != null) return target;
		float closest = Float.MAX_VALUE;
		for (Char ch : Actor.chars()) {
			if (!ch.isAlive()) continue;
			float d = Dungeon.level.trueDistance( pos, ch.pos );
			if (d < closest && new Ballistica( pos, ch.pos, Ballistica.PROJECTILE ).collisionPos == ch.pos) {
				target = ch;
				closest = d;
			}
		}
		return target;
	}

	@Override
	public void activate() {
		Char target = findTarget();
		if (target != null) {
			int dmg = Math.max( 0, Random.NormalIntRange( 1, 4 ) - target.drRoll() );
			target.damage( dmg, this );
			if (target == Dungeon.hero && !target.isAlive()) {
				Dungeon.fail( this );
			}
		}
	}
}
