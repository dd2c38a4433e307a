package com.obletra.shatteredpixeldungeon.mechanics.rules;

/**
 * A rule that may forbid a single step between two cells.
 */
@FunctionalInterface
public interface MovementRule {
	boolean isStepBlocked( int from, int to );
}
