/*
 * Drives the live game screen as a player would and checks the results in game state and in the
 * scene's display tree. Before each test, inAGame keeps the current run when a living hero is on
 * the game scene and starts a fresh warrior run otherwise, so tests that kill the hero or leave
 * for the title cause a new run for the next test. Input goes through UiTestSupport as pointer
 * taps, map-cell taps and key presses, each followed by a few frames. Reads and changes of game
 * state run on the game thread through GameTestSupport.onGameThread. Because the run carries over
 * between tests, tests that add tiles to the level take them out again in finally blocks.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.obletra.shatteredpixeldungeon.scenes.UiTestSupport.*;
import static com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport.waitFor;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bless;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.mobs.Snake;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sai;
import com.obletra.shatteredpixeldungeon.journal.Bestiary;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.journal.Journal;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.CauldronTile;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.windows.WndCauldron;
import com.obletra.shatteredpixeldungeon.windows.WndInfoBuff;
import com.obletra.shatteredpixeldungeon.windows.WndTabbed;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.ForestLevel;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.AnvilTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeFeature;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeType;
import com.obletra.shatteredpixeldungeon.ui.GameLog;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.StatusPane;
import com.obletra.shatteredpixeldungeon.ui.Toolbar;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndHero;
import com.obletra.shatteredpixeldungeon.windows.WndInfoItem;
import com.obletra.shatteredpixeldungeon.windows.WndMessage;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.obletra.shatteredpixeldungeon.windows.WndTree;
import com.obletra.shatteredpixeldungeon.windows.WndUseItem;
import com.watabou.utils.Bundle;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Music;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The game screen of a new run, used with the pointer and keys: moving, the inventory, examining,
 * trees, the log, the floor's music, leaving and continuing, and the end of a run.
 */
public class GameSceneTest {

	@Before
	public void inAGame() {
		GameTestSupport.start();
		// The check runs on the game thread because the scene and the hero belong to it. It is
		// false after a test has died or gone to the title, and then a new warrior run begins.
		// Otherwise the run continues, so items, quickslots and mobs changed by earlier tests are
		// still there.
		if (!GameTestSupport.onGameThread(() -> Game.scene() instanceof GameScene && Dungeon.hero.isAlive())) {
			GameTestSupport.newRun(HeroClass.WARRIOR);
		}
		// Pressing escape up to five times clears windows left over from earlier tests, so that
		// topWindow() in a test sees only windows that the test itself opened.
		closeWindows();
	}

	/** A cell next to the hero that he can step on and where a dropped item stays (not a door). */
	private static int freeNeighbour() {
		// Runs on the game thread so that the level arrays, heaps and characters are not read
		// while a frame changes them.
		return GameTestSupport.onGameThread(() -> {
			int w = Dungeon.level.width();
			// These offsets are the right, left, lower and upper neighbours and the four diagonals
			// of a row-major map. For example, with width 32 and the hero at 100, the cells 101,
			// 99, 132, 68, 133, 131, 69 and 67 are tried in that order, and the first one that
			// qualifies is returned.
			for (int c : new int[]{1, -1, w, -w, w + 1, w - 1, -w + 1, -w - 1}) {
				int cell = Dungeon.hero.pos + c;
				// The cell must be walkable and not solid, and it must hold neither a heap nor a
				// character. Either of those would change what a tap there does, or stop a later
				// drop from forming a separate heap.
				if (Dungeon.level.passable[cell] && !Dungeon.level.solid[cell] && Dungeon.level.heaps.get(cell) == null
						&& com.obletra.shatteredpixeldungeon.actors.Actor.findChar(cell) == null) {
					return cell;
				}
			}
			// Thrown inside the lambda, this fails the test that asked for the cell, because no
			// neighbour in the eight directions passed the checks.
			throw new AssertionError("the hero is walled in");
		});
	}

	@Test
	public void theScreenHoldsStatusPaneToolbarAndLog() {
		// Exactly one of each is expected, so a screen built twice, or one with a part missing,
		// both fail.
		assertEquals(1, find(StatusPane.class).size());
		assertEquals(1, find(Toolbar.class).size());
		assertEquals(1, find(GameLog.class).size());
	}

