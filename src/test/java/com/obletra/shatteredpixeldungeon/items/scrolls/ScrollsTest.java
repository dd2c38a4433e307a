/*
 * Tests scrolls in a warrior run set up once for the class. The whole class shares one run, so
 * identification done by one test carries into the next. Reading magic mapping must consume the
 * scroll, identify its kind and map the floor up to the exit. Reading an upgrade scroll must
 * consume it only when its item selector receives an item. Identifying a ScrollOfRage must also
 * mark its exotic ScrollOfChallenge as known.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfChallenge;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollsTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
	}


	@Test
	public void readingAScrollUsesItUpIdentifiesItAndTakesEffect() {
		Scroll scroll = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			ScrollOfMagicMapping s = new ScrollOfMagicMapping();
			s.collect();
			// The scroll must still be unknown before it is read, so the later known check shows
			// that reading identified it.
			assertFalse(s.isKnown());
			s.execute(hero, Scroll.AC_READ);
			return s;
		});
		// One turn passes so that the read resolves before the checks.
		ConsumablesTestSupport.passTurns(1);
		GameTestSupport.onGameThread(() -> {
			assertFalse(Dungeon.hero.belongings.contains(scroll));
			// A fresh instance reports known, so identification belongs to the scroll's kind
			// rather than to the object that was read.
			assertTrue(new ScrollOfMagicMapping().isKnown());
			// the whole floor is mapped
			assertTrue(Dungeon.level.mapped[Dungeon.level.exit()]);
		});
	}

	@Test
	public void anItemScrollIsOnlyUsedUpOnceAnItemIsChosen() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Item weapon = hero.belongings.weapon();
			int level = weapon.level();
			ScrollOfUpgrade s = new ScrollOfUpgrade();
			s.collect();

			s.execute(hero, Scroll.AC_READ);
			// A null selection cancels: the scroll stays in the pack and the weapon keeps its
			// level.
			s.itemSelector.onSelect(null);
			assertTrue(hero.belongings.contains(s));
			assertEquals(level, weapon.level());

			s.execute(hero, Scroll.AC_READ);
			// Choosing the weapon consumes the scroll and raises the weapon by exactly one, for
			// example from level 0 to level 1.
			s.itemSelector.onSelect(weapon);
			assertFalse(hero.belongings.contains(s));
			assertEquals(level + 1, weapon.level());
		});
		// One turn passes after both reads, outside the game thread, before the class's next test
		// runs on the same hero.
		ConsumablesTestSupport.passTurns(1);
	}

	@Test
	public void exoticScrollsShareIdentificationWithTheirRegularScroll() {
		GameTestSupport.onGameThread(() -> {
			// This relies on neither scroll having been identified earlier in the shared run.
			assertFalse(new ScrollOfChallenge().isKnown());
			new ScrollOfRage().identify();
			assertTrue(new ScrollOfChallenge().isKnown());
		});
	}
}
