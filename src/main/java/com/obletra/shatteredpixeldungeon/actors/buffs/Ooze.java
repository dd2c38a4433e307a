/*
 * Damage-over-time buff. Each turn it deals an amount that grows with depth and counts down its
 * remaining time. It detaches when time runs out, when the target dies, or when the target stands
 * in water without flying. It flags the target to recompute its incoming-damage estimate as time
 * changes, and names itself as the cause when it kills the hero.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * Caustic ooze: a little damage each turn until it runs out or is washed off in water.
 */
public class Ooze extends Buff implements Buff.DOTbuff, Hero.Doom {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	public static final float DURATION = 20f;

	private float left;

	/**
	 * Replaces the remaining time outright, so reapplying can also shorten it.
	 */
	public void set( float left ) {
		this.left = left;
		if (target != null) target.needsIncomingDOTUpdate = true;
	}

	private int tickDamage() {
		// Deals 1 at scaling depths 0 to 4, 2 at 5 to 9, and so on; depth 12 gives 1 + 12/5 = 3.
		return 1 + Dungeon.scalingDepth() / 5;
	}

	@Override
	public boolean act() {
		if (target.isAlive()) {
			target.damage( tickDamage(), this );
			spend( TICK );
			left -= TICK;
		}
		// Checks water on the target's current cell; a flying target keeps the ooze.
		if (left <= 0 || !target.isAlive()
				|| (Dungeon.level.water[target.pos] && !target.flying)) {
			detach();
		}
		// Set even after detach, so the estimate is refreshed when the ooze ends.
		target.needsIncomingDOTUpdate = true;
		return true;
	}

	@Override
	public void onDeath() {
		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}

	@Override
	public int totalIncomingDMG() {
		// Part turns round up: 2.5 turns at 2 per tick gives 3 × 2 = 6.
		return (int)Math.ceil( left ) * tickDamage();
	}

	@Override
	public float iconFadePercent() {
		// Fades against DURATION, so time set above 20 shows no fade until it drops below 20.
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

	@Override
	public int icon() {
		return BuffIndicator.OOZE;
	}
}
