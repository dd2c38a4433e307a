/*
 * Timed positive buff with a fading icon. Its only added behaviour is to refresh what is observed
 * once it detaches, so vision updates at once.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Sight through walls; vision updates when it ends.
 */
public class MagicalSight extends FlavourBuff {

	public static final float DURATION = 50f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public void detach() {
		// The refresh runs after the buff is gone from the target. It is skipped when no level is
		// loaded.
		super.detach();
		if (Dungeon.level != null) Dungeon.observe();
	}

	@Override
	public int icon() {
		return BuffIndicator.MAGICAL_SIGHT;
	}
}
