package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;

/**
 * Contract for wand-related interactions.
 *
 * <p>Wand call-sites receive a reference to the wand.
 */
public interface WandHook extends GameHook {

	/**
	 * Modifies the hero's zap cast time.
	 */
	default float modifyWandZapTime(Hero hero, Wand wand, float currentTime) {
		// The default returns the time it was given, so a listener that leaves zap time alone
		// should not return a fixed value.
		return currentTime;
	}

	/**
	 * Returns true if the given wand should NOT dispel invisibility
	 * effects when used.
	 */
	default boolean preventInvisDispelOnWandCast(Hero hero, Wand wand) {
		// False keeps the usual behaviour of dispelling invisibility on a cast. A listener opts
		// out only by returning true for the wands it covers.
		return false;
	}

	/**
	 * Modifies the charges consumed per cast.
	 * Default: no override.
	 */
	default int modifyWandChargesPerCast( Hero hero, Wand wand, int currentCharges ) { return currentCharges; }

	/**
	 * Called when a wand is cast.
	 * Default: no-op.
	 */
	default void onWandCast( Hero hero, Wand wand ) { }

	/**
	 * Called with the original shot of a wand cast.
	 * Return true if the listener has handled an echo of the shot.
	 * Default: no-op returning false.
	 */
	default boolean onWandEcho( Hero hero, Wand wand, Ballistica originalShot ) { return false; }

	/**
	 * Called after a wand echo has happened.
	 *
	 * @param echo         the echo ballistica
	 */
	default void onAfterWandEcho(Hero hero, Wand wand,
													 Ballistica echo) { }

	/**
	 * Modifies damage dealt by a wand spell impact. Default: pass-through.
	 *
	 * @param target the struck character
	 * @param damage the current damage value
	 * @return modified damage
	 */
	default int modifySpellDamage( Hero hero, Wand wand, Char target, int damage ) { return damage; }
}
