package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

/**
 * A bomb that does no harm but blinds and stuns everyone close to it.
 */
public class FlashBangBomb extends Bomb {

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
				if (ch != null && ch.isAlive()) {
					Buff.prolong(ch, Blindness.class, 5f);
					Buff.prolong(ch, Paralysis.class, 2f);
				}
			}
		}
	}
}
