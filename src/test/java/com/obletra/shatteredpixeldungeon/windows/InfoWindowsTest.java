/*
 * Each test starts the game, sets up state through lambdas run with onGameThread, then drives the
 * UI with frames, find and tap from UiTestSupport. Each test passes only if the window on top is
 * the expected info window type. The first two tests also begin a warrior run before touching the
 * level or the hero.
 */
package com.obletra.shatteredpixeldungeon.windows;

import static org.junit.Assert.assertTrue;
import static com.obletra.shatteredpixeldungeon.scenes.UiTestSupport.*;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.scenes.BadgesScene;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.JournalScene;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Info windows opened where the game offers them: a mob by examining its cell, a buff from its
 * icon in the status pane, a badge from the badges scene, a catalog page from the journal.
 */
public class InfoWindowsTest {

	@Test
	public void examiningAMobShowsItsInfo() {
		GameTestSupport.start();
		GameTestSupport.newRun(HeroClass.WARRIOR);
		int cell = GameTestSupport.onGameThread(() -> {
			int w = Dungeon.level.width();
			// Tries the four neighbours of the hero in turn: right, left, and the cells one row
			// away (±w, with w the level width). The first cell that is passable and holds no
			// character gets the mob.
			for (int c : new int[]{1, -1, w, -w}) {
				int at = Dungeon.hero.pos + c;
				if (Dungeon.level.passable[at] && Actor.findChar(at) == null) {
					Mob mob = Dungeon.level.createMob();
					mob.pos = at;
					GameScene.add(mob);
					// The hero's view and the fog are refreshed after the mob is added and before
					// its cell is examined.
					Dungeon.observe();
					GameScene.updateFog();
					//examined at once, before the mob can take a turn and walk off
					GameScene.examineCell(at);
					return at;
				}
			}
			// Thrown on the game thread when all four neighbours are walls or occupied, so the
			// test fails here instead of at the window check.
			throw new AssertionError("no free cell");
		});
		// Lets two frames pass so that the window opened on the game thread is in place when
		// topWindow is read.
		frames(2);
		assertTrue(topWindow() instanceof WndInfoMob);
	}

	@Test
	public void aBuffIconOpensTheBuffsInfo() {
		GameTestSupport.start();
		GameTestSupport.newRun(HeroClass.WARRIOR);
		GameTestSupport.onGameThread(() -> {
			// Makes the hero Wet so that refreshHero has a buff to give an icon to.
			Buff.affect(Dungeon.hero, Wet.class);
			BuffIndicator.refreshHero();
		});
		frames(3);
		// Keeps the last visible button whose parent is a BuffIndicator; buttons elsewhere on
		// screen are skipped.
		Button icon = null;
		for (Button b : find(Button.class)) {
			if (b.parent instanceof BuffIndicator && b.visible) icon = b;
		}
		assertTrue("no buff icon shown", icon != null);
		tap(icon);
		assertTrue(topWindow() instanceof WndInfoBuff);
	}

	@Test
	public void badgesAndJournalOpenTheirEntries() {
		GameTestSupport.start();
		GameTestSupport.onGameThread(() -> ObleTraDungeon.switchNoFade(BadgesScene.class));
		GameTestSupport.waitForScene(BadgesScene.class);
		frames(2);
		List<Button> badges = new ArrayList<>();
		// Badge buttons are picked by being classes nested in BadgesScene, which leaves out the
		// scene's other buttons; get(0) throws if the scene shows none.
		for (Button b : find(Button.class)) if (b.getClass().getEnclosingClass() == BadgesScene.class) badges.add(b);
		tap(badges.get(0));
		assertTrue(topWindow() instanceof WndBadge);

		GameTestSupport.onGameThread(() -> ObleTraDungeon.switchNoFade(JournalScene.class));
		GameTestSupport.waitForScene(JournalScene.class);
		frames(2);
		// The first StyledButton on the journal scene is tapped as a catalog entry.
		tap(find(StyledButton.class).get(0));
		assertTrue(topWindow() instanceof WndJournalItem);
	}
}
