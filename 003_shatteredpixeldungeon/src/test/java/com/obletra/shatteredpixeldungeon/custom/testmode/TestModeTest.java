package com.obletra.shatteredpixeldungeon.custom.testmode;

import static org.junit.Assert.assertEquals;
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
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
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
		GameTestSupport.onGameThread(() -> SPDSettings.testItems(true));
		GameTestSupport.newRun(HeroClass.WARRIOR);
	}

	@AfterClass
	public static void switchTestItemsOff() {
		GameTestSupport.onGameThread(() -> SPDSettings.testItems(false));
	}

	// a free cell of plain ground (floor or grass) of the floor
	private static int freeCell() {
		Level level = Dungeon.level;
		java.util.List<Integer> ground = java.util.Arrays.asList(Terrain.EMPTY, Terrain.EMPTY_SP,
				Terrain.EMPTY_DECO, Terrain.GRASS, Terrain.HIGH_GRASS, Terrain.FURROWED_GRASS, Terrain.EMBERS);
		for (int c = 0; c < level.length(); c++) {
			if (ground.contains(level.map[c]) && Actor.findChar(c) == null
					&& level.traps.get(c) == null && level.heaps.get(c) == null) return c;
		}
		throw new AssertionError("no free ground cell");
	}

	private static void pickCell(int cell) {
		GameScene.cellSelector.listener.onSelect(cell);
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
	public void hubToolOpensTheHubWindow() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			assertTrue(TestModeBridge.tryOpenTestHub(hero.belongings.getItem(SupplyOmniGenerator.class), hero));
		});
		GameTestSupport.onGameThread(() -> {
			WndTestHub hub = null;
			for (Gizmo g : Game.scene().membersSnapshot()) if (g instanceof WndTestHub) hub = (WndTestHub) g;
			assertNotNull(hub);
			assertEquals(WndTestHub.TAB_SUPPLY, WndTestHub.lastTab);
			hub.hide();
		});
	}

	@Test
	public void mobAndTrapPlacersPutTheirPickOnTheChosenCell() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int cell = freeCell();
			SandboxOmniController.mobPlacer.execute(hero, MobPlacer.AC_PLACE);
			pickCell(cell);
			Mob mob = Dungeon.level.findMob(cell);
			assertNotNull(mob);
			mob.die(null);

			int trapCell = freeCell();
			SandboxOmniController.trapPlacer.execute(hero, TrapPlacer.AC_PLACE);
			pickCell(trapCell);
			assertNotNull(Dungeon.level.traps.get(trapCell));
			assertEquals(Terrain.TRAP, Dungeon.level.map[trapCell]);
		});
	}

	@Test
	public void cleanerEmptiesTheBackpackButKeepsTheTools() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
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
			tool.execute(hero, ImmortalShieldAffecter.AC_SWITCH);
			int hp = hero.HP;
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
		GameTestSupport.waitForScene(GameScene.class);
		GameTestSupport.onGameThread(() -> assertEquals(depth + 1, Dungeon.depth));
	}
}