	@Test
	public void tappingANeighbourCellMovesTheHero() {
		//no mob near enough to step in the way
		GameTestSupport.onGameThread(() -> {
			// The loop goes over a copy of the mob list because the body removes entries from the
			// real list while iterating.
			for (com.obletra.shatteredpixeldungeon.actors.mobs.Mob m : new ArrayList<>(Dungeon.level.mobs)) {
				// Any mob within four cells is taken off the actor schedule and out of the level
				// list, and its sprite is erased. This keeps the mob from taking a turn or
				// blocking the step the test is about to make.
				if (Dungeon.level.distance(m.pos, Dungeon.hero.pos) <= 4) {
					com.obletra.shatteredpixeldungeon.actors.Actor.remove(m);
					Dungeon.level.mobs.remove(m);
					if (m.sprite != null) m.sprite.killAndErase();
				}
			}
		});
		int target = freeNeighbour();
		tapCell(target);
		// The tap is finished once the hero is ready for input again. Checking the position before
		// that could see him halfway through the move.
		waitFor(() -> Dungeon.hero.ready);
		assertEquals(target, (int) GameTestSupport.onGameThread(() -> Dungeon.hero.pos));
	}

	@Test
	public void inventoryButtonOpensTheBagAndTheWornWeaponItsActions() {
		List<IconButton> buttons = new ArrayList<>();
		// Only buttons whose direct parent is the Toolbar are kept. find() returns them in drawing
		// order.
		for (IconButton b : find(IconButton.class)) if (b.parent instanceof Toolbar) buttons.add(b);
		tap(buttons.get(buttons.size() - 1)); // the inventory button sits at the right end
		assertTrue(topWindow() instanceof WndBag);

		WndBag.BagSlot slot = null;
		for (WndBag.BagSlot s : find(WndBag.BagSlot.class)) {
			// Comparing by identity with the worn weapon picks out its slot, even if the backpack
			// holds another item of the same kind.
			if (s.item() != null && s.item() == Dungeon.hero.belongings.weapon) slot = s;
		}
		assertNotNull("the worn weapon is shown", slot);
		tap(slot);
		assertTrue(topWindow() instanceof WndUseItem);
	}

	@Test
	public void anEmptyQuickslotTappedTakesTheItemPickedForIt() {
		// The first quickslot button in drawing order is used. In a fresh warrior run it holds
		// nothing, so tapping it opens the bag to pick an item instead of using one.
		tap(find(QuickSlotButton.class).get(0));
		assertTrue(topWindow() instanceof WndBag);
		WndBag.BagSlot slot = null;
		for (WndBag.BagSlot s : find(WndBag.BagSlot.class)) {
			// The slot == null guard keeps the first bag slot, in drawing order, whose item has a
			// default action. Later matches do not replace it.
			if (s.item() != null && s.item().defaultAction() != null && slot == null) slot = s;
		}
		tap(slot);
		// Choosing the item closes the selection bag, so no window is left on top.
		assertEquals(null, topWindow());
		// The slot's item and the quickslot's item must be the same object, not merely equal.
		assertTrue(slot.item() == GameTestSupport.onGameThread(() -> Dungeon.quickslot.getItem(0)));
	}

	@Test
	public void thePortraitOpensTheHeroWindowWhoseTabsSwitch() {
		// The static last-tab index is reset to 0, so the final assertion can show that the tab
		// tap changed it.
		WndHero.lastIdx = 0;
		StatusPane pane = find(StatusPane.class).get(0);
		com.obletra.shatteredpixeldungeon.ui.Button heroButton = null;
		for (com.obletra.shatteredpixeldungeon.ui.Button b : find(com.obletra.shatteredpixeldungeon.ui.Button.class)) {
			// The first Button in drawing order whose direct parent is the status pane is taken as
			// the hero portrait.
			if (b.parent == pane && heroButton == null) heroButton = b;
		}
		tap(heroButton);
		Window w = topWindow();
		assertTrue(w instanceof WndHero);

		List<com.obletra.shatteredpixeldungeon.ui.Button> tabs = new ArrayList<>();
		for (com.obletra.shatteredpixeldungeon.ui.Button b : find(com.obletra.shatteredpixeldungeon.ui.Button.class)) {
			// Tab buttons are the Buttons placed directly in the hero window whose classes are
			// nested inside WndHero. This separates them from other buttons the window may hold.
			if (b.parent == w && b.getClass().getEnclosingClass() == WndHero.class) tabs.add(b);
		}
		assertEquals(5, tabs.size());
		tap(tabs.get(tabs.size() - 1));
		// With five tabs, tapping the last one must set lastIdx to 4.
		assertEquals(tabs.size() - 1, WndHero.lastIdx);
	}

