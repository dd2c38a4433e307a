/*
 * Gives its target a positive, announced timed buff that lists Burning and Fire as immunities, so
 * both are reported through Buff.immunities() while it lasts; it detaches on its first act, and
 * its icon fades over the 50-turn DURATION.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Immune to burning and fire; attacks set enemies alight.
 */
public class FireImbue extends FlavourBuff {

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
		// Both the Burning buff and the Fire blob are listed, so neither the lasting burn nor the
		// flames on a cell are left out.
		immunities.add( Burning.class );
		immunities.add( Fire.class );
	}

	@Override
	public int icon() {
		return BuffIndicator.FIRE_IMBUE;
	}
}
