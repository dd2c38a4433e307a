/*
 * Drinking identifies the potion, logs a warning message and prolongs Haste for twice
 * PotionOfHaste.DURATION. Shattering identifies it only if the hero sees the cell, then hands the
 * cell and this potion to WhirlwindEffect.apply.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHaste;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Drunk: twice the haste. Thrown: a whirlwind that pulls nearby enemies to the impact cell. */
public class EnhancedPotionOfHaste extends EnhancedPotion {

	@Override
	public void apply(Hero hero) {
		identify();
		GLog.w(Messages.get(this, "energetic"));
		Buff.prolong(hero, Haste.class, PotionOfHaste.DURATION * 2);
	}

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		WhirlwindEffect.apply(cell, this);
	}
}
