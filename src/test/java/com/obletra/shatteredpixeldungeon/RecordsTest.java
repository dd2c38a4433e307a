/*
 * Tests, against a started game with a new warrior run, that text lookup, settings, badges,
 * rankings and the catalog store their data and read it back. Code that touches game state runs
 * through GameTestSupport.onGameThread, which rethrows errors raised there to JUnit. The rankings
 * test also drives the title and rankings scenes to check what the top record shows.
 */
package com.obletra.shatteredpixeldungeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.journal.Journal;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.RankingsScene;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Bundle;
import com.watabou.utils.RectF;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;

/**
 * The bookkeeping the title and the records scenes rest on: text lookup, stored settings,
 * badges, rankings and the journal, each read back from what it saved.
 */
public class RecordsTest {

	/**
	 * Runs once for the class, so every test shares the same game and run; newRun returns once the
	 * game scene is up.
	 */
	@BeforeClass
	public static void run() {
		GameTestSupport.start();
		GameTestSupport.newRun(HeroClass.WARRIOR);
	}

	@Test
	public void aMissingTextShowsItsKeyAndArguments() {
		// A missing text is shown as "Ms:", the key path, and the arguments in parentheses.
		assertEquals("Ms:badges.no_such_key(3, x)", Messages.get(Badges.class, "no_such_key", 3, "x"));
		//an object's key is its class's, found through the superclasses
		assertEquals(Messages.get(Item.class, "name"), "Ms:items.item.name");
	}

	@Test
	public void settingsAreStoredInThePreferences() {
		GameTestSupport.onGameThread(() -> {
			// Saves the current theme, stores the next one and reads it straight from the
			// preferences, then puts the old value back.
			int theme = SPDSettings.uiTheme();
			SPDSettings.uiTheme(theme + 1);
			assertEquals(theme + 1, Gdx.app.getPreferences("settings").getInteger(SPDSettings.KEY_UI_THEME));
			// Not reached if the assertion fails, so the changed theme would stay for later tests.
			SPDSettings.uiTheme(theme);
		});
	}

	@Test
	public void aBadgeEarnedIsSavedToTheGlobalFile() throws Exception {
		GameTestSupport.onGameThread(() -> {
			// 150 gold must unlock the first gold badge and not the second.
			Statistics.goldCollected = 150;
			Badges.validateGoldCollected();
			assertTrue(Badges.isUnlocked(Badges.Badge.GOLD_COLLECTED_1));
			assertFalse(Badges.isUnlocked(Badges.Badge.GOLD_COLLECTED_2));
			// Reads the badge file back to check that unlocking also wrote it.
			try (InputStream in = Gdx.files.local(Badges.BADGES_FILE).read()) {
				assertTrue(Badges.restore(Bundle.read(in)).contains(Badges.Badge.GOLD_COLLECTED_1));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void finishedRunsAreRankedByScoreAndKept() {
		GameTestSupport.onGameThread(() -> {
			// Loads first so the count before submitting is known, since earlier runs may already
			// be ranked.
			Rankings.INSTANCE.load();
			int total = Rankings.INSTANCE.totalNumber;
			// A lost run with 10 gold and a won run with 5000 gold; the won run is expected to
			// rank first.
			Statistics.goldCollected = 10;
			Rankings.INSTANCE.submit(false, RecordsTest.class);
			Statistics.goldCollected = 5000;
			Rankings.INSTANCE.submit(true, RecordsTest.class);

			//a fresh load reads the file back
			Rankings.INSTANCE.records = null;
			Rankings.INSTANCE.load();
			// The two submissions must both be kept.
			assertEquals(total + 2, Rankings.INSTANCE.totalNumber);
			assertTrue(Rankings.INSTANCE.records.get(0).win);
			// Records must be in non-increasing score order.
			for (int i = 1; i < Rankings.INSTANCE.records.size(); i++) {
				assertTrue(Rankings.INSTANCE.records.get(i - 1).score >= Rankings.INSTANCE.records.get(i).score);
			}
		});

		//the title's rankings show the won run on top, under no grave
		GameTestSupport.onGameThread(() -> ObleTraDungeon.switchNoFade(TitleScene.class));
		GameTestSupport.waitForScene(TitleScene.class);
		// Waits two frames so the scene has built its buttons before one is clicked.
		UiTestSupport.frames(2);
		MobsTestSupport.clickButton("rankings");
		GameTestSupport.waitForScene(RankingsScene.class);
		UiTestSupport.frames(2);
		// The first record found is taken as the top of the list.
		RankingsScene.Record top = UiTestSupport.find(RankingsScene.Record.class).get(0);
		RectF shown = UiTestSupport.findIn(top, ItemSprite.class).get(0).frame();
		RectF grave = GameTestSupport.onGameThread(() -> new ItemSprite(ItemSpriteSheet.GRAVE, null).frame());
		// The top record's sprite frame must start at a different corner than the grave sprite's
		// frame.
		assertFalse(shown.left == grave.left && shown.top == grave.top);
	}

	@Test
	public void catalogUsesAreSavedInTheJournal() {
		GameTestSupport.onGameThread(() -> {
			// Earlier tests or runs may already have counted uses, so the count is taken as a
			// baseline.
			int before = Catalog.useCount(Item.class);
			Catalog.countUse(Item.class);
			assertTrue(Catalog.isSeen(Item.class));
			Journal.saveGlobal();

			Bundle b = new Bundle();
			// The bundle captures before + 1; the extra countUse is then undone by restore, so the
			// count must read before + 1 again.
			Catalog.store(b);
			Catalog.countUse(Item.class);
			Catalog.restore(b);
			assertEquals(before + 1, Catalog.useCount(Item.class));
		});
	}
}
