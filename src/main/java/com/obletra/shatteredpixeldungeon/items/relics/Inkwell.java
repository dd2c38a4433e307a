/*
 * Relic giving a 1.10 wand-recharge multiplier, which RelicHooks multiplies with every other owned
 * relic's factor.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class Inkwell extends Relic {

	public static final float BONUS = 1.10f;

	{
		image = 2;
	}

	@Override
	public float wandRechargeMultiplier(Hero hero) {
		return BONUS;
	}
}
