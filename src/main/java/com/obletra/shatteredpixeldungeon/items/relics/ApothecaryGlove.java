/*
 * Relic giving a 1.15 gas-potion multiplier, which RelicHooks multiplies with every other owned
 * relic's factor.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class ApothecaryGlove extends Relic {

	public static final float BONUS = 1.15f;

	{
		image = 11;
	}

	@Override
	public float gasPotionMultiplier(Hero hero) {
		return BONUS;
	}
}
