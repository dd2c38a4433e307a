package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.RelicSpriteSheet;

public class Mortar extends Relic {

	public static final int BONUS = 2;

	{
		image = RelicSpriteSheet.MORTAR;
	}

	/**
	 * Alone this adds 2 alchemy energy; RelicHooks sums it with other relics' bonuses.
	 */
	@Override
	public int alchemyEnergyBonus(Hero hero) {
		return BONUS;
	}
}
