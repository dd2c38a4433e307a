/*
 * Checks the test-mode tools in one warrior run that is started with the test items setting on;
 * the setting is turned off again after the class. Most tests call a tool's execute with an action
 * on the game thread, then either answer its cell choice through pickCell or tap the window it
 * shows, finding buttons by class and label with the helpers here. Tests share the run's floor,
 * hero and backpack, so several of them kill or remove the mobs they place, and UI tests close
 * their windows at the end.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.DanmakuTestTool;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.LazyTest;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestGenerator;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test mode as the hub's cards run it: each card calls tool.execute(hero, action).
 */
public class TestModeTest {

	@BeforeClass
	public static void startRunWithTestItems() {
		GameTestSupport.start();
		// The setting is switched on before newRun, so the run starts with the test bag that the
		// first test checks for.
		GameTestSupport.onGameThread(() -> SPDSettings.testItems(true));
		GameTestSupport.newRun(HeroClass.WARRIOR);
		//the floor's own mobs and their corrosion must not end the run while the tools are tried
		GameTestSupport.onGameThread(() -> { Dungeon.hero.HT = Dungeon.hero.HP = 1000000; });
	}

	@AfterClass
	public static void switchTestItemsOff() {
		// The setting is turned off after the class, so it does not stay on past these tests.
		GameTestSupport.onGameThread(() -> SPDSettings.testItems(false));
	}

	// a free cell of plain ground (floor or grass) of the floor
	private static int freeCell() {
		Level level = Dungeon.level;
		java.util.List<Integer> ground = java.util.Arrays.asList(Terrain.EMPTY, Terrain.EMPTY_SP,
				Terrain.EMPTY_DECO, Terrain.GRASS, Terrain.HIGH_GRASS, Terrain.FURROWED_GRASS, Terrain.EMBERS);
		// Cells are scanned from 0 and the first plain-ground cell with no char, trap or heap is
		// returned, so repeated calls give the same cell until something is put on it.
		for (int c = 0; c < level.length(); c++) {
			if (ground.contains(level.map[c]) && Actor.findChar(c) == null
					&& level.traps.get(c) == null && level.heaps.get(c) == null) return c;
		}
		throw new AssertionError("no free ground cell");
	}

	private static void pickCell(int cell) {
		// This calls the current selector's listener directly, as if the player had picked the
		// cell; a tool must have set that listener first.
		GameScene.cellSelector.listener.onSelect(cell);
	}

	// the shown button with the label, e.g. a card of the hub or a choice of a window
	private static <T extends RedButton> T button(Class<T> c, String label) {
		for (T b : UiTestSupport.find(c)) {
			// The label is read on the game thread, and the first shown button with that text
			// wins; if none matches, the test fails.
			if (GameTestSupport.onGameThread(() -> label.equals(b.text()))) return b;
		}
		throw new AssertionError("no button " + label);
	}

	// the slot of the shown bag window holding an item of the class
	private static WndBag.BagSlot slot(Class<?> c) {
		for (WndBag.BagSlot s : UiTestSupport.find(WndBag.BagSlot.class)) {
			// Each shown slot's item is tested with isInstance, so subclasses also match.
			if (c.isInstance(s.item())) return s;
		}
		throw new AssertionError("no slot with a " + c.getSimpleName());
	}

	private static int carried(Class<?> c) {
		int n = 0;
		// This counts stacks of exactly this class at the top level of the backpack, so a stack of
		// 5 counts once, and items inside bags or of subclasses are not counted.
		for (Item i : Dungeon.hero.belongings.backpack.items) if (i.getClass() == c) n++;
		return n;
	}

