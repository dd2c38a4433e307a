package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/**
 * Contract for systems that need to react to or modify movement.
 *
 * <p>All methods have safe pass-through defaults — listeners only override what they need.
 */
public interface MovementHook extends GameHook {


// ─────────────────────────────────────────────────────────────────────────
// Passive reaction — fired when a movement event has already occurred
// ─────────────────────────────────────────────────────────────────────────

	/**
	 * Called when the hero finishes a step.
	 * Return true if the step has been consumed.
	 */
	default boolean onStep( Hero hero ) { return false; }

	/**
	 * Dispatched to every listener in the hero's snapshot, with no return value to stop the chain.
	 */
	default void onHeroMoved(Hero hero){}


	/**
	 * Called when a character moves (2-arg variant).
	 */
	default void onCharMove(Char ch, int pos) {}

	/**
	 * Called when a character moves. Provides old and new positions.
	 * Default delegates to the 2-arg variant.
	 */
	default void onCharMove(Char ch, int oldPos, int newPos) {
		// Overriding this three-argument form bypasses the two-argument one. A listener should
		// override only one of them, or it must forward itself.
		onCharMove(ch, newPos);
	}


// ─────────────────────────────────────────────────────────────────────────
// Movement modifier queries — fired before any movement decision is applied
// ─────────────────────────────────────────────────────────────────────────

	/**
	 * Modifies the hero's movement speed.
	 * Called for each listener in snapshot.movementHooks — compound-safe.
	 * The final result has a floor of 0.1f.
	 *
	 * @param currentSpeed speed value from the previous listener (or baseSpeed)
	 * @return modified speed
	 */
	default float modifySpeed( Hero hero, float currentSpeed ) { return currentSpeed; }

	/**
	 * Modifies action time scale (>1 = slower, <1 = faster).
	 * Applied after buff and stat provider modifiers.
	 * The final result has a floor of 0.01f.
	 */
	default float modifyActionTimeScale(Char ch, float currentScale ) { return currentScale; }

	/**
	 * Modifies the hero's view distance.
	 * Called for each listener in snapshot.movementHooks — compound-safe.
	 * The final result has a floor of 1.
	 *
	 * @param currentDistance distance from the previous listener (or baseDistance)
	 * @return modified view distance
	 */
	default int modifyViewDistance( Hero hero, int currentDistance ) {
		// Values below 1 returned here pass unchanged to the next hook. Only the stat-provider
		// stage and the final result are floored at 1.
		return currentDistance;
	}

	/**
	 * True moves this hook to a last pass that runs only when includeBonusOnly is set. Otherwise
	 * the hook is ignored entirely.
	 */
	default boolean isBonusViewDistanceOnly() { return false; }


	/**
	 * Modifies the hero's FOV map after ray-casting.
	 * Receives the raw field-of-view arrays and base distances.
	 *
	 * @param hero Hero instance
	 * @param fieldOfView the visibility boolean array (true = visible)
	 * @param blocking the blocking boolean array (true = solid tile)
	 * @param baseViewDist base hero sight distance
	 * @param senseRadius active sense distance
	 * @param moveDx last X direction the hero moved
	 * @param moveDy last Y direction the hero moved
	 */
	default void postProcessHeroFOV(Hero hero, boolean[] fieldOfView, boolean[] blocking,
												int baseViewDist, int senseRadius,
												int moveDx, int moveDy) {
		// Default: do nothing
	}

}
