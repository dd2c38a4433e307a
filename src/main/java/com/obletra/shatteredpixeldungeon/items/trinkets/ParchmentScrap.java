package com.obletra.shatteredpixeldungeon.items.trinkets;

import com.obletra.shatteredpixeldungeon.Dungeon;

/**
 * A scrap of enchanted parchment: generated equipment is enchanted more often while it is
 * carried, at the price of more curses too.
 */
public class ParchmentScrap extends Trinket {

	private static int carriedLevel() {
		ParchmentScrap scrap = Dungeon.hero != null && Dungeon.hero.belongings != null
				? Dungeon.hero.belongings.getItem(ParchmentScrap.class) : null;
		return scrap != null ? scrap.buffedLvl() : -1;
	}

	/** Multiplier on the chance that generated equipment is enchanted: x2 per level + 1. */
	public static float enchantChanceMultiplier() {
		int level = carriedLevel();
		return level < 0 ? 1f : 1f + (level + 1);
	}

	/** Multiplier on the chance that generated equipment is cursed: +50% per level + 1. */
	public static float curseChanceMultiplier() {
		int level = carriedLevel();
		return level < 0 ? 1f : 1f + 0.5f * (level + 1);
	}
}
