package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * A blessed bomb: besides its blast it burns the undead and demons around it.
 */
public class HolyBomb extends Bomb {

	@Override
	public void explode(int cell) {
		super.explode(cell);

		for (Char ch : charsAround(cell, 2)) {
			if (ch.isAlive() && (ch.properties().contains(Char.Property.UNDEAD)
					|| ch.properties().contains(Char.Property.DEMONIC))) {
				ch.damage(Math.round(blastDamage() * 0.5f), new HolyDamage());
			}
		}
	}

	/** The holy light of the bomb, as the source of the damage it deals to the undead and demons. */
	public static class HolyDamage {
	}
}
