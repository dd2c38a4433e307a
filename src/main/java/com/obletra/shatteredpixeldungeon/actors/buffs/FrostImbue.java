/*
 * Gives its target a positive, announced timed buff that lists Frost and Chill as immunities,
 * reported through Buff.immunities() while it lasts; it detaches on its first act, and its icon
 * fades over the 50-turn DURATION.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Immune to frost and chill; attacks chill enemies.
 */
public class FrostImbue extends FlavourBuff {

	public static final float DURATION = 50f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	{
		// The Frost buff and the elemental Chill buff are separate classes, so each has to be
		// listed.
		immunities.add( Frost.class );
		immunities.add( Chill.class );
	}

	@Override
	public int icon() {
		return BuffIndicator.FROST_IMBUE;
	}
}
