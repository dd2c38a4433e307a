package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Deep magical sleep: the target can't act and heals until it wakes at full health.
 */
public class MagicalSleep extends Buff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public boolean attachTo( Char target ) {
		if (!target.isImmune( Sleep.class ) && super.attachTo( target )) {
			target.paralysed++;
			return true;
		}
		return false;
	}

	/** Sleeps until fully healed, healing a point a turn. */
	@Override
	public boolean act() {
		if (target.HP < target.HT) {
			target.HP = Math.min( target.HT, target.HP + GameHooks.triggerHealing( target, 1 ) );
		}
		if (target.HP >= target.HT) {
			detach();
		}
		spend( TICK );
		return true;
	}

	@Override
	public void detach() {
		if (target != null && target.paralysed > 0) target.paralysed--;
		super.detach();
	}

	@Override
	public int icon() {
		return BuffIndicator.MAGICAL_SLEEP;
	}
}
