/*
 * Drinking identifies the potion and earns the hero experience. Once known, a potion is worth 50
 * and gives 8 alchemy energy; while unknown, the inherited amounts apply.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class PotionOfExperience extends Potion {

	@Override
	public void apply(Hero hero) {
		identify();
		// One full level's worth of experience.
		hero.earnExp(hero.maxExp(), getClass());
	}

	@Override
	public int value() {
		// While unknown it falls back to LabelledItem's 30 per potion.
		return isKnown() ? 50 * quantity : super.value();
	}

	@Override
	public int energyVal() {
		return isKnown() ? 8 * quantity : super.energyVal();
	}
}
