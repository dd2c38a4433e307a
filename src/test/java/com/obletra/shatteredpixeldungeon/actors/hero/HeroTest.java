/*
 * Checks the warrior hero on a live run, mostly the way a player drives it: by tapping cells and
 * waiting for the turns to play out. The tap tests loop on the game thread, calling handle on the
 * target and then Actor.next when the hero is ready, and sleep between passes until the goal holds
 * or ten seconds pass; game wraps onGameThread and waitFor polls a condition the same way. Saving
 * is checked with bundles, sometimes round-tripped through bytes, and the restored Hero is
 * compared field by field with the live one. Terrain, known cells, talents and buffs that a test
 * changes are put back where later tests would notice them.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.PhysicalEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.items.relics.PatchSatchel;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.traits.PotentStrengthTrait;
import com.obletra.shatteredpixeldungeon.items.traits.RobustTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.items.trinket_u.TrinketTurnTicker;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WornShortsword;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.obletra.shatteredpixeldungeon.ui.GameLog;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.windows.WndAlchemy;
import com.obletra.shatteredpixeldungeon.windows.WndChooseTrait;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

public class HeroTest {

	@BeforeClass
	public static void run() {
		GameTestSupport.newRun(HeroClass.WARRIOR);
	}

	private static <T> T game(Callable<T> code) {
		return GameTestSupport.onGameThread(code);
	}

	//frames pass (the game scene runs the turns) until the condition holds
	private static void waitFor(Callable<Boolean> condition) {
		// A ten-second cap turns a condition that never holds into a failure. The 10 ms sleep
		// leaves the game thread free to run frames between checks.
		long end = System.currentTimeMillis() + 10000;
		while (!game(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			GameTestSupport.sleep(10);
		}
	}

	//a free cell next to the hero
	private static int freeNeighbour() {
		Hero h = Dungeon.hero;
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = h.pos + n;
			if (Dungeon.level.passable[c] && Actor.findChar(c) == null && Dungeon.level.heaps.get(c) == null) return c;
		}
		throw new AssertionError("no free cell");
	}

	@Test
	public void newRunGivesTheClassItsKitInnateTraitAndTalents() {
		game(() -> {
			Hero h = Dungeon.hero;
			assertEquals(HeroClass.WARRIOR, h.heroClass);
			assertTrue(h.belongings.weapon() instanceof WornShortsword);
			assertNotNull(h.belongings.armor());
			assertNotNull(h.belongings.getItem(Food.class));
			assertTrue(Trait.hasTrait(h, PotentStrengthTrait.class));
			// Talent tier index 0 must already hold IRON_STOMACH.
			assertTrue(h.talents.get(0).containsKey(Talent.IRON_STOMACH));
			//regeneration, hunger and the trinket ticks run from the start
			assertNotNull(h.buff(Hunger.class));
			assertNotNull(h.buff(TrinketTurnTicker.class));
			return null;
		});
	}

	@Test
	public void aTappedCellIsWalkedTo() {
		int target = game(() -> {
			Hero h = Dungeon.hero;
			// Builds step distances from the hero over passable cells.
			PathFinder.buildDistanceMap(h.pos, Dungeon.level.passable);
			for (int i = 0; i < Dungeon.level.length(); i++) {
				// The target must be exactly 4 steps away, empty, with no item and no level
				// transition, so the walk neither picks anything up nor leaves the level.
				if (PathFinder.distance[i] == 4 && Actor.findChar(i) == null && Dungeon.level.heaps.get(i) == null
						&& Dungeon.level.getTransition(i) == null) {
					// Marks the target and every cell within 4 steps as visited, so the route to
					// it runs over known cells.
					Dungeon.level.visited[i] = true;
					for (int j = 0; j < Dungeon.level.length(); j++) {
						if (PathFinder.distance[j] <= 4) Dungeon.level.visited[j] = true;
					}
					assertTrue(h.handle(i));
					// The walk only starts moving once the queue is advanced after handle accepts
					// the tap.
					Actor.next();
					return i;
				}
			}
			throw new AssertionError("no cell 4 steps away");
		});
		//an enemy coming into view stops the walk; the player then taps again
		waitFor(() -> {
			Hero h = Dungeon.hero;
			// The tap is repeated only while the hero is ready and short of the target, so an
			// interrupted walk is resumed and a running one is left alone.
			if (h.pos != target && h.ready && h.handle(target)) Actor.next();
			return h.pos == target;
		});
		assertEquals(target, (int) game(() -> Dungeon.hero.pos));
	}

	@Test
	public void shadowWalkTakesTheHeroThroughAWall() {
		//the same first floor every time: floor, a wall one cell thick, floor again
		MobsTestSupport.jumpTo(1);
		int[] cells = game(() -> {
			Level l = Dungeon.level;
			int w = l.width();
			for (int a = 0; a < l.length(); a++) {
				for (int d : new int[]{1, w}) {
					// For each cell a, tries east (d = 1) and south (d = w): wall is the next cell
					// and b the one after it. side is the perpendicular step, used to require that
					// the wall's two flanking cells are blocked too, so no diagonal step can get
					// around it.
					int wall = a + d, b = a + 2 * d, side = d == 1 ? w : 1;
					// Skips candidates where b is past the end, where b lands on another row when
					// stepping east, or where the wall is not inside the map.
					if (b >= l.length() || (d == 1 && b / w != a / w) || !l.insideMap(wall)) continue;
					if (l.passable[a] && l.passable[b] && !l.passable[wall] && !l.passable[wall - side] && !l.passable[wall + side]
							&& Actor.findChar(a) == null && Actor.findChar(b) == null && l.heaps.get(b) == null) {
						return new int[]{a, wall, b};
					}
				}
			}
			throw new AssertionError("no thin wall");
		});
		//only these three cells are known, so no way round the wall is
		boolean[][] known = game(() -> {
			Hero h = Dungeon.hero;
			Level l = Dungeon.level;
			// Copies of the known-cell maps are kept so they can be restored at the end of the
			// test.
			boolean[][] was = { l.visited.clone(), l.mapped.clone() };
			// Puts the hero on a, the start cell in front of the wall.
			ScrollOfTeleportation.appear(h, cells[0]);
			l.occupyCell(h);
			java.util.Arrays.fill(l.visited, false);
			java.util.Arrays.fill(l.mapped, false);
			for (int c : cells) l.visited[c] = true;
			// ShadowWalk is given for its full DURATION, so it lasts the whole walk.
			Buff.prolong(h, ShadowWalk.class, ShadowWalk.DURATION);
			return was;
		});
		waitFor(() -> {
			Hero h = Dungeon.hero;
			if (h.pos != cells[2] && h.ready && h.handle(cells[2])) Actor.next();
			return h.pos == cells[2];
		});
		game(() -> {
			Buff.detach(Dungeon.hero, ShadowWalk.class);
			// Restores the visited and mapped arrays copied before the test.
			System.arraycopy(known[0], 0, Dungeon.level.visited, 0, known[0].length);
			System.arraycopy(known[1], 0, Dungeon.level.mapped, 0, known[1].length);
			return null;
		});
	}

	@Test
	public void aTappedAlchemyPotIsWalkedToAndOpensItsWindow() {
		int[] pot = game(() -> {
			Hero h = Dungeon.hero;
			PathFinder.buildDistanceMap(h.pos, Dungeon.level.passable);
			for (int i = 0; i < Dungeon.level.length(); i++) {
				// The pot goes exactly 2 steps away, on an empty cell with no item and no
				// transition.
				if (PathFinder.distance[i] == 2 && Actor.findChar(i) == null && Dungeon.level.heaps.get(i) == null
						&& Dungeon.level.getTransition(i) == null) {
					for (int j = 0; j < Dungeon.level.length(); j++) {
						if (PathFinder.distance[j] <= 2) Dungeon.level.visited[j] = true;
					}
					// The old terrain is kept so the cell can be set back after the window has
					// been checked.
					int terrain = Dungeon.level.map[i];
					Level.set(i, Terrain.ALCHEMY);
					return new int[]{i, terrain};
				}
			}
			throw new AssertionError("no cell 2 steps away");
		});
		//an enemy coming into view stops the walk; the player then taps again
		long end = System.currentTimeMillis() + 10000;
		// The loop ends when the topmost window is a WndAlchemy.
		while (!(UiTestSupport.topWindow() instanceof WndAlchemy)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the pot's window never opened");
			game(() -> {
				if (Dungeon.hero.ready && Dungeon.hero.handle(pot[0])) Actor.next();
				return null;
			});
			GameTestSupport.sleep(20);
		}
		// The hero must have stopped next to the pot, not on it.
		assertTrue(game(() -> Dungeon.level.adjacent(Dungeon.hero.pos, pot[0])));
		UiTestSupport.closeWindows();
		game(() -> {
			// Puts the cell's original terrain back.
			Level.set(pot[0], pot[1]);
			return null;
		});
	}

	@Test
	public void aTappedLockedDoorOpensOnlyWithAnIronKeyOfTheDepth() {
		int door = game(() -> {
			int c = freeNeighbour();
			// Turns a free neighbouring cell into a locked door and redraws it on the map.
			Level.set(c, Terrain.LOCKED_DOOR);
			GameScene.updateMap(c);
			return c;
		});
		waitFor(() -> Dungeon.hero.ready);
		// The tap goes through the UI, as a player's would.
		UiTestSupport.tapCell(door);
		waitFor(() -> Dungeon.hero.ready);
		// Without a key the door must still be locked.
		assertEquals(Terrain.LOCKED_DOOR, (int) game(() -> Dungeon.level.map[door]));
		boolean said = false;
		for (RenderedTextBlock t : UiTestSupport.find(RenderedTextBlock.class)) {
			// Only log lines whose parent is the GameLog are searched, and they are matched by the
			// message key.
			if (t.parent instanceof GameLog && t.text().contains("hero.locked_door")) said = true;
		}
		assertTrue("the game says the door is locked", said);

		// An iron key for the current depth goes into the hero's belongings.
		game(() -> new IronKey(Dungeon.depth).collect());
		UiTestSupport.tapCell(door);
		// With the key in hand the same tap must open the door, and the key must then be gone.
		waitFor(() -> Dungeon.level.map[door] == Terrain.DOOR);
		assertNull(game(() -> Dungeon.hero.belongings.getItem(IronKey.class)));
	}

	@Test
	public void aTappedEnemyNextToTheHeroIsAttackedUntilItDies() {
		Mob mob = game(() -> {
			// Takes the first mob on the level and puts it on a free cell next to the hero.
			Mob m = Dungeon.level.mobs.iterator().next();
			int cell = freeNeighbour();
			m.pos = cell;
			if (m.sprite != null) m.sprite.place(cell);
			// At 1 HP, the first hit that lands kills it.
			m.HP = 1;
			Dungeon.observe();
			return m;
		});
		long end = System.currentTimeMillis() + 10000;
		while (game(mob::isAlive)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the enemy survived");
			game(() -> {
				if (Dungeon.hero.ready && Dungeon.hero.handle(mob.pos)) Actor.next();
				return null;
			});
			GameTestSupport.sleep(20);
		}
		assertFalse(game(mob::isAlive));
		// The hero must survive the exchange.
		assertTrue(game(() -> Dungeon.hero.isAlive()));
	}

	@Test
	public void levellingUpRaisesHealthAndOpensATraitPickAndATalentPoint() {
		game(() -> {
			Hero h = Dungeon.hero;
			// Back to level 1 with no experience and fresh talents, so one level-up can be
			// measured from a known start.
			h.lvl = 1;
			h.exp = 0;
			h.talents.clear();
			Talent.initClassTalents(h.heroClass, h.talents);
			h.updateHT(false);
			int picks = h.belongings.pendingTraitPicks;
			int ht = h.HT;
			// maxExp is exactly the experience needed for one level, so the hero must end at level
			// 2.
			h.earnExp(h.maxExp(), HeroTest.class);
			assertEquals(2, h.lvl);
			// HT must grow by exactly hpPerLevel for the class.
			assertEquals(ht + Hero.hpPerLevel(h.heroClass), h.HT);
			assertEquals(picks + 1, h.belongings.pendingTraitPicks);
			// Talent tier index 1 must hold one point after the level-up, and spending it on
			// IRON_STOMACH must leave 0.
			assertEquals(1, h.talentPointsAvailable(1));
			h.upgradeTalent(Talent.IRON_STOMACH);
			assertTrue(h.hasTalent(Talent.IRON_STOMACH));
			assertEquals(0, h.talentPointsAvailable(1));
			return null;
		});
	}

	@Test
	public void saveAndLoadKeepBelongingsRelicsTraitsTrinketsAndTalents() throws Exception {
		Bundle saved = game(() -> {
			Hero h = Dungeon.hero;
			// A relic, a trinket, two pending trait picks, one unlocked trinket slot and a talent
			// point are added, so each has something to survive the save.
			h.belongings.relicHolder.add(new PatchSatchel());
			h.belongings.equippedTrinkets.add(new CrystalNecklace());
			h.belongings.pendingTraitPicks = 2;
			h.belongings.trinketSlotsUnlocked = 1;
			h.upgradeTalent(Talent.IRON_WILL);
			Bundle b = new Bundle();
			h.storeInBundle(b);
			return b;
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bundle is written to bytes and read back, so the stored form itself is checked.
		Bundle.write(saved, out);
		Bundle read = Bundle.read(new ByteArrayInputStream(out.toByteArray()));

		game(() -> {
			Hero h = Dungeon.hero;
			Hero loaded = new Hero();
			loaded.restoreFromBundle(read);
			assertEquals(h.heroClass, loaded.heroClass);
			assertEquals(h.lvl, loaded.lvl);
			assertEquals(h.HT, loaded.HT);
			int items = 0, loadedItems = 0;
			// Items are counted by iterating the belongings on both heroes, and the two counts
			// must match.
			for (Item i : h.belongings) items++;
			for (Item i : loaded.belongings) loadedItems++;
			assertEquals(items, loadedItems);
			assertTrue(loaded.belongings.relics.get(0) instanceof PatchSatchel);
			assertTrue(loaded.belongings.equippedTrinkets.get(0) instanceof CrystalNecklace);
			assertTrue(loaded.hasCrystalNecklace());
			assertEquals(h.belongings.traits.size(), loaded.belongings.traits.size());
			assertEquals(2, loaded.belongings.pendingTraitPicks);
			// One unlocked slot on top of the base cap of 3 gives 4.
			assertEquals(4, loaded.belongings.trinketSlotCap());
			assertEquals(h.pointsInTalent(Talent.IRON_WILL), loaded.pointsInTalent(Talent.IRON_WILL));
			//the loaded relic still takes effect: the satchel widens the backpack
			assertEquals(h.belongings.backpack.capacity(), loaded.belongings.backpack.capacity());
			return null;
		});
	}

	@Test
	public void aPendingTraitPickIsOfferedAndALearnedTraitActsOnceEvenAcrossALoad() {
		game(() -> {
			Hero h = Dungeon.hero;
			h.belongings.pendingTraitPicks = 1;
			// The offer is cleared so the window has to build a new one.
			h.belongings.traitOffer.clear();
			GameScene.show(new WndChooseTrait(h));
			assertFalse(h.belongings.traitOffer.isEmpty());

			int str = h.STR;
			// RobustTrait must raise STR by exactly 1 when it is added.
			assertTrue(Trait.addTrait(h, new RobustTrait()));
			assertEquals(str + 1, h.STR);

			//the grant is saved with the hero: learning the trait again after a load gives nothing
			Bundle b = new Bundle();
			h.storeInBundle(b);
			Hero loaded = new Hero();
			loaded.restoreFromBundle(b);
			// Removing and re-adding the trait on the loaded hero must leave STR at str + 1.
			assertTrue(Trait.removeTrait(loaded, RobustTrait.class));
			assertTrue(Trait.addTrait(loaded, new RobustTrait()));
			assertEquals(str + 1, loaded.STR);
			return null;
		});
	}

	@Test
	public void trinketSlotsUnlockUpToFive() {
		game(() -> {
			Belongings b = Dungeon.hero.belongings;
			// With 0 unlocked the cap is 3. Two unlocks succeed and a third is refused, leaving
			// the cap at 5.
			b.trinketSlotsUnlocked = 0;
			assertEquals(3, b.trinketSlotCap());
			assertTrue(b.unlockTrinketSlot());
			assertTrue(b.unlockTrinketSlot());
			assertFalse(b.unlockTrinketSlot());
			assertEquals(5, b.trinketSlotCap());
			return null;
		});
	}

	@Test
	public void weaponRechargingMultipliesTheDamageByItsPoints() {
		game(() -> {
			Hero h = Dungeon.hero;
			// Puts 2 points of WEAPON_RECHARGING into talent tier index 1 and gives the hero
			// Recharging for 10 turns.
			h.talents.get(1).put(Talent.WEAPON_RECHARGING, 2);
			Buff.prolong(h, Recharging.class, 10f);
			PhysicalEmpower pe = Buff.affect(h, PhysicalEmpower.class);
			// A boost of 1000 for one hit dwarfs the weapon's own roll, so the result can be
			// checked against a fixed floor.
			pe.dmgBoost = 1000;
			pe.left = 1;
			//two points give x1.075
			int dmg = HeroCombatResolver.damageRoll(h);
			h.talents.get(1).remove(Talent.WEAPON_RECHARGING);
			Buff.detach(h, Recharging.class);
			// 1000 × 1.075 = 1075, so a roll at or above that shows the multiplier was applied on
			// top of the boost.
			assertTrue("damage " + dmg, dmg >= 1075);
			return null;
		});
	}

	@Test
	public void aDoomThatKillsAHeroEndsTheRunItself() {
		boolean[] called = new boolean[1];
		game(() -> {
			//a hero of its own, so that the run's hero lives on for the other tests
			Hero h = new Hero();
			// The Doom lambda records that it was called. Damage far above any HP must kill the
			// hero and call it.
			h.damage(10000, (Hero.Doom) () -> called[0] = true);
			assertFalse(h.isAlive());
			return null;
		});
		assertTrue(called[0]);
	}
}
