package com.obletra.shatteredpixeldungeon.items.relics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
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
			RelicOffer offer = RelicOffer.roll(RelicPool.ATTIC, 2, hero);
			ArrayList<Relic> choices = offer.available(hero);
			assertEquals(2, choices.size());
			// the other test of this class obtains the inkwell itself
			Relic chosen = choices.get(0) instanceof Inkwell ? choices.get(1) : choices.get(0);
			Relic other = chosen == choices.get(0) ? choices.get(1) : choices.get(0);
			assertTrue(offer.take(hero, chosen));
			assertTrue(Relic.has(hero, chosen.getClass()));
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
			float before = RelicHooks.wandRechargeMultiplier(hero);
			assertTrue(new Inkwell().obtain(hero, false));
			assertEquals(before * Inkwell.BONUS, RelicHooks.wandRechargeMultiplier(hero), 0.0001f);
		});
	}
}
