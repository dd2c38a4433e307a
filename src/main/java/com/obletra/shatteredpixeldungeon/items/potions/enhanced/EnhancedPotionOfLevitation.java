package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Weightlessness;

/** An updraft: everything within 2 cells of where it breaks (or of the drinker) becomes weightless. */
public class EnhancedPotionOfLevitation extends EnhancedPotion {

	public static final int RADIUS = 2;

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		EnhancedPotionVfx.playLevitationUpdraft(cell);
		Weightlessness.applyAreaWave(cell, RADIUS, Weightlessness.DEFAULT_DURATION, Weightlessness.DEFAULT_INTENSITY);
	}
}
