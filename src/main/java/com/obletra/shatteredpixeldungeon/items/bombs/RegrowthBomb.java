package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.actors.Char;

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

		for (Char ch : charsAround(cell, 2)) {
			if (ch.alignment == Char.Alignment.ALLY) {
				ch.HP = Math.min(ch.HT, ch.HP + Math.round(ch.HT * 0.33f));
			}
		}
	}
}
