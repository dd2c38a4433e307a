package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.watabou.utils.Bundle;

/** Heals whoever treads on it, a little each turn for as long as they stay on the spot. */
public class Sungrass extends Plant {

	{
		image = 3;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			Buff.affect( ch, Health.class ).boost( ch.HT );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Sungrass.class;
		}
	}

	/** The healing of a sungrass: it lasts while its target does not move away. */
	public static class Health extends Buff {

		{
			type = buffType.POSITIVE;
		}

		private int pos = -1;
		private float partialHeal;
		private int level;

		@Override
		public boolean act() {
			if (target.pos != pos) {
				detach();
				return true;
			}
			//(40 + HT) / 150 hit points a turn
			partialHeal += (40f + target.HT) / 150f;
			if (partialHeal > 1f) {
				int heal = (int) partialHeal;
				partialHeal -= heal;
				heal = Math.min( heal, Math.min( level, target.HT - target.HP ) );
				target.HP += heal;
				level -= heal;
			}
			if (level <= 0 || target.HP >= target.HT) {
				detach();
			}
			spend( TICK );
			return true;
		}

		public void boost( int amount ) {
			if (target != null) {
				level += amount;
				pos = target.pos;
			}
		}

		private static final String POS = "pos";
		private static final String PARTIAL = "partial_heal";
		private static final String LEVEL = "level";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( POS, pos );
			bundle.put( PARTIAL, partialHeal );
			bundle.put( LEVEL, level );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			pos = bundle.getInt( POS );
			partialHeal = bundle.getFloat( PARTIAL );
			level = bundle.getInt( LEVEL );
		}
	}
}
