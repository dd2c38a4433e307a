package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.watabou.noosa.NoosaScript;
import com.watabou.utils.Bundle;

/** Stops time around whoever treads on it: they act for a few turns while nothing else does. */
public class Swiftthistle extends Plant {

	{
		image = 2;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null && ch == Dungeon.hero) {
			TimeBubble bubble = Buff.affect( ch, TimeBubble.class );
			bubble.setLeft( 6f );
			bubble.applyHourglassLook();
		}
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Swiftthistle.class;
		}
	}

	/**
	 * Frozen time: the hero's actions use up the bubble instead of passing time for the rest of
	 * the floor (see processTime). It bursts once its turns are used.
	 */
	public static class TimeBubble extends Buff {

		{
			type = buffType.POSITIVE;
			actPriority = BUFF_PRIO;
		}

		//how grey the screen goes while time stands still
		private static final float DESATURATION = 0.6f;

		private float left;

		public void setLeft( float time ) {
			left = time;
		}

		/** Greys the screen as time stops. */
		public void applyHourglassLook() {
			NoosaScript.desaturation = timeFreezeDesaturation();
		}

		/** Spends the time of one of the hero's actions from the bubble; false once it burst. */
		public boolean processTime( float time ) {
			left -= time;
			if (left <= 0) {
				detach();
				return false;
			}
			return true;
		}

		@Override
		public boolean act() {
			//the bubble only runs out through the hero's own actions
			spend( TICK );
			return true;
		}

		@Override
		public void detach() {
			super.detach();
			NoosaScript.desaturation = timeFreezeDesaturation();
		}

		/** The screen desaturation that the hero's current time freeze calls for. */
		public static float timeFreezeDesaturation() {
			if (Dungeon.hero != null && Dungeon.hero.buff( TimeBubble.class ) != null) {
				return DESATURATION;
			}
			return 0f;
		}

		private static final String LEFT = "left";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( LEFT, left );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			left = bundle.getFloat( LEFT );
		}
	}
}
