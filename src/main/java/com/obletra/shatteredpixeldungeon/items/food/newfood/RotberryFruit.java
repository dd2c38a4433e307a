/*
 * Berry that restores a berry's hunger and then inflicts Madness on the eater.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Madness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class RotberryFruit extends DungeonBerry {

	{
		image = 48;
	}

	public static final float MADNESS_DURATION = 30f;

	public RotberryFruit() {
		super();
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		// A new Madness starts at 1 for 30 turns. An existing one keeps its level, and its
		// duration is only raised to 30, never shortened or stacked.
		Madness madness = hero.buff(Madness.class);
		if (madness == null) {
			madness = new Madness();
			madness.set(1, MADNESS_DURATION);
			madness.attachTo(hero);
		} else {
			madness.duration = Math.max(madness.duration, MADNESS_DURATION);
		}
	}
}
