package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

/**
 * A bomb of life: it heals the hero and allies around it instead of hurting them.
 */
public class RegrowthBomb extends Bomb {

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	public void explode(int cell) {
		super.explode(cell);

		PathFinder.buildDistanceMap(cell, BArray.not(Dungeon.level.solid, null), 2);
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] < Integer.MAX_VALUE) {
				Char ch = Actor.findChar(i);
				if (ch != null && ch.isAlive() && ch.alignment == Char.Alignment.ALLY) {
					ch.HP = Math.min(ch.HT, ch.HP + Math.round(ch.HT * 0.33f));
				}
			}
		}
	}
}
