/*
 * Berry that restores a berry's hunger and then prolongs FlightBuff on the hero to 10 turns.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FlightBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class CloudGrape extends DungeonBerry {

	{
		image = 53;
	}

	public static final float FLIGHT_DURATION = 10f;

	public CloudGrape() {
		super();
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		com.obletra.shatteredpixeldungeon.actors.buffs.Buff.prolong(
				hero, FlightBuff.class, FLIGHT_DURATION);
	}
}
