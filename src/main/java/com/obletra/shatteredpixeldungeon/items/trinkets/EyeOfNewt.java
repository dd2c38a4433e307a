package com.obletra.shatteredpixeldungeon.items.trinkets;

/** Sharpens sight: the hero's view range grows by 10% per level + 1. */
public class EyeOfNewt extends Trinket {

	/** View range multiplier for a carried eye of the given level (-1: none carried). */
	public static float visionRangeMultiplier(int level) {
		if (level < 0) return 1f;
		return 1f + 0.1f * (level + 1);
	}
}
