package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Rage that grows with damage taken and raises damage dealt.
 */
public class Berserk extends Buff {

	{
		type = buffType.POSITIVE;
	}

	/** Rage from 0 to 1, built by taking damage and lost over time. */
	private float power = 0;

	@Override
	public boolean act() {
		power = Math.max( 0, power - 0.01f );
		if (power <= 0) {
			detach();
		} else {
			spend( TICK );
		}
		return true;
	}

	/** Damage dealt grows by up to half with rage. */
	public float damageFactor( float dmg ) {
		return dmg * (1f + power / 2f);
	}

	/** Taking damage builds rage in proportion to the share of health lost. */
	public void damage( int damage ) {
		if (target == null || target.HT <= 0) return;
		power = Math.min( 1f, power + damage / (float)target.HT );
	}

	@Override
	public float iconFadePercent() {
		return 1f - power;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( Math.round( power * 100 ) ) + "%";
	}

	private static final String POWER = "power";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( POWER, power );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		power = bundle.getFloat( POWER );
	}

	@Override
	public int icon() {
		return BuffIndicator.BERSERK;
	}
}
