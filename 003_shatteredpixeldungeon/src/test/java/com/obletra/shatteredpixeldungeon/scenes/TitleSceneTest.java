package com.obletra.shatteredpixeldungeon.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.ui.changelist.UpdateTabView;
import com.obletra.shatteredpixeldungeon.ui.changelist.WndChanges;
import com.obletra.shatteredpixeldungeon.windows.WndStylizedFonts;
import com.obletra.shatteredpixeldungeon.windows.WndSupporterTiers;
import com.obletra.shatteredpixeldungeon.windows.WndUITheme;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Scene;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The title as a player uses it: its buttons, clicked with the pointer, open the scenes and
 * windows of job 1, and the back key leads back.
 */
public class TitleSceneTest {

	@Before
	public void onTitle() {
		GameTestSupport.start();
		GameTestSupport.onGameThread(() -> ObleTraDungeon.switchNoFade(TitleScene.class));
		GameTestSupport.waitForScene(TitleScene.class);
		frames(2);
	}

	private static void frames(int n) {
		for (int i = 0; i < n; i++) GameTestSupport.onGameThread(() -> {});
	}

	private static void collect(Group g, List<Gizmo> out, Class<?> c) {
		for (Gizmo m : g.membersSnapshot()) {
			if (m == null || !m.exists) continue;
			if (c.isInstance(m)) out.add(m);
			if (m instanceof Group) collect((Group) m, out, c);
		}
	}

	private static <T> List<T> find(Class<T> c) {
		return GameTestSupport.onGameThread(() -> {
			List<Gizmo> out = new ArrayList<>();
			collect(Game.scene(), out, c);
			List<T> typed = new ArrayList<>();
			for (Gizmo g : out) typed.add(c.cast(g));
			return typed;
		});
	}

	/** Clicks the styled button whose label holds the key (labels show their keys: no bundles). */
	private static void click(String key) {
		StyledButton target = null;
		for (StyledButton b : find(StyledButton.class)) {
			if (b.text().contains(key)) target = b;
		}
		assertNotNull("no button " + key, target);
		final Component c = target;
		GameTestSupport.onGameThread(() -> {
			Point p = c.camera().cameraToScreen(c.centerX(), c.centerY());
			PointerEvent.addPointerEvent(new PointerEvent(p.x, p.y, 0, PointerEvent.Type.DOWN));
			PointerEvent.addPointerEvent(new PointerEvent(p.x, p.y, 0, PointerEvent.Type.UP));
		});
		frames(3);
	}

	private static void back() {
		GameTestSupport.onGameThread(() -> KeyEvent.addKeyEvent(new KeyEvent(Input.Keys.ESCAPE, true)));
		frames(3);
	}

	private static Class<? extends Scene> scene() {
		return GameTestSupport.onGameThread(() -> Game.scene().getClass());
	}

	private static Window topWindow() {
		List<Window> w = find(Window.class);
		return w.isEmpty() ? null : w.get(w.size() - 1);
	}

	@Test
	public void titleButtonsOpenTheirScenesAndBackReturns() {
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
			GameTestSupport.waitForScene(TitleScene.class);
			frames(2);
		}
	}

	@Test
	public void changesShowTheUpdatePanelAndItsNotes() {
		click("changes");
		assertEquals(1, find(UpdateTabView.class).size());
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
		assertEquals(null, topWindow());
	}

	@Test
	public void newGameLeadsThroughHeroSelectToTheGameScreen() {
		click("new_game");
		assertEquals(HeroSelectScene.class, scene());
		click("start");
		GameTestSupport.waitForScene(GameScene.class);
	}
}
