package com.obletra.shatteredpixeldungeon.mechanics.rules;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe registry for movement-rule plugins. Movement code consults
 * this via a single static call (with an isEmpty fast-path when no rule is
 * registered). Order is irrelevant (a step is blocked if ANY rule blocks it).
 */
public final class MovementRules {

	/**
	 * Iteration runs over a snapshot, so register or unregister during isStepBlocked never throws.
	 * Each write copies the whole array.
	 */
	private static final CopyOnWriteArrayList<MovementRule> RULES = new CopyOnWriteArrayList<>();

	private MovementRules() {}

	public static void register( MovementRule rule ) {
		// addIfAbsent compares with equals, so a rule registered twice is still checked once. Null
		// is ignored.
		if (rule != null) RULES.addIfAbsent(rule);
	}

	public static void unregister( MovementRule rule ) {
		if (rule != null) RULES.remove(rule);
	}

	public static void clear() {
		RULES.clear();
	}

	/**
	 * @return true if ANY registered rule blocks the step from->to.
	 */
	public static boolean isStepBlocked( int from, int to ) {
		if (RULES.isEmpty()) return false;
		for (MovementRule rule : RULES) {
			// Stops at the first blocking rule, so later rules are not consulted for that step.
			if (rule.isStepBlocked(from, to)) return true;
		}
		return false;
	}

}
