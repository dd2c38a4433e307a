/*
 * Heals its target a little each turn until a pool of healing runs out. setHeal fills the pool and
 * sets the rate, currentTickHeal works out the next amount, and act applies it through the healing
 * hook, caps it at missing health and drains the pool. The pool and rate are saved and restored,
 * and the icon text shows what is left.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Heals over time.
 */
public class Healing extends Buff {

	{
		type = buffType.POSITIVE;
		actPriority = HERO_PRIO - 1;
	}

	private int healingLeft;
	private float percentHealPerTick;
	private int flatHealPerTick;

	/** Heals a total amount over time, each turn a share of what is left plus a flat amount. */
	public void setHeal( int amount, float percentPerTick, int flatPerTick ) {
		// Taking the larger pool means a weaker reapplication never shortens healing already under
		// way, while the rates are always replaced by the new ones.
		healingLeft = Math.max( healingLeft, amount );
		percentHealPerTick = percentPerTick;
		flatHealPerTick = flatPerTick;
	}

	public int currentTickHeal() {
		// With 40 left, 0.25 per tick and 2 flat, the next tick is (int)(10 + 2) = 12; the min
		// keeps it from exceeding what is left.
		return Math.min( healingLeft, (int)(percentHealPerTick * healingLeft + flatHealPerTick) );
	}

	@Override
	public boolean act() {
		// At least 1 a turn, so the pool always shrinks and the buff ends even when the computed
		// tick rounds to 0.
		int tick = Math.max( 1, currentTickHeal() );
		int heal = GameHooks.triggerHealing( target, tick );
		// Capping at missing health means a target at full HP gains nothing; the Math.max below
		// keeps a negative result from lowering HP.
		int healed = Math.min( heal, target.HT - target.HP );
		target.HP += Math.max( 0, healed );
		if (healed > 0 && target.sprite != null) {
			target.sprite.showStatusWithIcon( CharSprite.POSITIVE, Integer.toString( healed ), FloatingText.HEALING );
		}

		// The pool drops by the tick, not by what was actually healed, so healing wasted at full
		// health still counts against it.
		healingLeft -= tick;
		if (healingLeft <= 0) {
			detach();
		}

		spend( TICK );
		return true;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( healingLeft );
	}

	private static final String LEFT = "left";
	private static final String PERCENT = "percent";
	private static final String FLAT = "flat";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, healingLeft );
		bundle.put( PERCENT, percentHealPerTick );
		bundle.put( FLAT, flatHealPerTick );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		healingLeft = bundle.getInt( LEFT );
		percentHealPerTick = bundle.getFloat( PERCENT );
		flatHealPerTick = bundle.getInt( FLAT );
	}

	@Override
	public int icon() {
		return BuffIndicator.HEALING;
	}
}
