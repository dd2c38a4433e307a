/*
 * Tests traits in a warrior run set up once for the class. The offer test rolls a seeded offer,
 * instantiates the first entry that is not the selection tag, and checks that a trait is gained
 * the first time and that a second one of the same class is refused. The endurance test sets
 * health to 80 of 100 and expects a 20-point hit to cost 18. It then restores the hero's health
 * and maximum health.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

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

public class TraitsTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
	}

	@Test
	public void aTraitChosenFromTheOfferIsGainedOnce() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// a seeded roll, so the offer is the same on every run
			Random.pushGenerator(7);
			ArrayList<String> offer = TraitPool.rollOffer(hero);
			Random.popGenerator();
			assertFalse(offer.isEmpty());
			Trait chosen = null;
			for (String name : offer) {
				// Entries equal to TAG_SELECT are not instantiated; the loop breaks at the first
				// other name.
				if (!TraitPool.TAG_SELECT.equals(name)) { chosen = TraitPool.instantiate(name); break; }
			}
			assertNotNull(chosen);
			assertTrue(Trait.addTrait(hero, chosen));
			assertTrue(Trait.hasTrait(hero, chosen.getClass()));
			// A new instance of a class the hero already has returns false.
			assertFalse(Trait.addTrait(hero, TraitPool.instantiate(chosen.getClass().getName())));
		});
	}

	@Test
	public void silentEnduranceTakesTenPercentOffAHitAtEightyOfAHundredHp() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// Health and maximum health are saved because this hero is shared with the class's
			// other test.
			int hp = hero.HP, ht = hero.HT;
			Trait.addTrait(hero, new SilentEnduranceTrait());
			assertTrue(Trait.hasTrait(hero, SilentEnduranceTrait.class));
			hero.HT = 100;
			hero.HP = 80;
			// At 80 of 100 HP, 10% off a 20-point hit removes 2, so 18 is lost.
			hero.damage(20, new Object());
			int lost = 80 - hero.HP;
			hero.HT = ht;
			hero.HP = hp;
			// The assertion comes after health is restored, so a failure still leaves the hero's
			// stats as they were.
			assertEquals(18, lost);
		});
	}
}
