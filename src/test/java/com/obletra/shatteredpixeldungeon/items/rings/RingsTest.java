/*
 * Tests rings in a warrior run set up once for the class. Each test alternates
 * GameTestSupport.onGameThread blocks with ConsumablesTestSupport.passTurns, so that equipping,
 * removing and timed expiry play out on game turns before the next block reads state. The might
 * test records strength and max health, equips an upgraded ring, and compares both values while it
 * is worn and after it is removed. The crystal test moves Statistics.duration past the crystal's
 * lifespan and expects the ring to leave the hero's belongings.
 */
package com.obletra.shatteredpixeldungeon.items.rings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.crystal.CrystalCraft;
import org.junit.BeforeClass;
import org.junit.Test;

public class RingsTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
	}


	@Test
	public void wearingARingOfMightRaisesStrengthAndMaxHealthUntilRemoved() {
		RingOfMight ring = new RingOfMight();
		// The baseline leaves the game thread as an int array of strength and max health, so the
		// later blocks can compare against it.
		int[] before = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int[] b = {hero.STR(), hero.HT};
			// After this single upgrade, the check below expects exactly two more strength while
			// the ring is worn.
			ring.upgrade();
			ring.collect();
			ring.execute(hero, EquipableItem.AC_EQUIP);
			return b;
		});
		// Equipping resolves on a game turn, so one turn passes before the checks.
		ConsumablesTestSupport.passTurns(1);
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			assertTrue(ring.isEquipped(hero));
			assertEquals(before[0] + 2, hero.STR());
			assertTrue(hero.HT > before[1]);
			ring.execute(hero, EquipableItem.AC_UNEQUIP);
		});
		ConsumablesTestSupport.passTurns(1);
		GameTestSupport.onGameThread(() -> {
			// After removal, both values must return to exactly their earlier numbers, not just
			// drop.
			assertEquals(before[0], Dungeon.hero.STR());
			assertEquals(before[1], Dungeon.hero.HT);
		});
	}

	@Test
	public void aCrystalRingShattersOnceItsLifespanHasRunOut() {
		Ring ring = GameTestSupport.onGameThread(() -> {
			Ring r = CrystalRings.create();
			assertTrue(r.collect());
			CrystalCraft crystal = CrystalCraft.of(r);
			assertNotNull(crystal);
			// A crystal on a newly created ring must start out active.
			assertFalse(crystal.dormant());
			// the run's clock moves past the crystal's lifespan
			Statistics.duration += crystal.lifespan() + 1;
			return r;
		});
		// The ring is expected to be gone within these two turns once the clock has passed the
		// lifespan.
		ConsumablesTestSupport.passTurns(2);
		GameTestSupport.onGameThread(() -> assertFalse(Dungeon.hero.belongings.contains(ring)));
	}
}
