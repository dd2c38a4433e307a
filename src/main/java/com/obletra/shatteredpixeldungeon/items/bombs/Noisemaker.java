package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;

/**
 * A bomb that makes a din: every creature of the level comes to where it went off.
 */
public class Noisemaker extends Bomb {

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	public void explode(int cell) {
		super.explode(cell);
		for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
			mob.beckon(cell);
		}
	}
}
