/*
 * Opens the hero window the way the game does and checks its contents. The first test opens each
 * tab on the game thread, then checks that HeroStatSummary.collect reports the hero's own HP,
 * strength and evasion. The second test opens the window with the H key and taps through it to
 * check which part takes each tap. WndHero.lastIdx is static and picks the tab a new window opens
 * on, so it is set before each window is opened.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.TalentButton;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndHero;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;

import com.watabou.utils.Point;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class WndHeroTest {

	@Test
	public void theHeroWindowOpensOnEveryTabAndShowsTheHerosOwnFigures() {
		GameTestSupport.newRun(HeroClass.WARRIOR);
		GameTestSupport.onGameThread(() -> {
			// Walks the tab indices from TAB_STATS to TAB_BUFFS. Setting lastIdx before the
			// constructor makes each window open on that tab, and each window is hidden right
			// away.
			for (int tab = WndHero.TAB_STATS; tab <= WndHero.TAB_BUFFS; tab++) {
				WndHero.lastIdx = tab;
				WndHero wnd = new WndHero();
				GameScene.show(wnd);
				wnd.hide();
			}
			// Puts the static tab index back so that a later window does not open on the buffs
			// tab.
			WndHero.lastIdx = WndHero.TAB_STATS;

			Hero h = Dungeon.hero;
			// Raises max HP through HTBoost and updateHT. The check below compares against h.HT,
			// so it holds whatever value this gives.
			h.HTBoost += 5;
			h.updateHT(true);
			List<HeroStatSummary.StatEntry> stats = HeroStatSummary.collect(h);
			assertFalse(stats.isEmpty());
			assertEquals(Integer.toString(h.HT), entry(stats, "stat_hp").totalText);
			assertEquals(Integer.toString(h.STR()), entry(stats, "stat_str").totalText);
			// Evasion is compared with defenseSkill(null), the figure computed with no attacker.
			assertEquals(Integer.toString(h.defenseSkill(null)), entry(stats, "stat_evasion").totalText);
			return null;
		});
	}

	@Test
	public void theShownTabTakesTheTapsNotTheHiddenOnesNorTheStatsBelowTheWindow() {
		GameTestSupport.newRun(HeroClass.WARRIOR);
		// a source under the health stat makes the stats reach under the window's bottom edge
		GameTestSupport.onGameThread(() -> {
			Dungeon.hero.HTBoost += 5;
			Dungeon.hero.updateHT(true);
		});
		// With lastIdx at TAB_PASTE, the H key opens the hero window on that tab. The cast throws
		// if the top window is anything else.
		WndHero.lastIdx = WndHero.TAB_PASTE;
		UiTestSupport.key(Input.Keys.H);
		WndHero wnd = (WndHero) UiTestSupport.topWindow();
		List<Button> tabs = new ArrayList<>();
		for (Button b : UiTestSupport.findIn(wnd, Button.class)) {
			// Tabs are the window's direct children whose classes are nested in WndHero. The
			// tabs.get(TAB_...) calls below rely on this list being in tab-index order.
			if (b.parent == wnd && b.getClass().getEnclosingClass() == WndHero.class) tabs.add(b);
		}

		// an empty trinket slot asks for a trinket to wear
		UiTestSupport.tap(UiTestSupport.findIn(wnd, TrinketSlot.class).get(0));
		assertTrue(UiTestSupport.topWindow() instanceof WndBag);
		// Escape closes the bag so that the hero window is on top again.
		UiTestSupport.key(Input.Keys.ESCAPE);

		UiTestSupport.tap(tabs.get(WndHero.TAB_STATS));
		Button paste = tabs.get(WndHero.TAB_PASTE);
		// A point 2 pixels below the top edge of the paste tab, turned into screen coordinates on
		// the game thread. With the stats tab shown, the stat rows reach under this point.
		Point top = GameTestSupport.onGameThread(() -> wnd.camera.cameraToScreen(paste.centerX(), paste.top() + 2));
		UiTestSupport.tap(top.x, top.y);
		// The hero window must still be on top, so no stat row opened a window. lastIdx must be
		// back at TAB_PASTE, so the tab took the tap.
		assertSame(wnd, UiTestSupport.topWindow());
		assertEquals(WndHero.TAB_PASTE, WndHero.lastIdx);

		UiTestSupport.tap(tabs.get(WndHero.TAB_TALENTS));
		UiTestSupport.tap(UiTestSupport.findIn(wnd, TalentButton.class).get(0));
		assertTrue(UiTestSupport.topWindow() instanceof WndTitledMessage);
		// Closes every window so that none is left open when the test ends.
		UiTestSupport.closeWindows();
	}

	/**
	 * Finds a stat by its translated label, taken from Messages for HeroStatSummary and the key. A
	 * key with no matching entry fails the test with that key in the message. The final return
	 * only satisfies the compiler.
	 */
	private static HeroStatSummary.StatEntry entry(List<HeroStatSummary.StatEntry> stats, String key) {
		String label = Messages.get(HeroStatSummary.class, key);
		for (HeroStatSummary.StatEntry e : stats) {
			if (e.label.equals(label)) return e;
		}
		assertTrue("no entry " + key, false);
		return null;
	}
}
