/*
 * A damage-over-time buff that deals a fixed amount each tick until its time runs out. set merges
 * a new application by keeping the larger damage and the larger remaining time, not by adding
 * them, and flags the target so its incoming damage total is worked out again.
 */
package com.obletra.shatteredpixeldungeon.custom.buffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * Steady bleeding: the same damage every turn until it runs out, unlike ordinary bleeding that
 * fades.
 */
public class ConsistBleeding extends Buff implements Buff.DOTbuff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	private int damage;
	private float left;

	public ConsistBleeding set( int damagePerTurn, float duration ) {
		// Example: with 3 damage for 5 turns, set(2, 8) gives 3 damage for 8 turns.
		damage = Math.max( damage, damagePerTurn );
		left = Math.max( left, duration );
		if (target != null) target.needsIncomingDOTUpdate = true;
		return this;
	}

	@Override
	public boolean act() {
		if (target.isAlive() && damage > 0) {
			target.damage( damage, this );
			spend( TICK );
			// Damage lands before the countdown. A duration of 2 deals two hits, and 2.5 deals
			// three.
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
	public int totalIncomingDMG() {
		// Partial turns round up: 2.5 turns left at 4 damage reports 12, which matches the three
		// hits act will deal.
		return (int)Math.ceil( left ) * damage;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)left );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", damage, dispTurns( left ) );
	}

	private static final String DAMAGE = "damage";
	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( DAMAGE, damage );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		damage = bundle.getInt( DAMAGE );
		left = bundle.getFloat( LEFT );
	}
}
