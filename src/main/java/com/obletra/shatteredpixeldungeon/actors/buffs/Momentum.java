/*
 * Keeps two counters, momentum stacks and freerun turns. Each turn act uses up one freerun turn if
 * any remain, otherwise one stack, and detaches the buff once both reach zero. While freerunning,
 * speed doubles and an evasion bonus applies. The counters only go down in this class; both are
 * saved and restored.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Momentum from moving; at its peak the target freeruns at double speed.
 */
public class Momentum extends Buff {

	{
		type = buffType.POSITIVE;
	}

	private int momentumStacks = 0;
	private int freerunTurns = 0;

	@Override
	public boolean act() {
		// Freerun time is used before stacks, so stacks hold steady while freerunning. With 3
		// stacks and 2 freerun turns, after two turns there are still 3 stacks and 0 freerun
		// turns; then one stack is lost per turn.
		if (freerunTurns > 0) {
			freerunTurns--;
		} else if (momentumStacks > 0) {
			momentumStacks--;
		}
		// Checked after the decrement, so the turn that empties the last counter also removes the
		// buff.
		if (momentumStacks <= 0 && freerunTurns <= 0) {
			detach();
		}
		spend( TICK );
		return true;
	}

	public boolean freerunning() {
		return freerunTurns > 0;
	}

	public float speedMultiplier() {
		return freerunning() ? 2f : 1f;
	}

	/** Evasion bonus while freerunning, grown by level and by strength over the armour's need. */
	public int evasionBonus( int heroLvl, int excessArmorStr ) {
		// Level 10 with 2 extra strength gives 10/2 + 2 = 7. Integer division drops the half from
		// odd levels.
		return freerunning() ? heroLvl / 2 + excessArmorStr : 0;
	}

	@Override
	public String iconTextDisplay() {
		// Shows freerun turns while freerunning, otherwise the stack count.
		return Integer.toString( freerunning() ? freerunTurns : momentumStacks );
	}

	private static final String STACKS = "stacks";
	private static final String FREERUN = "freerun";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( STACKS, momentumStacks );
		bundle.put( FREERUN, freerunTurns );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		momentumStacks = bundle.getInt( STACKS );
		freerunTurns = bundle.getInt( FREERUN );
	}

	@Override
	public int icon() {
		return BuffIndicator.MOMENTUM;
	}
}
