package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * A bomb full of shrapnel: its pieces fly far and hit everything in reach.
 */
public class ShrapnelBomb extends Bomb {

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	public void explode(int cell) {
		super.explode(cell);

		for (Char ch : charsAround(cell, 4)) {
			if (ch.isAlive()) {
				int dmg = blastDamage() - ch.drRoll();
				if (dmg > 0) ch.damage(dmg, this);
			}
		}
	}
}
