/*
 * Checks the floors of one run, started once for the whole class with a warrior, so each test
 * moves to its own depth first with jumpTo. takeAll activates a chain of transitions within one
 * game-thread step and then waits for the game scene. Tests that activate a transition directly
 * run frames(3) afterwards so the new floor settles before the next test. Game state is read and
 * changed only through GameTestSupport.onGameThread, and tests that add buffs or change terrain do
 * so on the live floor. Besides travel between floors, tests cover traps, plants and doors, grim
 * traps, weather and its clock, sight hooks, wishing wells, saving and loading, and the plain
 * depth and branch rules.
 */
package com.obletra.shatteredpixeldungeon.levels;

import static com.obletra.shatteredpixeldungeon.scenes.UiTestSupport.frames;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.jumpTo;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.waitFor;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.waitTurns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.LunarVision;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.Yuhuaqi;
import com.obletra.shatteredpixeldungeon.levels.fantasticlevels.Library;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBossLevel;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleLevel;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.AnvilTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.CauldronTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.WishingWellTile;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.obletra.shatteredpixeldungeon.levels.subfloor.AtticLevel;
import com.obletra.shatteredpixeldungeon.levels.subfloor.PageLibraryLevel;
import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.obletra.shatteredpixeldungeon.levels.traps.GrimTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.weather.WeatherEffects;
import com.obletra.shatteredpixeldungeon.weather.model.BiomeWeatherTable;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.windows.WndAnvil;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The floors of a run: the regions at their depths and branches, going between floors through
 * transitions, sub-floors, traps, plants and doors underfoot, the weather of each floor, and
 * saving floors.
 */
public class LevelsTest {

	@BeforeClass
	public static void run() {
		// One run serves every test, so state carries from test to test and nothing may count on
		// the order JUnit runs them in.
		GameTestSupport.newRun( HeroClass.WARRIOR );
	}

	/**
	 * Takes the transitions one after the other within one step of the game, so that nothing on
	 * the floors passed through acts (a boss can't seal its floor first). Hands back the class of
	 * the floor reached after each one.
	 */
	private static Class<?>[] takeAll( LevelTransition.Type... types ) {
		// All the transitions run inside one game-thread call, so no actor gets a turn on the
		// floors passed through.
		Class<?>[] reached = GameTestSupport.onGameThread( () -> {
			Class<?>[] r = new Class<?>[types.length];
			for (int i = 0; i < types.length; i++) {
				LevelTransition t = Dungeon.level.getTransition( types[i] );
				// A missing transition fails with its type and the class of the floor that lacks
				// it.
				assertNotNull( "no " + types[i] + " on " + Dungeon.level.getClass().getSimpleName(), t );
				assertTrue( Dungeon.level.activateTransition( Dungeon.hero, t ) );
				// reached[i] is the floor after the i-th transition, so reached[0] is one step
				// from the starting floor.
				r[i] = Dungeon.level.getClass();
			}
			return r;
		} );
		// The scene is given a few frames and then awaited, so the caller sees a fully switched
		// floor.
		frames( 3 );
		GameTestSupport.waitForScene( GameScene.class );
		return reached;
	}

	private static Class<?> levelClass() {
		return GameTestSupport.onGameThread( () -> Dungeon.level.getClass() );
	}

