/*
 * Picks one or two mobs, gathers the free, passable, non-pit cells around the trap, and puts a new
 * level mob on a distinct random candidate cell. Each mob is set to wandering and shown appearing
 * there.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/** Calls up one or two of the floor's mobs right next to the trap. */
public class SummoningTrap extends Trap {

	{
		color = 3;
		shape = 4;
	}

	@Override
	public void activate() {
		// nMobs becomes 2 on an even coin flip and stays 1 otherwise.
		int nMobs = 1;
		if (Random.Int( 2 ) == 0) {
			nMobs++;
		}

		ArrayList<Integer> candidates = new ArrayList<>();
		// NEIGHBOURS8 leaves out the trap cell, so whoever set the trap off keeps their place.
		for (int i : PathFinder.NEIGHBOURS8) {
			int p = pos + i;
			if (Actor.findChar( p ) == null && Dungeon.level.passable[p] && !Dungeon.level.pit[p]) {
				candidates.add( p );
			}
		}

		// The loop stops early when the candidates run out or createMob returns null. With one
		// free neighbour, only one mob appears even when nMobs is 2.
		for (int i = 0; i < nMobs && !candidates.isEmpty(); i++) {
			Mob mob = Dungeon.level.createMob();
			if (mob == null) break;
			Integer cell = Random.element( candidates );
			// cell is a boxed Integer, so remove deletes by value rather than by index. That keeps
			// a second mob off the same cell.
			candidates.remove( cell );
			mob.state = mob.WANDERING;
			mob.pos = cell;
			GameScene.add( mob );
			ScrollOfTeleportation.appear( mob, cell );
		}
	}
}