	@Test
	public void theHeroKeyOpensAndClosesTheHeroWindow() {
		key(Input.Keys.H);
		assertTrue(topWindow() instanceof WndHero);
		// A second press of the same key closes the window, so the key toggles it.
		key(Input.Keys.H);
		assertEquals(null, topWindow());
	}

	@Test
	public void anItemSelectorGetsTheChosenItemOrNullWhenClosed() {
		final List<Item> chosen = new ArrayList<>();
		final WndBag.ItemSelector selector = new WndBag.ItemSelector() {
			@Override
			public boolean itemSelectable(Item item) {
				return true;
			}

			@Override
			public void onSelect(Item item) {
				chosen.add(item);
			}
		};
		// selectItem is called on the game thread. The two frames let the bag window appear before
		// the escape key arrives.
		GameTestSupport.onGameThread(() -> GameScene.selectItem(selector));
		frames(2);
		key(Input.Keys.ESCAPE);
		// Cancelling still calls onSelect exactly once, and passes null instead of an item.
		assertEquals(1, chosen.size());
		assertEquals(null, chosen.get(0));

		GameTestSupport.onGameThread(() -> GameScene.selectItem(selector));
		frames(2);
		WndBag.BagSlot slot = null;
		for (WndBag.BagSlot s : find(WndBag.BagSlot.class)) {
			// The last slot in drawing order that holds a real item is kept. WndBag.Placeholder
			// entries are skipped.
			if (s.item() != null && !(s.item() instanceof WndBag.Placeholder)) slot = s;
		}
		tap(slot);
		// The first recorded choice is the null from the cancelled pick, so the tapped item is
		// entry 1.
		assertEquals(slot.item(), chosen.get(1));
		assertEquals(null, topWindow());
	}

	@Test
	public void examiningACellWithAHeapShowsTheItem() {
		int cell = freeNeighbour();
		GameTestSupport.onGameThread(() -> {
			// A duplicate of the first backpack item is dropped, so the hero's own item stays in
			// the backpack.
			Item it = Dungeon.hero.belongings.backpack.items.get(0).duplicate();
			Heap heap = Dungeon.level.drop(it, cell);
			// A heap sprite shows that the scene displays the dropped item, so examining the cell
			// has something to report.
			assertNotNull(heap.sprite);
			GameScene.selectCell(GameScene.examiner);
			// Setting the examiner as the cell listener and then selecting the cell directly does
			// what a player does when examining that cell.
			GameScene.cellSelector.select(cell);
		});
		frames(2);
		assertTrue(topWindow() instanceof WndInfoItem);
	}

	@Test
	public void enteringAFloorPlaysItsLevelMusic() {
		//depth 1 is a forest floor, whose tracks play in list order
		assertTrue(GameTestSupport.onGameThread(() -> Dungeon.level instanceof ForestLevel));
		// On depth 1, Music must be playing the first entry of the forest track list.
		assertEquals(ForestLevel.FOREST_TRACK_LIST[0], GameTestSupport.onGameThread(Music.INSTANCE::playing));
	}

	@Test
	public void examiningATreeOpensItsWindowWhoseHarvestButtonPicksTheFruit() {
		int cell = freeNeighbour();
		TreeFeature tree = GameTestSupport.onGameThread(() -> {
			TreeFeature t = new TreeFeature(TreeType.CHERRY_TREE, cell, Dungeon.level.width());
			// The cell's current terrain is stored on the tree before the tree is placed there.
			t.originalTerrain = Dungeon.level.map[cell];
			Dungeon.level.customTiles.add(t);
			GameScene.add(t, false);
			GameScene.selectCell(GameScene.examiner);
			GameScene.cellSelector.select(cell);
			return t;
		});
		try {
			frames(2);
			assertTrue(topWindow() instanceof WndTree);
			RedButton harvest = null;
			// Labels show their string keys, so the harvest button is found by its key. If several
			// buttons match, the last one in drawing order is used.
			for (RedButton b : find(RedButton.class)) if (b.text().contains("btn_harvest")) harvest = b;
			tap(harvest);
			assertEquals(null, topWindow());
			// Harvesting empties the tree. In a fresh run the hero held no cherry fruit before, so
			// the quantity of the fruit class in his belongings equals the tree's fruitCount.
			assertFalse(tree.hasFruit);
			Item fruit = GameTestSupport.onGameThread(() -> Dungeon.hero.belongings.getItem(TreeType.CHERRY_TREE.fruitClass));
			assertEquals(TreeType.CHERRY_TREE.fruitCount, fruit.quantity());
		} finally {
			//showing the tree put no second copy in the level: removing it once leaves none
			GameTestSupport.onGameThread(tree::remove);
			// After one removal the tree must no longer be in customTiles. This runs inside
			// finally, so it is checked even when an assertion above failed.
			assertFalse(GameTestSupport.onGameThread(() -> Dungeon.level.customTiles.contains(tree)));
		}
	}

