package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.Char;

/** Roots whoever treads on it to the spot and wraps them in a bark shield. */
public class Earthroot extends Plant {

	{
		image = 8;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			Buff.affect( ch, Barrier.class ).setShield( ch.HT / 4 + 2 );
			Buff.prolong( ch, Roots.class, 5f );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Earthroot.class;
		}
	}
}
