/*
 * A positive, announced buff that keeps its own countdown, left, starting at DURATION. Each act
 * seeds 50 units of toxic gas on the target's cell, lowers left by one tick, and then either
 * detaches at zero or waits another tick. Its immunity set names ToxicGas and Poison, and left is
 * saved so the countdown carries over a reload.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Immune to toxic gas and poison; the target gives off toxic gas.
 */
public class ToxicImbue extends FlavourBuff {

	public static final float DURATION = 50f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// The fade uses left rather than the visual cooldown, because act() counts the time down
		// itself.
		return Math.max( 0, (DURATION - left) / DURATION );
	}

	@Override
	public String iconTextDisplay() {
		// The count is cast to int, so the fraction is dropped: 12.5 left shows as 12.
		return Integer.toString( (int)left );
	}

	{
		immunities.add( ToxicGas.class );
		immunities.add( Poison.class );
	}

	private float left = DURATION;

	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// Without this read, a reloaded buff would start again from the full DURATION.
		left = bundle.getFloat( LEFT );
	}

	@Override
	public boolean act() {
		GameScene.add( Blob.seed( target.pos, 50, ToxicGas.class ) );
		left -= TICK;
		// With left at 1, this act seeds gas one last time, makes left 0 and detaches without
		// spending more time.
		if (left <= 0) {
			detach();
		} else {
			spend( TICK );
		}
		return true;
	}

	@Override
	public int icon() {
		return BuffIndicator.TOXIC_IMBUE;
	}
}
