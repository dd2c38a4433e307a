package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * A bomb of arcane force: its blast ignores armour and reaches farther.
 */
public class ArcaneBomb extends Bomb {

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	protected int explosionRange() {
		return 2;
	}

	@Override
	public void explode(int cell) {
		super.explode(cell);

		for (Char ch : charsAround(cell, 2)) {
			if (ch.isAlive()) {
				ch.damage(blastDamage(), this);
			}
		}
	}
}
