/*
 * Raises the maximum damage reduction of the armor the hero is wearing by that armor's level.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;

public class Spool extends Relic {

	{ image = 8; }

	@Override
	public int armorDRMaxBonus(Hero hero, Armor armor, int lvl) {
		// Any other armor gets no bonus, and a negative level is clamped to 0.
		if (armor == null || armor != hero.belongings.armor) return 0;
		return Math.max(0, lvl);
	}
}