	/** A cell beside the hero made plain floor, with nobody and nothing on it. */
	private static int clearCellBesideHero() {
		Level level = Dungeon.level;
		// The first of the eight neighbours that is inside the map and holds no character and no
		// transition is taken, in NEIGHBOURS8 order.
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = Dungeon.hero.pos + n;
			if (level.insideMap( c ) && Actor.findChar( c ) == null && level.getTransition( c ) == null) {
				// Items, plants and traps are cleared before the terrain is set to EMPTY, so
				// nothing left on the cell changes what a test sees when it steps there.
				level.heaps.remove( c );
				level.plants.remove( c );
				level.traps.remove( c );
				Level.set( c, Terrain.EMPTY );
				return c;
			}
		}
		// This fails the test only when all eight neighbours are outside the map, taken by a
		// character or a transition.
		throw new AssertionError( "the hero is walled in" );
	}

	@Test
	public void forestLeadsThroughItsBossIntoTheJungle() {
		// From depth 1 the five exits reach depths 2 to 6, so reached[2] is depth 4, reached[3]
		// the depth-5 boss floor and reached[4] depth 6, the first jungle floor.
		jumpTo( 1 );
		assertEquals( ForestLevel.class, levelClass() );
		LevelTransition.Type down = LevelTransition.Type.REGULAR_EXIT;
		Class<?>[] reached = takeAll( down, down, down, down, down );
		assertEquals( ForestLevel.class, reached[2] );
		assertEquals( ForestBossLevel.class, reached[3] );
		assertEquals( JungleLevel.class, reached[4] );
		assertEquals( 6, (int) GameTestSupport.onGameThread( () -> Dungeon.depth ) );
		assertEquals( 2, (int) GameTestSupport.onGameThread( () -> Dungeon.branch ) );

		//back up the stairs: the boss waits on the floor, and the hero comes up by its exit
		boolean byTheExit = GameTestSupport.onGameThread( () -> {
			// Going up the regular entrance from depth 6 returns to the forest boss floor; the
			// check wants the Yuhuaqi among its mobs and the hero within one cell of that floor's
			// exit.
			Dungeon.level.activateTransition( Dungeon.hero, Dungeon.level.getTransition( LevelTransition.Type.REGULAR_ENTRANCE ) );
			boolean boss = false;
			for (Mob m : Dungeon.level.mobs) if (m instanceof Yuhuaqi) boss = true;
			return boss && Dungeon.level instanceof ForestBossLevel && Dungeon.level.distance( Dungeon.hero.pos,
					Dungeon.level.getTransition( LevelTransition.Type.REGULAR_EXIT ).cell() ) <= 1;
		} );
		frames( 3 );
		assertTrue( byTheExit );
	}

	@Test
	public void jungleBossOpensOntoTheClockTowerAndItsBoss() {
		// From depth 9 the two exits reach the jungle boss at 10 and the clock tower at 11; from
		// 14 the first exit reaches the boss at 15 and the second goes down to 16.
		jumpTo( 9 );
		assertEquals( JungleLevel.class, levelClass() );
		Class<?>[] reached = takeAll( LevelTransition.Type.REGULAR_EXIT, LevelTransition.Type.REGULAR_EXIT );
		assertEquals( JungleBossLevel.class, reached[0] );
		assertEquals( ClockTowerLevel.class, reached[1] );
		jumpTo( 14 );
		reached = takeAll( LevelTransition.Type.REGULAR_EXIT, LevelTransition.Type.REGULAR_EXIT );
		assertEquals( ClockTowerBossLevel.class, reached[0] );
		//past chapter one the regular dungeon goes on
		assertEquals( 0, (int) GameTestSupport.onGameThread( () -> Dungeon.branch ) );
		// The hero ends two floors below 14, at 16, the first depth off branch 2.
		assertEquals( 16, (int) GameTestSupport.onGameThread( () -> Dungeon.depth ) );
	}

	@Test
	public void clockTowerLibraryMachineLeadsToThePageLibraryAndBack() {
		jumpTo( 14 );
		// The cell of the branch exit is kept, or -1 when the floor has none, so the return trip
		// can be compared against it.
		int machineExit = GameTestSupport.onGameThread( () -> {
			LevelTransition t = Dungeon.level.getTransition( LevelTransition.Type.BRANCH_EXIT );
			return t == null ? -1 : t.cell();
		} );
		assertTrue( "the library quest room is on depth 14 at the latest", machineExit != -1 );
		Class<?>[] reached = takeAll( LevelTransition.Type.BRANCH_EXIT );
		assertEquals( PageLibraryLevel.class, reached[0] );
		int back = GameTestSupport.onGameThread( () -> {
			// Taking the page library's branch entrance back should put the hero on the cell of
			// the machine left by.
			Dungeon.level.activateTransition( Dungeon.hero, Dungeon.level.getTransition( LevelTransition.Type.BRANCH_ENTRANCE ) );
			return Dungeon.hero.pos;
		} );
		frames( 3 );
		assertEquals( ClockTowerLevel.class, levelClass() );
		assertEquals( machineExit, back );
	}

	@Test
	public void theHugeEmptyRoomIsLeftForTheLibraryAtOnce() {
		// Depth 1002 is the huge floor; the test fails if leaving it by the regular entrance takes
		// 10 seconds or more of wall-clock time.
		jumpTo( 1002 );
		//its 300x300 cells are saved on the way out
		long start = System.currentTimeMillis();
		assertEquals( Library.class, takeAll( LevelTransition.Type.REGULAR_ENTRANCE )[0] );
		assertTrue( System.currentTimeMillis() - start < 10000 );
	}

	@Test
	public void anAtticIsEnteredThroughItsShelfAndLeftBackToIt() {
		jumpTo( 3 );
		//a bookshelf against the north wall of the entrance room, with floor in front of it
		int shelf = GameTestSupport.onGameThread( () -> {
			// Scans the first row inside the entrance room's top wall for a cell whose front, the
			// cell below, has no transition, character, item or trap.
			RegularLevel level = (RegularLevel) Dungeon.level;
			com.obletra.shatteredpixeldungeon.levels.rooms.Room r = level.room( level.entrance() );
			int w = level.width();
			for (int x = r.left + 1; x < r.right; x++) {
				int cell = x + (r.top + 1) * w;
				int front = cell + w;
				if (level.getTransition( front ) == null && Actor.findChar( front ) == null
						&& level.heaps.get( front ) == null && level.traps.get( front ) == null) {
					Level.set( cell, Terrain.BOOKSHELF );
					Level.set( front, Terrain.EMPTY );
					// The row cell becomes a bookshelf with empty floor in front of it, and the
					// shelf cell forceAttic returns is what later checks compare against; -1 is
					// returned when no cell in the row fits.
					return SubFloors.forceAttic( level );
				}
			}
			return -1;
		} );
		assertTrue( shelf != -1 );
		final int shelfCell = shelf;

		// The sub entrance leads to the attic, which runs on the attic branch and has indoor
		// weather.
		assertEquals( AtticLevel.class, takeAll( LevelTransition.Type.SUB_ENTRANCE )[0] );
		assertEquals( SubFloors.ATTIC_BRANCH, (int) GameTestSupport.onGameThread( () -> Dungeon.branch ) );
		assertEquals( BiomeWeatherTable.Region.INDOOR,
				GameTestSupport.onGameThread( () -> Dungeon.level.weather().region ) );

		//the hero comes down in front of the shelf, or beside it when someone stands there
		boolean inFront = GameTestSupport.onGameThread( () -> {
			Dungeon.level.activateTransition( Dungeon.hero, Dungeon.level.getTransition( LevelTransition.Type.SUB_EXIT ) );
			int front = SubFloors.frontCell( Dungeon.level, shelfCell );
			// Either the hero lands on the front cell, or a mob holds that cell and the hero lands
			// next to it.
			return Dungeon.hero.pos == front
					|| (Dungeon.level.findMob( front ) != null && Dungeon.level.adjacent( Dungeon.hero.pos, front ));
		} );
		frames( 3 );
		// Leaving the attic returns to depth 3, which is a forest floor.
		assertEquals( ForestLevel.class, levelClass() );
		assertTrue( inFront );
		//the parent floor is the one left, loaded back with its found entrance
		assertTrue( GameTestSupport.onGameThread( () -> Dungeon.level.subEntrance == shelfCell
				&& Dungeon.level.subEntranceFound
				&& Dungeon.level.map[shelfCell] == Terrain.BOOKSHELF
				&& SubFloors.entranceTransition( Dungeon.level ) != null ) );
	}

	@Test
	public void everyFloorStartsItsWeatherForItsRegion() {
		// Depth 7 is a jungle floor, and its weather shows up as a WeatherEffects actor among all
		// actors.
		jumpTo( 7 );
		assertEquals( BiomeWeatherTable.Region.JUNGLE,
				GameTestSupport.onGameThread( () -> Dungeon.level.weather().region ) );
		assertTrue( GameTestSupport.onGameThread( () -> {
			for (Actor a : Actor.all()) if (a instanceof WeatherEffects) return true;
			return false;
		} ) );
		jumpTo( 2 );
		assertEquals( BiomeWeatherTable.Region.FOREST,
				GameTestSupport.onGameThread( () -> Dungeon.level.weather().region ) );
	}

	@Test
	public void trapsPlantsAndDoorsActWhenSteppedOn() {
		jumpTo( 2 );
		GameTestSupport.onGameThread( () -> {
			Level level = Dungeon.level;

			int trapCell = clearCellBesideHero();
			// The trap is hidden and the cell made SECRET_TRAP, so stepping there triggers it.
			level.setTrap( new ToxicTrap().hide(), trapCell );
			Level.set( trapCell, Terrain.SECRET_TRAP );
			// The checks follow the move at once, with no waiting for turns, so what is underfoot
			// must take effect during the move.
			Dungeon.hero.move( trapCell );
			assertTrue( "the gas is out", level.blobs.get( ToxicGas.class ) != null
					&& level.blobs.get( ToxicGas.class ).volume > 0 );
			// A triggered trap stays in level.traps but is inactive, and its cell turns into
			// INACTIVE_TRAP.
			assertEquals( Terrain.INACTIVE_TRAP, level.map[trapCell] );
			assertFalse( level.traps.get( trapCell ).active );

			int plantCell = clearCellBesideHero();
			// Stepping on the planted firebloom removes the plant and leaves fire on the floor.
			level.plant( new Firebloom.Seed(), plantCell );
			Dungeon.hero.move( plantCell );
			assertTrue( level.plants.get( plantCell ) == null );
			assertTrue( level.blobs.get( Fire.class ) != null && level.blobs.get( Fire.class ).volume > 0 );

			// The hero's cell is noted before the door is placed, so the hero can step back onto
			// it and leave the door behind.
			int from = Dungeon.hero.pos;
			int doorCell = clearCellBesideHero();
			Level.set( doorCell, Terrain.DOOR );
			// A closed door blocks sight, and an open one does not.
			assertTrue( level.losBlocking[doorCell] );
			Dungeon.hero.move( doorCell );
			assertEquals( Terrain.OPEN_DOOR, level.map[doorCell] );
			assertFalse( level.losBlocking[doorCell] );
			Dungeon.hero.move( from );
			assertEquals( "the door falls shut behind the hero", Terrain.DOOR, level.map[doorCell] );
		} );
	}

	@Test
	public void aGrimTrapSparesAnInvisibleHeroBesideIt() {
		jumpTo( 2 );
		int hp = GameTestSupport.onGameThread( () -> {
			// All mobs are destroyed so nothing else can hurt the hero during the turns waited,
			// and the HP compared reflects the trap alone.
			for (Mob m : Dungeon.level.mobs.toArray( new Mob[0] )) m.destroy();
			// Invisibility lasts 10 turns, longer than the 2 turns waited, so the hero stays
			// unseen throughout.
			Buff.affect( Dungeon.hero, Invisibility.class, 10f );
			GrimTrap trap = new GrimTrap();
			trap.pos = clearCellBesideHero();
			trap.activate();
			return Dungeon.hero.HP;
		} );
		// The condition is never true, so the wait runs the full two turns before the HP is read
		// again.
		waitTurns( 2, () -> false );
		assertEquals( "the unseen hero is not struck", hp, (int) GameTestSupport.onGameThread( () -> Dungeon.hero.HP ) );
	}

	@Test
	public void theLibrarysFirstShelvesAreItsAnvilAndCauldron() {
		// Depth 1001 is the library; its anvil and cauldron are custom tiles, with the cauldron
		// one cell east of the anvil.
		jumpTo( 1001 );
		int anvil = GameTestSupport.onGameThread( () -> {
			assertTrue( Dungeon.level instanceof Library );
			int a = -1, c = -1;
			for (CustomTilemap t : Dungeon.level.customTiles) {
				if (t instanceof AnvilTile) a = ((AnvilTile) t).cell;
				if (t instanceof CauldronTile) c = ((CauldronTile) t).cell;
			}
			assertTrue( a != -1 && c == a + 1 );
			//the hero stands on the floor above the anvil when the game screen opens
			Dungeon.hero.pos = a - Dungeon.level.width();
			ObleTraDungeon.switchNoFade( GameScene.class );
			return a;
		} );
		frames( 3 );
		// A tap on the anvil's cell should open the anvil window.
		UiTestSupport.tapCell( anvil );
		assertNotNull( waitFor( WndAnvil.class ) );
		UiTestSupport.closeWindows();
	}

	@Test
	public void theGameClockGoesOnOverTheStairs() {
		jumpTo( 2 );
		// The test waits up to five turns for the actor clock to reach 3, so there is time on the
		// clock that a floor change could lose.
		assertTrue( waitTurns( 5, () -> Actor.now() >= 3 ) );
		float[] clock = GameTestSupport.onGameThread( () -> {
			float before = FloorWeather.clockNow();
			Dungeon.level.activateTransition( Dungeon.hero, Dungeon.level.getTransition( LevelTransition.Type.REGULAR_EXIT ) );
			return new float[]{ before, FloorWeather.clockNow() };
		} );
		frames( 3 );
		// The floor weather clock must read the same, within 0.01, before and after the stairs.
		assertEquals( clock[0], clock[1], 0.01f );
	}

	/** A movement hook that notes the base sight the floor hands it with the hero's view. */
	public static class BaseSightProbe extends Buff implements MovementHook {
		/**
		 * The last base sight handed to the hook; it stays 0 until the hook first runs.
		 */
		int baseViewDist;

		@Override
		public void postProcessHeroFOV( Hero hero, boolean[] fieldOfView, boolean[] blocking,
				int baseViewDist, int senseRadius, int moveDx, int moveDy ) {
			this.baseViewDist = baseViewDist;
		}
	}

	@Test
	public void theHerosBaseSightComesThroughTheSightHooks() {
		jumpTo( 2 );
		GameTestSupport.onGameThread( () -> {
			Hero hero = Dungeon.hero;
			BaseSightProbe probe = Buff.affect( hero, BaseSightProbe.class );
			//lunar vision halves the hero's sight
			Buff.prolong( hero, LunarVision.class, LunarVision.DURATION );
			// observe recomputes the hero's view, which is what calls the probe. With a
			// viewDistance of 8 the probe should get max(1, 4) = 4, and with 1 the halving gives
			// 0, so the floor of 1 applies.
			Dungeon.observe();
			assertEquals( Math.max( 1, hero.viewDistance / 2 ), probe.baseViewDist );
			// The probe and the lunar vision are removed so later tests in the shared run keep
			// their normal sight.
			probe.detach();
			hero.buff( LunarVision.class ).detach();
		} );
	}

	@Test
	public void aWellBesideTheHeroTakesGoldForAWish() {
		jumpTo( 2 );
		int[] cost = new int[1];
		GameTestSupport.onGameThread( () -> {
			int wellCell = clearCellBesideHero();
			WishingWellTile well = new WishingWellTile( wellCell, Dungeon.level.width() );
			Dungeon.level.customTiles.add( well );
			// The listener cache is cleared after the tile is added, so the interaction below
			// reaches the new well.
			GameHooks.invalidateListenerCache();
			Dungeon.gold = 1000;
			// The cost is read before the wish; with gold at 1000 and a cost of, say, 100, gold
			// should drop to 900 and one wish should be used.
			cost[0] = well.currentCost();
			//the tap on the tile, as the hero's interaction hands it to the tile hooks
			assertTrue( GameHooks.triggerTileInteract( Dungeon.hero, wellCell ) );
			assertEquals( 1000 - cost[0], Dungeon.gold );
			assertEquals( 1, well.wishesUsed );
		} );
	}

	@Test
	public void aSavedFloorComesBackAsItWas() throws Exception {
		//a floor of rooms, the three bosses' floors and the two sub-floors each keep their own state
		int[][] floors = { {4, 2}, {5, 2}, {10, 2}, {15, 2}, {3, SubFloors.ATTIC_BRANCH}, {13, 11} };
		for (int[] f : floors) {
			GameTestSupport.onGameThread( () -> {
				Dungeon.depth = f[0];
				Dungeon.branch = f[1];
				// A freshly generated floor is switched in before saving, so the checks compare a
				// new floor with its own reload.
				Dungeon.switchLevel( Dungeon.newLevel(), -1 );
				try {
					Dungeon.saveAll();
				} catch (java.io.IOException e) {
					throw new RuntimeException( e );
				}
				// The live floor is kept before loading, so each count and the map are compared
				// against the floor as it was saved.
				Level saved = Dungeon.level;
				Level loaded = Dungeon.loadLevel();
				String what = saved.getClass().getSimpleName();
				assertNotNull( what, loaded );
				assertEquals( saved.getClass(), loaded.getClass() );
				assertTrue( what, java.util.Arrays.equals( saved.map, loaded.map ) );
				assertEquals( what, saved.mobs.size(), loaded.mobs.size() );
				assertEquals( what, saved.heaps.size(), loaded.heaps.size() );
				assertEquals( what, saved.traps.size(), loaded.traps.size() );
				assertEquals( what, saved.customTiles.size(), loaded.customTiles.size() );
				assertEquals( what, saved.transitions.size(), loaded.transitions.size() );
				assertEquals( what, saved.entrance(), loaded.entrance() );
				assertEquals( what, saved.weather().region, loaded.weather().region );
				// Only room-based floors have rooms, so the entrance room's class is compared just
				// for those.
				if (saved instanceof RegularLevel) {
					assertEquals( ((RegularLevel) saved).room( saved.entrance() ).getClass(),
							((RegularLevel) loaded).room( loaded.entrance() ).getClass() );
				}
			} );
		}
		// After the loop the game scene is shown again, so later tests start from a working
		// screen.
		GameTestSupport.onGameThread( () -> ObleTraDungeon.switchNoFade( GameScene.class ) );
		frames( 3 );
	}

	@Test
	public void anOldSaveNameStillLoads() throws Exception {
		//a floor saved with a room under the name it had before the rooms were regrouped
		Bundle outer = new Bundle();
		outer.put( "room", new EntranceRoom() );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bundle is written uncompressed, so the room's class name can be found and replaced
		// in the text.
		Bundle.write( outer, out, false );
		String text = out.toString( "UTF-8" );
		assertTrue( text.contains( "rooms.standard.entrance.EntranceRoom" ) );
		// The class path is rewritten to the older package name before the bundle is read back;
		// reading must still yield an EntranceRoom.
		String legacy = text.replace( "rooms.standard.entrance.EntranceRoom", "rooms.standard.EntranceRoom" );
		Bundle back = Bundle.read( new ByteArrayInputStream( legacy.getBytes( "UTF-8" ) ) );
		assertTrue( back.get( "room" ) instanceof EntranceRoom );
	}

	@Test
	public void aFloorLaysWaterAtTheShareItsRegionAsksFor() {
		jumpTo( 7 );
		GameTestSupport.onGameThread( () -> {
			Level level = Dungeon.level;
			int floor = 0, wet = 0;
			// Only passable cells are counted, and the share is wet cells over passable cells.
			for (int c = 0; c < level.length(); c++) {
				if (level.passable[c]) {
					floor++;
					if (level.water[c]) wet++;
				}
			}
			//the jungle asks for 30% of its floor as pools, 85% on a flooded floor
			float asked = level.feeling == Level.Feeling.WATER ? 0.85f : 0.30f;
			// With a tolerance of 0.15, a normal jungle floor passes with a wet share anywhere
			// from 0.15 to 0.45.
			assertEquals( asked, wet / (float) floor, 0.15f );
		} );
	}

	@Test
	public void depthAndBranchRules() {
		//chapter one runs on branch 2 through depth 15, then the regular dungeon takes over
		assertEquals( 2, Dungeon.resolveBranch( 1, 2 ) );
		assertEquals( 2, Dungeon.resolveBranch( 15, 2 ) );
		// Branch 2 is kept through depth 15 and resolves to 0 from depth 16 on, while the attic
		// branch is kept as it is.
		assertEquals( 0, Dungeon.resolveBranch( 16, 2 ) );
		assertEquals( SubFloors.ATTIC_BRANCH, Dungeon.resolveBranch( 3, SubFloors.ATTIC_BRANCH ) );
		assertTrue( Dungeon.bossLevel( 5 ) && Dungeon.bossLevel( 10 ) && Dungeon.bossLevel( 15 ) );
		// Depths 5, 10 and 15 are boss floors, while 6 and 1005 are not.
		assertFalse( Dungeon.bossLevel( 6 ) || Dungeon.bossLevel( 1005 ) );
		//no attics on boss floors, the first floor or off chapter one
		assertFalse( SubFloors.eligible( 5, 2 ) );
		assertFalse( SubFloors.eligible( 1, 2 ) );
		assertFalse( SubFloors.eligible( 3, 1 ) );
		assertTrue( SubFloors.eligible( 3, 2 ) );
	}
}
