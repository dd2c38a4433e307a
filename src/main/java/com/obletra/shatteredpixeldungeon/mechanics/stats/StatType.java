package com.obletra.shatteredpixeldungeon.mechanics.stats;

/**
 * The stats that StatProviders can contribute to.
 */
public enum StatType {
	ACCURACY,
	EVASION,
	SPEED,
	STRENGTH,
	VIEW_DISTANCE,
	ATTACK_DAMAGE,
	ACTION_TIME_SCALE,
	HEALING_MULTIPLIER
}
