/*
 * Tests the title screen by tapping its buttons. Each button is found by the string key its label
 * shows and tapped at its centre on screen, and escape serves as the back key. Before each test,
 * onTitle switches to a new title scene without a fade, waits for it and lets two frames lay it
 * out. The current scene is read on the game thread and compared by class or simple name.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.obletra.shatteredpixeldungeon.scenes.UiTestSupport.*;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.ui.changelist.UpdateTabView;
import com.obletra.shatteredpixeldungeon.ui.changelist.WndChanges;
import com.obletra.shatteredpixeldungeon.windows.WndStylizedFonts;
import com.obletra.shatteredpixeldungeon.windows.WndSupporterTiers;
import com.obletra.shatteredpixeldungeon.windows.WndUITheme;
import com.watabou.noosa.Game;
import com.watabou.noosa.Scene;
import org.junit.Before;
import org.junit.Test;

/**
 * The title as a player uses it: its buttons, clicked with the pointer, open the scenes and
 * windows of the title, and the back key leads back.
 */
public class TitleSceneTest {

	@Before
	public void onTitle() {
		GameTestSupport.start();
		// switchNoFade avoids a transition. The wait and the two frames then make sure the title's
		// buttons exist and are laid out before the first click.
		GameTestSupport.onGameThread(() -> ObleTraDungeon.switchNoFade(TitleScene.class));
		GameTestSupport.waitForScene(TitleScene.class);
		frames(2);
	}

	/** Clicks the styled button whose label holds the key (labels show their keys: no bundles). */
	private static void click(String key) {
		StyledButton target = null;
		for (StyledButton b : find(StyledButton.class)) {
			// A label matches when it contains the key, and the last matching button in drawing
			// order wins.
			if (b.text().contains(key)) target = b;
		}
		assertNotNull("no button " + key, target);
		tap(target);
	}

	private static void back() {
		key(Input.Keys.ESCAPE);
	}

	private static Class<? extends Scene> scene() {
		// The scene is read on the game thread, which owns it.
		return GameTestSupport.onGameThread(() -> Game.scene().getClass());
	}

	@Test
	public void titleButtonsOpenTheirScenesAndBackReturns() {
		// Each pair holds a button key and the simple class name of the scene that button should
		// open. Comparing by name means those scene classes need not be imported here.
		String[][] routes = {
				{"about", "AboutScene"},
				{"hall", "HallOfHeroesScene"},
				{"changes", "ChangesScene"},
				{"badges", "BadgesScene"},
				{"rankings", "RankingsScene"},
				{"journal", "JournalScene"},
		};
		for (String[] r : routes) {
			click(r[0]);
			assertEquals(r[1], scene().getSimpleName());
			back();
			// The title must appear again, and be laid out, before the next button is clicked.
			GameTestSupport.waitForScene(TitleScene.class);
			frames(2);
		}
	}

	@Test
	public void changesShowTheUpdatePanelAndItsNotes() {
		click("changes");
		assertEquals(1, find(UpdateTabView.class).size());
		// The notes button inside the update panel opens the changes window. The two back presses
		// then close that window and leave the changes scene.
		click("notes");
		assertTrue(topWindow() instanceof WndChanges);
		back();
		back();
	}

	@Test
	public void settingsOpenThemeAndFontWindowsAndSwitchTestItems() {
		click("settings");
		click("ui_theme");
		assertTrue(topWindow() instanceof WndUITheme);
		back();

		click("settings");
		click("fonts");
		assertTrue(topWindow() instanceof WndStylizedFonts);
		back();

		// The setting is read first, so the test works whichever state earlier runs left. The
		// label showing the current state is clicked to flip it: test_items_on when it is on,
		// test_items_off when it is off.
		boolean before = GameTestSupport.onGameThread(SPDSettings::testItemsEnabled);
		click("settings");
		click(before ? "test_items_on" : "test_items_off");
		assertEquals(!before, GameTestSupport.onGameThread(SPDSettings::testItemsEnabled));
		back();
	}

	@Test
	public void supportOpensTheChosenTier() {
		click("support");
		click("tier(3)");
		assertTrue(topWindow() instanceof WndSupporterTiers.WndTier3);
		back();
		// One back press closes the tier window, leaving no window open.
		assertEquals(null, topWindow());
	}

	@Test
	public void newGameLeadsThroughHeroSelectToTheGameScreen() {
		click("new_game");
		assertEquals(HeroSelectScene.class, scene());
		// Starting with the preselected hero must lead on to the game screen.
		click("start");
		GameTestSupport.waitForScene(GameScene.class);
	}

	@Test
	public void theDuelistIsRefusedUntilItsBadgeIsHeld() {
		click("new_game");
		click("duelist");
		click("start");
		frames(5);
		// Five frames after start, the scene must still be hero select, so the locked hero did not
		// begin a run.
		assertEquals(HeroSelectScene.class, scene());
		// The warrior is chosen again, which moves the selection off the refused hero.
		click("warrior");
	}
}
