package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;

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

		for (Char ch : charsAround(cell, 2)) {
			Buff.prolong(ch, Blindness.class, 5f);
			Buff.prolong(ch, Paralysis.class, 2f);
		}
	}
}
