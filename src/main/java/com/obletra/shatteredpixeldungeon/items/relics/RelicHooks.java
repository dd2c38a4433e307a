package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;

import java.util.ConcurrentModificationException;

/**
 * Central dispatch for the relic layer. Callers use these at the game seams;
 * each helper walks every relic the acting hero currently owns and asks it for
 * its contribution. Returns are pre-reduced (bonuses summed, multipliers
 * multiplied, keep-booleans OR-ed) so callers stay simple.
 */
public final class RelicHooks {

	private RelicHooks() { }

	private static final Relic[] NONE = new Relic[0];

	// Returns a snapshot of the hero's relics; non-heroes and heroes without
	// relics get an empty array.
	static Relic[] relics(Char ch) {
		// Non-hero characters never get relic effects from any hook.
		if (!(ch instanceof Hero)) return NONE;
		Hero hero = (Hero) ch;
		if (hero.belongings == null) return NONE;
		// Fast path: use the holder's snapshot when it backs the relic list
		if (hero.belongings.relicHolder != null
				&& hero.belongings.relics == hero.belongings.relicHolder.items()) {
			return hero.belongings.relicHolder.snapshot();
		}
		if (hero.belongings.relics == null || hero.belongings.relics.isEmpty()) return NONE;
		// Up to three attempts if the list is modified while copying
		for (int i = 0; i < 3; i++) {
			try {
				// NONE has length 0, so toArray allocates a new array of the right size.
				return hero.belongings.relics.toArray(NONE);
			} catch (ConcurrentModificationException ignored) {
			}
		}
		// After three failed copies this call sees no relics at all.
		return NONE;
	}

	public static void onNewLevel(Hero hero) {
		for (Relic r : relics(hero)) r.onNewLevel(hero);
	}

	public static void onScrollRead(Hero hero, Scroll scroll, boolean wasUnknown) {
		for (Relic r : relics(hero)) r.onScrollRead(hero, scroll, wasUnknown);
	}

	public static boolean shouldKeepScroll(Hero hero, Scroll scroll) {
		boolean keep = false;
		// Once a relic keeps the scroll, later relics' keepScroll is not called, and any side
		// effects there, such as Bookmark's floor record, do not happen.
		for (Relic r : relics(hero)) if (!keep && r.keepScroll(hero, scroll)) keep = true;
		return keep;
	}

	public static float wandRechargeMultiplier(Char ch) {
		float m = 1f;
		// The cast only runs for a Hero, since relics() returns an empty array for anything else.
		// Inkwell alone gives 1.10.
		for (Relic r : relics(ch)) m *= r.wandRechargeMultiplier((Hero) ch);
		return m;
	}

	public static int armorDRMaxBonus(Hero hero, Armor armor, int lvl) {
		int b = 0;
		for (Relic r : relics(hero)) b += r.armorDRMaxBonus(hero, armor, lvl);
		return b;
	}

	public static int alchemyEnergyBonus(Hero hero) {
		int b = 0;
		for (Relic r : relics(hero)) b += r.alchemyEnergyBonus(hero);
		return b;
	}

	public static float gasPotionMultiplier(Hero hero) {
		float m = 1f;
		for (Relic r : relics(hero)) m *= r.gasPotionMultiplier(hero);
		return m;
	}

	public static int backpackBonusSlots(Hero hero) {
		int b = 0;
		for (Relic r : relics(hero)) b += r.backpackBonusSlots(hero);
		return b;
	}

}
