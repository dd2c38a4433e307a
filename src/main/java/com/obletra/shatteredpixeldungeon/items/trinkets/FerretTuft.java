package com.obletra.shatteredpixeldungeon.items.trinkets;

/** Lends a ferret's nimbleness: evasion grows by 12.5% per level + 1. */
public class FerretTuft extends Trinket {

	/** Evasion multiplier for a carried tuft of the given level (-1: none carried). */
	public static float evasionMultiplier(int level) {
		if (level < 0) return 1f;
		return 1f + 0.125f * (level + 1);
	}
}
