package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Dry after towelling or warmth: slightly better accuracy, and it keeps wetness away.
 */
public class Dry extends CountdownBuff {

	{
		type = buffType.POSITIVE;
	}

	public static final float DURATION = 20f;

	@Override
	protected float duration() {
		return DURATION;
	}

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
	public int icon() {
		return BuffIndicator.DRY;
	}
}
