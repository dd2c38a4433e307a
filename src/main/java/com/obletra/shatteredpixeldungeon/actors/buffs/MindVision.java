/*
 * Timed positive buff with a fading icon that refreshes what is observed when it detaches, so the
 * view updates as soon as the effect ends.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Shows every creature of the level; vision updates when it ends.
 */
public class MindVision extends FlavourBuff {

	public static final float DURATION = 20f;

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
		super.detach();
		// Called after super.detach, so the refresh happens without the buff attached. Skipped
		// when no level exists.
		if (Dungeon.level != null) Dungeon.observe();
	}

	@Override
	public int icon() {
		return BuffIndicator.MIND_VISION;
	}
}
