/*
 * Damage-over-time buff whose damage shrinks as it runs out. Each turn it deals a third of the
 * turns left plus one, then counts down. set keeps the longer of the old and new durations, while
 * extend adds to the time left. totalIncomingDMG applies the same per-turn formula to estimate all
 * damage still to come.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * Poison: damage each turn, a third of the turns left plus one.
 */
public class Poison extends Buff implements Buff.DOTbuff, Hero.Doom {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	protected float left;

	public void set( float duration ) {
		// Reapplying never shortens poison: with 5 left, set(3) keeps 5.
		this.left = Math.max( left, duration );
		if (target != null) target.needsIncomingDOTUpdate = true;
	}

	public void set( int duration ) {
		set( (float)duration );
	}

	public void extend( float duration ) {
		// Adds to the time left: 4 left plus 3 gives 7.
		this.left += duration;
	}

	@Override
	public boolean act() {
		if (target.isAlive()) {
			// With 7 left, 7/3 = 2, plus 1 gives 3 damage this turn.
			target.damage( (int)(left / 3) + 1, this );
			spend( TICK );
			// Decrements and tests in one step; reaching 0 or less ends the poison.
			if ((left -= TICK) <= 0) {
				detach();
			}
		} else {
			detach();
		}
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
		int total = 0;
		// Walks the same countdown that act uses. With 4 left it sums 2+2+1+1 = 6; with 2.5 left
		// it sums 1+1+1 = 3.
		for (float l = left; l > 0; l -= 1) {
			total += (int)(l / 3) + 1;
		}
		return total;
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
		return BuffIndicator.POISON;
	}
}