	@Test
	public void examiningAStationShowsItsOwnName() {
		int cell = freeNeighbour();
		AnvilTile anvil = GameTestSupport.onGameThread(() -> {
			AnvilTile a = new AnvilTile(cell, Dungeon.level.width());
			Dungeon.level.customTiles.add(a);
			GameScene.add(a, false);
			// Here the cell is examined through GameScene.examineCell, without a cell selector.
			GameScene.examineCell(cell);
			return a;
		});
		try {
			frames(2);
			// A station is described in a plain message window, and its name appears as the tile's
			// name key.
			assertTrue(topWindow() instanceof WndMessage);
			boolean named = false;
			for (RenderedTextBlock t : find(RenderedTextBlock.class)) {
				if (t.text().contains("anviltile.name")) named = true;
			}
			assertTrue(named);
		} finally {
			// The anvil is taken out of the level's tile list even if an assertion failed, so
			// later tests in the same run do not find it.
			GameTestSupport.onGameThread(() -> Dungeon.level.customTiles.remove(anvil));
		}
	}

	@Test
	public void newLogLinesShowOnTheScreen() {
		// The two frames give the log widget time to add the new line before the scene is
		// searched.
		GameTestSupport.onGameThread(() -> GLog.p("a line for the log"));
		frames(2);
		boolean shown = false;
		for (RenderedTextBlock t : find(RenderedTextBlock.class)) {
			// Only a text block whose direct parent is the GameLog and whose text matches exactly
			// counts. Other text on the screen does not.
			if (t.parent instanceof GameLog && "a line for the log".equals(t.text())) shown = true;
		}
		assertTrue(shown);
	}

	@Test
	public void backSavesAndContinueRestoresTheRun() {
		// Position and depth are read before leaving, so the continued run can be compared with
		// them.
		int pos = GameTestSupport.onGameThread(() -> Dungeon.hero.pos);
		int depth = GameTestSupport.onGameThread(() -> Dungeon.depth);
		// With no window open, escape on the game screen saves the run and goes to the title.
		key(Input.Keys.ESCAPE);
		GameTestSupport.waitForScene(TitleScene.class);
		assertTrue(GameTestSupport.onGameThread(Dungeon::hasSavedGame));

		GameTestSupport.onGameThread(() -> {
			// CONTINUE mode makes the interlevel scene load the saved run instead of starting a
			// new one. The mode must be set before the scene switch.
			InterlevelScene.mode = InterlevelScene.Mode.CONTINUE;
			com.obletra.shatteredpixeldungeon.ObleTraDungeon.switchScene(InterlevelScene.class);
		});
		GameTestSupport.waitForScene(GameScene.class);
		// Two extra frames after the game scene appears let the restored hero settle before his
		// position is read.
		frames(2);
		assertEquals(pos, (int) GameTestSupport.onGameThread(() -> Dungeon.hero.pos));
		assertEquals(depth, (int) GameTestSupport.onGameThread(() -> Dungeon.depth));
	}

	@Test
	public void theHerosDeathEndsTheRunWithAWindowToTheTitle() {
		// The test class is passed as the cause of death.
		GameTestSupport.onGameThread(() -> Dungeon.hero.die(GameSceneTest.class));
		frames(2);
		Window w = topWindow();
		assertTrue(w instanceof WndOptions);
		key(Input.Keys.ESCAPE);
		// The identity check shows that escape neither closes nor replaces the end-of-run window.
		assertTrue("the end window stays", topWindow() == w);
	}

	@Test
	public void aBuffOnTheHeroShowsInThePaneAndItsIconOpensItsInfo() {
		// The first buff row in drawing order is used, and its icon count is taken before the
		// buff, so icons from earlier tests do not matter.
		BuffIndicator row = find(BuffIndicator.class).get(0);
		int before = findIn(row, IconButton.class).size();
		// Buff.affect returns the Bless it attached, so the same object can be detached at the
		// end.
		Bless bless = GameTestSupport.onGameThread(() -> Buff.affect(Dungeon.hero, Bless.class, Bless.DURATION));
		frames(2);
		List<IconButton> icons = findIn(row, IconButton.class);
		assertEquals(before + 1, icons.size());
		// The new buff's icon is taken to be the last one in drawing order in the row.
		tap(icons.get(icons.size() - 1));
		assertTrue(topWindow() instanceof WndInfoBuff);
		closeWindows();
		GameTestSupport.onGameThread(() -> bless.detach());
		frames(2);
		// Detaching the buff must bring the icon count back to what it was before the test.
		assertEquals(before, findIn(row, IconButton.class).size());
	}

