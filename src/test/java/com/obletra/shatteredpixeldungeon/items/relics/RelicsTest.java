/*
 * Tests relics in a warrior run that startRun sets up once for the whole class, so both tests act
 * on the same hero, and what one obtains is still owned in the other. The offer test rolls a
 * seeded two-choice attic offer and takes a relic that stays with the hero. It then checks that
 * the spent offer refuses a second take, and that a later twelve-choice roll leaves the owned
 * relic out. The hooks test compares RelicHooks.wandRechargeMultiplier before and after an inkwell
 * is obtained.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.watabou.utils.Random;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;

public class RelicsTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
	}

	@Test
	public void aRelicTakenFromAnOfferIsOwnedAndTheOfferIsSpent() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// a seeded roll, so the offer is the same on every run
			Random.pushGenerator(7);
			RelicOffer offer = RelicOffer.roll(RelicPool.ATTIC, 2, hero);
			// Popping right after the roll limits the seeded generator to this one offer, so later
			// randomness in the run is not fixed.
			Random.popGenerator();
			ArrayList<Relic> choices = offer.available(hero);
			assertEquals(2, choices.size());
			// a relic that stays with the hero (the other test of this class obtains the inkwell)
			Relic chosen = null;
			for (Relic r : choices) {
				// Keeps the last match in choices order; the inkwell is skipped because the hooks
				// test needs to obtain it itself.
				if (r.keepAfterObtain() && !(r instanceof Inkwell)) chosen = r;
			}
			assertNotNull(chosen);
			// The offer holds exactly two relics, so whichever one was not chosen is the other
			// element.
			Relic other = chosen == choices.get(0) ? choices.get(1) : choices.get(0);
			assertTrue(offer.take(hero, chosen));
			assertTrue(Relic.has(hero, chosen.getClass()));
			// One take spends the offer: a second take returns false and grants nothing.
			assertFalse(offer.take(hero, other));
			assertFalse(Relic.has(hero, other.getClass()));
			// an owned relic is never offered again
			assertFalse(RelicOffer.roll(RelicPool.ATTIC, 12, hero).choices.contains(chosen.getClass().getName()));
		});
	}

	@Test
	public void relicHooksCombineTheBonusesOfOwnedRelics() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// The multiplier is read first so the check holds whatever other owned relics already
			// add; with 1.0 here, the expected value is just Inkwell.BONUS.
			float before = RelicHooks.wandRechargeMultiplier(hero);
			assertTrue(new Inkwell().obtain(hero, false));
			assertEquals(before * Inkwell.BONUS, RelicHooks.wandRechargeMultiplier(hero), 0.0001f);
		});
	}
}
