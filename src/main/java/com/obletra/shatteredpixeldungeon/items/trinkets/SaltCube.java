package com.obletra.shatteredpixeldungeon.items.trinkets;

import com.obletra.shatteredpixeldungeon.Dungeon;

/**
 * A lick of salt keeps the hero going but dries out healing: natural regeneration slows by 25%
 * per level + 1, and stops entirely at the top level.
 */
public class SaltCube extends Trinket {

	/** Regeneration multiplier for the hero's carried cube (1 when none is carried). */
	public static float healthRegenMultiplier() {
		SaltCube cube = Dungeon.hero != null && Dungeon.hero.belongings != null
				? Dungeon.hero.belongings.getItem(SaltCube.class) : null;
		return healthRegenMultiplier(cube != null ? cube.buffedLvl() : -1);
	}

	/** Regeneration multiplier for a carried cube of the given level (-1: none carried). */
	public static float healthRegenMultiplier(int level) {
		if (level < 0) return 1f;
		return Math.max(0f, 1f - 0.25f * (level + 1));
	}
}
