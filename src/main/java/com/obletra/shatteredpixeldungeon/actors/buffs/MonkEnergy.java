package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * The monk's energy, gained in combat and spent on abilities.
 */
public class MonkEnergy extends Buff {

	{
		type = buffType.POSITIVE;
	}

	public float energy;

	@Override
	public boolean act() {
		spend( TICK );
		return true;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)energy );
	}

	/** The monk's abilities and the buffs they leave behind. */
	public static abstract class MonkAbility {

		/** Set while an unarmed ability is in progress. */
		public static class UnarmedAbilityTracker extends FlavourBuff {
		}

		public static class Focus extends MonkAbility {
			/** The next attack against the focused monk is parried. */
			public static class FocusBuff extends FlavourBuff {
				{
					type = buffType.POSITIVE;
				}
			}
		}
	}

	private static final String ENERGY = "energy";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ENERGY, energy );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		energy = bundle.getFloat( ENERGY );
	}

	@Override
	public int icon() {
		return BuffIndicator.MONK_ENERGY;
	}
}
