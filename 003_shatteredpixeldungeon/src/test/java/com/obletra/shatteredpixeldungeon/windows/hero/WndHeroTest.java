package com.obletra.shatteredpixeldungeon.windows.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.obletra.shatteredpixeldungeon.windows.WndHero;

import org.junit.Test;

import java.util.List;

public class WndHeroTest {

	@Test
	public void theHeroWindowOpensOnEveryTabAndShowsTheHerosOwnFigures() {
		GameTestSupport.newRun(HeroClass.WARRIOR);
		GameTestSupport.onGameThread(() -> {
			for (int tab = WndHero.TAB_STATS; tab <= WndHero.TAB_BUFFS; tab++) {
				WndHero.lastIdx = tab;
				WndHero wnd = new WndHero();
				GameScene.show(wnd);
				wnd.hide();
			}
			WndHero.lastIdx = WndHero.TAB_STATS;

			Hero h = Dungeon.hero;
			h.HTBoost += 5;
			h.updateHT(true);
			List<HeroStatSummary.StatEntry> stats = HeroStatSummary.collect(h);
			assertFalse(stats.isEmpty());
			assertEquals(Integer.toString(h.HT), entry(stats, "stat_hp").totalText);
			assertEquals(Integer.toString(h.STR()), entry(stats, "stat_str").totalText);
			assertEquals(Integer.toString(h.defenseSkill(null)), entry(stats, "stat_evasion").totalText);
			return null;
		});
	}

	private static HeroStatSummary.StatEntry entry(List<HeroStatSummary.StatEntry> stats, String key) {
		String label = Messages.get(HeroStatSummary.class, key);
		for (HeroStatSummary.StatEntry e : stats) {
			if (e.label.equals(label)) return e;
		}
		assertTrue("no entry " + key, false);
		return null;
	}
}