	@Test
	public void newRunCarriesTheTestBagWithTheHubs() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			assertTrue(TestModeBridge.hasTestBag(hero));
			TestBag bag = hero.belongings.getItem(TestBag.class);
			assertTrue(bag.contains(hero.belongings.getItem(EquipmentOmniGenerator.class)));
			assertTrue(bag.contains(hero.belongings.getItem(SandboxOmniController.class)));
			assertTrue(bag.contains(hero.belongings.getItem(DebugOmniTerminal.class)));
		});
	}

	@Test
	public void hubToolTappedInTheTestBagOfTheBackpackOpensItsHub() {
		//a hub opens only for a hero that is ready to act
		ConsumablesTestSupport.waitFor(() -> Dungeon.hero.ready);
		// The backpack window is shown so that its slots can be tapped like a player would.
		GameTestSupport.onGameThread(() -> GameScene.show(new WndBag(Dungeon.hero.belongings.backpack)));
		UiTestSupport.tap(slot(TestBag.class));
		UiTestSupport.tap(slot(SupplyOmniGenerator.class));
		// The tool tapped inside the opened test bag opens the hub on the supply tab, which the
		// hub records as lastTab.
		assertTrue(UiTestSupport.topWindow() instanceof WndTestHub);
		assertEquals(WndTestHub.TAB_SUPPLY, WndTestHub.lastTab);
		// Windows are closed so later tests start with none shown.
		UiTestSupport.closeWindows();
	}

	@Test
	public void mobAndTrapPlacersPutTheirPickOnTheChosenCell() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int cell = freeCell();
			SandboxOmniController.mobPlacer.execute(hero, MobPlacer.AC_PLACE);
			// The placer waits for a cell, and pickCell answers it.
			pickCell(cell);
			Mob mob = Dungeon.level.findMob(cell);
			assertNotNull(mob);
			// The mob is killed so it does not stay on the floor for later tests.
			mob.die(null);

			int trapCell = freeCell();
			SandboxOmniController.trapPlacer.execute(hero, TrapPlacer.AC_PLACE);
			pickCell(trapCell);
			assertNotNull(Dungeon.level.traps.get(trapCell));
			// Placing a trap also sets that cell's terrain to TRAP.
			assertEquals(Terrain.TRAP, Dungeon.level.map[trapCell]);
		});
	}

	@Test
	public void cleanerEmptiesTheBackpackButKeepsTheTools() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// Food goes in so there is a non-tool item for the cleaner to remove.
			new com.obletra.shatteredpixeldungeon.items.food.Food().collect();
			new BackpackCleaner().execute(hero, BackpackCleaner.AC_CLEAR);
			for (Item i : hero.belongings.backpack.items) {
				assertTrue(i instanceof TestItem || i instanceof TestBag);
			}
			assertTrue(TestModeBridge.hasTestBag(hero));
		});
	}

	@Test
	public void immortalShieldStopsDamageUntilSwitchedOff() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			ImmortalShieldAffecter tool = new ImmortalShieldAffecter();
			// AC_SWITCH toggles: this first call turns the shield on, and the second one below
			// turns it off.
			tool.execute(hero, ImmortalShieldAffecter.AC_SWITCH);
			int hp = hero.HP;
			// A bare Object serves as the damage source.
			hero.damage(3, new Object());
			assertEquals(hp, hero.HP);
			tool.execute(hero, ImmortalShieldAffecter.AC_SWITCH);
			assertNull(hero.buff(ImmortalShieldAffecter.ImmortalShield.class));
		});
	}

	@Test
	public void teleporterTakesTheHeroDownAFloor() {
		int depth = GameTestSupport.onGameThread(() -> Dungeon.depth);
		GameTestSupport.onGameThread(() -> SandboxOmniController.levelTeleporter.execute(Dungeon.hero, LevelTeleporter.AC_DESCEND));
		// Descending changes the scene, so the test waits for the game scene before reading the
		// depth.
		GameTestSupport.waitForScene(GameScene.class);
		GameTestSupport.onGameThread(() -> assertEquals(depth + 1, Dungeon.depth));
	}

	@Test
	public void equipmentHubCardGivesTheWeaponPickedInItsChooser() {
		GameTestSupport.onGameThread(() -> Dungeon.hero.belongings.getItem(EquipmentOmniGenerator.class)
				.execute(Dungeon.hero, OmniHub.AC_OPEN));
		UiTestSupport.tap(button(TestUi.ActionBtn.class, Messages.get(WndTestHub.class, "e_melee")));
		// the chooser starts on the first weapon kind
		Class<?> kind = Generator.Category.WEAPON.classes[0];
		// Carried counts by exact class, so the create button must add a new stack of that kind
		// for the count to reach before + 1.
		int before = GameTestSupport.onGameThread(() -> carried(kind));
		UiTestSupport.tap(button(RedButton.class, Messages.get(TestGenerator.class, "create")));
		assertEquals(before + 1, (int) GameTestSupport.onGameThread(() -> carried(kind)));
		UiTestSupport.closeWindows();
	}

	@Test
	public void lazyKitGivesSomeOfEveryPotionAndScroll() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// The backpack is emptied first, so carried counts start from zero.
			new BackpackCleaner().execute(hero, BackpackCleaner.AC_CLEAR);
			new LazyTest().execute(hero, TestGenerator.AC_GIVE);
			// what the full backpack cannot take is dropped at the hero's feet
			Heap heap = Dungeon.level.heaps.get(hero.pos);
			for (Generator.Category cat : new Generator.Category[]{Generator.Category.POTION, Generator.Category.SCROLL}) {
				for (Class<?> c : cat.classes) {
					int dropped = 0;
					if (heap != null) for (Item i : heap.items) if (i.getClass() == c) dropped += i.quantity();
					// Each kind must count exactly once: carried 1 with none dropped gives 1,
					// carried 0 with some dropped gives 1, and a kind both carried and dropped
					// gives 2 and fails.
					assertEquals(c.getSimpleName(), 1, carried(c) + (dropped > 0 ? 1 : 0));
				}
			}
		});
	}

	@Test
	public void mobPlacerPlacesTheKindPickedFromItsList() {
		GameTestSupport.onGameThread(() -> SandboxOmniController.mobPlacer.execute(Dungeon.hero, MobPlacer.AC_SET));
		// the third kind of the list, tapped where the list shows it
		TestUi.ActionBtn kind = UiTestSupport.find(TestUi.ActionBtn.class).get(2);
		String label = GameTestSupport.onGameThread(() -> kind.text());
		UiTestSupport.tap(kind);
		// Tapping a kind closes the list and leaves no window shown.
		assertNull(UiTestSupport.topWindow());
		GameTestSupport.onGameThread(() -> {
			int cell = freeCell();
			SandboxOmniController.mobPlacer.execute(Dungeon.hero, MobPlacer.AC_PLACE);
			pickCell(cell);
			Mob mob = Dungeon.level.findMob(cell);
			// The label shown in the list must equal the placed mob's simple class name.
			assertEquals(label, mob.getClass().getSimpleName());
			// The mob is taken off the level, out of the actor queue and off the scene without
			// dying.
			Dungeon.level.mobs.remove(mob);
			Actor.remove(mob);
			if (mob.sprite != null) mob.sprite.killAndErase();
		});
	}

	@Test
	public void enemyModifierKillsThePickedMob() {
		Mob mob = GameTestSupport.onGameThread(() -> {
			int cell = freeCell();
			SandboxOmniController.mobPlacer.execute(Dungeon.hero, MobPlacer.AC_PLACE);
			pickCell(cell);
			new EnemyAttributeModifier().execute(Dungeon.hero, EnemyAttributeModifier.AC_ADJUST);
			// The second pickCell answers the modifier's own cell choice, which shows the options
			// window tapped below.
			pickCell(cell);
			return Dungeon.level.findMob(cell);
		});
		UiTestSupport.tap(button(RedButton.class, Messages.get(EnemyAttributeModifier.class, "opt_kill")));
		GameTestSupport.onGameThread(() -> assertFalse(mob.isAlive()));
	}

	@Test
	public void timeReverserGoesBackToTheLastSaveAndTheLoadRefillsTheBag() {
		int gold = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// The terminal is taken out of the test bag before saving, so finding it back in the
			// bag after the load shows that the load refills the bag.
			hero.belongings.getItem(DebugOmniTerminal.class).detachAll(hero.belongings.getItem(TestBag.class));
			Dungeon.saveAll();
			Dungeon.gold += 500;
			new TimeReverser().execute(hero, TimeReverser.AC_REVERSE);
			// The value returned is the gold at save time, before the 500 were added.
			return Dungeon.gold - 500;
		});
		UiTestSupport.frames(2);
		GameTestSupport.waitForScene(GameScene.class);
		GameTestSupport.onGameThread(() -> {
			// After the reverse, gold is back to its saved value.
			assertEquals(gold, Dungeon.gold);
			TestBag bag = Dungeon.hero.belongings.getItem(TestBag.class);
			assertTrue(bag.contains(Dungeon.hero.belongings.getItem(DebugOmniTerminal.class)));
		});
	}

	@Test
	public void theLastCardOfTheHubTappedOpensItsTool() {
		GameTestSupport.onGameThread(() -> GameScene.show(new WndTestHub(WndTestHub.TAB_EQUIP)));
		java.util.List<TestUi.ActionBtn> cards = UiTestSupport.find(TestUi.ActionBtn.class);
		UiTestSupport.tap(cards.get(cards.size() - 1));
		// The last card of the equipment tab opens a window whose class is nested in
		// DanmakuTestTool.
		assertEquals(DanmakuTestTool.class, UiTestSupport.topWindow().getClass().getEnclosingClass());
		UiTestSupport.closeWindows();
	}

	@Test
	public void hubQuickBarHealsAndRevealsTheFloor() {
		GameTestSupport.onGameThread(() -> {
			Dungeon.hero.HP = 1;
			GameScene.show(new WndTestHub(WndTestHub.TAB_DEBUG));
		});
		// the quick bar comes first: up, down, view, heal, immortal, clean
		java.util.List<TestUi.PillBtn> quick = UiTestSupport.find(TestUi.PillBtn.class);
		// Index 3 is heal, which brings HP from 1 up to HT.
		UiTestSupport.tap(quick.get(3));
		GameTestSupport.onGameThread(() -> assertEquals(Dungeon.hero.HT, Dungeon.hero.HP));
		// Index 2 is view, after which every cell of the floor's mapped array is true.
		UiTestSupport.tap(quick.get(2));
		GameTestSupport.onGameThread(() -> {
			for (boolean mapped : Dungeon.level.mapped) assertTrue(mapped);
		});
		UiTestSupport.closeWindows();
	}
}