	@Test
	public void theJournalRecordsWhatTheHeroPicksUpAndKills() {
		//the catalog forgets what earlier runs in the test folder saw
		GameTestSupport.onGameThread(() -> {
			Journal.loadGlobal();
			// An empty Bundle restores the catalog with nothing recorded. After this, Sai can only
			// show as seen because of the pickup below.
			Catalog.restore(new Bundle());
		});
		int cell = freeNeighbour();
		GameTestSupport.onGameThread(() -> Dungeon.level.drop(new Sai(), cell));
		// Tapping the cell with the dropped Sai makes the hero walk onto it and pick it up.
		tapCell(cell);
		waitFor(() -> Dungeon.hero.ready);
		assertTrue(GameTestSupport.onGameThread(() -> Catalog.isSeen(Sai.class)));

		// The Snake encounter count is read first, so the assertion depends only on this kill.
		int kills = GameTestSupport.onGameThread(() -> Bestiary.encounterCount(Snake.class));
		// The free neighbour is looked up again after the hero has moved onto the Sai's cell.
		int lair = freeNeighbour();
		Snake snake = GameTestSupport.onGameThread(() -> {
			Snake m = new Snake();
			m.pos = lair;
			GameScene.add(m);
			m.HP = 1;
			// One hit point and ten turns of paralysis make the snake die from any hit that lands,
			// without it moving away first.
			Buff.prolong(m, Paralysis.class, 10f);
			return m;
		});
		// Attacks can miss, so the snake is tapped up to 20 times, checking after each turn
		// whether it is still alive.
		for (int i = 0; i < 20 && GameTestSupport.onGameThread(snake::isAlive); i++) {
			tapCell(snake.pos);
			waitFor(() -> Dungeon.hero.ready);
		}
		assertEquals(kills + 1, (int) GameTestSupport.onGameThread(() -> Bestiary.encounterCount(Snake.class)));
	}

	@Test
	public void theMenuButtonSavesAndLeavesAsTheBackKeyDoes() {
		IconButton menu = null;
		// The menu button is the IconButton placed directly in the GameScene at the very top of
		// the screen.
		for (IconButton b : find(IconButton.class)) if (b.parent instanceof GameScene && b.top() == 0) menu = b;
		assertNotNull(menu);
		tap(menu);
		GameTestSupport.waitForScene(TitleScene.class);
		// The menu button must lead to the same place as the back key: the title screen, with a
		// saved game present.
		assertTrue(GameTestSupport.onGameThread(Dungeon::hasSavedGame));
	}

	@Test
	public void theCauldronsBookTabIsItsRecipeBook() {
		int cell = freeNeighbour();
		CauldronTile pot = GameTestSupport.onGameThread(() -> {
			CauldronTile t = new CauldronTile(cell, Dungeon.level.width());
			Dungeon.level.customTiles.add(t);
			GameScene.add(t, false);
			return t;
		});
		try {
			// The hero stands next to the cauldron, so tapping its cell opens the cauldron window.
			tapCell(cell);
			Window w = topWindow();
			assertTrue(w instanceof WndCauldron);
			List<com.obletra.shatteredpixeldungeon.ui.Button> tabs = new ArrayList<>();
			for (com.obletra.shatteredpixeldungeon.ui.Button b : findIn(w, com.obletra.shatteredpixeldungeon.ui.Button.class)) {
				// Tab buttons are recognised by their classes being nested inside WndTabbed.
				if (b.getClass().getEnclosingClass() == WndTabbed.class) tabs.add(b);
			}
			tap(tabs.get(1));
			for (RedButton b : findIn(topWindow(), RedButton.class)) {
				// No button in the window shown after choosing tab 1 may carry the cooking-recipes
				// key. The book itself is shown there, not a button that leads to another window.
				assertFalse(b.text(), b.text().contains("wndcookingrecipes"));
			}
		} finally {
			// Windows are closed before the tile is removed, so no open window refers to a
			// cauldron that is no longer in the level.
			closeWindows();
			GameTestSupport.onGameThread(() -> Dungeon.level.customTiles.remove(pot));
		}
	}
}
