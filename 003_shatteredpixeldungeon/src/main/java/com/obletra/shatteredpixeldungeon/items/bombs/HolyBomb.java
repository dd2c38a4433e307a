package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * A blessed bomb: besides its blast it burns the undead and demons around it.
 */
public class HolyBomb extends Bomb {

	@Override
	public void explode(int cell) {
		super.explode(cell);

		PathFinder.buildDistanceMap(cell, BArray.not(Dungeon.level.solid, null), 2);
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] < Integer.MAX_VALUE) {
				Char ch = Actor.findChar(i);
				if (ch != null && ch.isAlive() && (ch.properties().contains(Char.Property.UNDEAD)
						|| ch.properties().contains(Char.Property.DEMONIC))) {
					ch.damage(Math.round(Random.NormalIntRange(4 + Dungeon.scalingDepth(), 12 + 3 * Dungeon.scalingDepth()) * 0.5f), new HolyDamage());
				}
			}
		}
	}

	/** The holy light of the bomb, as the source of the damage it deals to the undead and demons. */
	public static class HolyDamage {
	}
}
