package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.Bundle;

/**
 * Dry after towelling or warmth: slightly better accuracy, and it keeps wetness away.
 */
public class Dry extends Buff {

	{
		type = buffType.POSITIVE;
	}

	public static final float DURATION = 20f;

	private float left = DURATION;

	@Override
	public boolean attachTo( Char target ) {
		// mutually exclusive with Wet
		Wet wet = target.buff( Wet.class );
		if (wet != null) wet.detach();
		return super.attachTo( target );
	}

	/** A dry grip steadies the aim. */
	public float accuracyFactor() {
		return 1.1f;
	}

	@Override
	public boolean act() {
		left -= TICK;
		if (left <= 0) {
			detach();
		} else {
			spend( TICK );
		}
		return true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - left) / DURATION );
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)left );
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
