package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Shadows;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Shady foliage that stays where it was planted.
 */
public class Foliage extends NonSpreadingBlob {

	/** Dense foliage: while the hero stands inside, he is hidden in its shade. */
	@Override
	protected void evolve() {
		super.evolve();

		Hero hero = Dungeon.hero;
		if (hero != null && hero.isAlive() && cur != null && hero.pos < cur.length && cur[hero.pos] > 0) {
			Buff.affect( hero, Shadows.class );
		}
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
