package com.obletra.shatteredpixeldungeon.levels;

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
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.Yuhuaqi;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBossLevel;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleLevel;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.WishingWellTile;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.obletra.shatteredpixeldungeon.levels.subfloor.AtticLevel;
import com.obletra.shatteredpixeldungeon.levels.subfloor.PageLibraryLevel;
import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.WeatherEffects;
import com.obletra.shatteredpixeldungeon.weather.model.BiomeWeatherTable;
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
		GameTestSupport.newRun( HeroClass.WARRIOR );
	}

	private static void frames( int n ) {
		for (int i = 0; i < n; i++) GameTestSupport.onGameThread( () -> {} );
	}

	/** Puts the hero on a fresh floor of the depth, on the branch the run's rules give it. */
	private static void jumpTo( int depth ) {
		GameTestSupport.onGameThread( () -> {
			Dungeon.depth = depth;
			Dungeon.branch = Dungeon.resolveBranch( depth, Dungeon.chapterOneBranch() );
			Dungeon.switchLevel( Dungeon.newLevel(), -1 );
			ObleTraDungeon.switchNoFade( GameScene.class );
		} );
		frames( 3 );
	}

	/** The hero takes the current floor's transition of the given type, as when standing on it. */
	private static void take( LevelTransition.Type type ) {
		boolean went = GameTestSupport.onGameThread( () -> {
			LevelTransition t = Dungeon.level.getTransition( type );
			assertNotNull( "no " + type + " on " + Dungeon.level.getClass().getSimpleName(), t );
			return Dungeon.level.activateTransition( Dungeon.hero, t );
		} );
		assertTrue( went );
		frames( 3 );
		GameTestSupport.waitForScene( GameScene.class );
	}

	private static Class<?> levelClass() {
		return GameTestSupport.onGameThread( () -> Dungeon.level.getClass() );
	}

	/** A free floor cell as close to the hero as there is one. */
	private static int freeCellNearHero() {
		int best = -1;
		for (int c = 0; c < Dungeon.level.length(); c++) {
			int t = Dungeon.level.map[c];
			if ((t == Terrain.EMPTY || t == Terrain.EMPTY_DECO || t == Terrain.EMPTY_SP || t == Terrain.GRASS)
					&& c != Dungeon.hero.pos && Dungeon.level.insideMap( c )
					&& Actor.findChar( c ) == null && Dungeon.level.heaps.get( c ) == null
					&& Dungeon.level.plants.get( c ) == null && Dungeon.level.traps.get( c ) == null
					&& Dungeon.level.getTransition( c ) == null
					&& (best == -1 || Dungeon.level.distance( Dungeon.hero.pos, c ) < Dungeon.level.distance( Dungeon.hero.pos, best ))) {
				best = c;
			}
		}
		return best;
	}

	@Test
	public void forestLeadsThroughItsBossIntoTheJungle() {
		jumpTo( 1 );
		assertEquals( ForestLevel.class, levelClass() );
		for (int d = 2; d <= 5; d++) {
			take( LevelTransition.Type.REGULAR_EXIT );
			assertEquals( d, (int) GameTestSupport.onGameThread( () -> Dungeon.depth ) );
		}
		assertEquals( ForestBossLevel.class, levelClass() );
		assertTrue( GameTestSupport.onGameThread( () -> {
			for (Mob m : Dungeon.level.mobs) if (m instanceof Yuhuaqi) return true;
			return false;
		} ) );
		take( LevelTransition.Type.REGULAR_EXIT );
		assertEquals( JungleLevel.class, levelClass() );
		assertEquals( 2, (int) GameTestSupport.onGameThread( () -> Dungeon.branch ) );

		//and back up the stairs, to the boss floor's exit (beside it while the boss stands there)
		take( LevelTransition.Type.REGULAR_ENTRANCE );
		assertEquals( ForestBossLevel.class, levelClass() );
		assertTrue( GameTestSupport.onGameThread( () -> Dungeon.level.distance( Dungeon.hero.pos,
				Dungeon.level.getTransition( LevelTransition.Type.REGULAR_EXIT ).cell() ) <= 1 ) );
	}

	@Test
	public void jungleBossOpensOntoTheClockTowerAndItsBoss() {
		jumpTo( 9 );
		assertEquals( JungleLevel.class, levelClass() );
		take( LevelTransition.Type.REGULAR_EXIT );
		assertEquals( JungleBossLevel.class, levelClass() );
		take( LevelTransition.Type.REGULAR_EXIT );
		assertEquals( ClockTowerLevel.class, levelClass() );
		jumpTo( 14 );
		take( LevelTransition.Type.REGULAR_EXIT );
		assertEquals( ClockTowerBossLevel.class, levelClass() );
		take( LevelTransition.Type.REGULAR_EXIT );
		//past chapter one the regular dungeon goes on
		assertEquals( 0, (int) GameTestSupport.onGameThread( () -> Dungeon.branch ) );
		assertEquals( 16, (int) GameTestSupport.onGameThread( () -> Dungeon.depth ) );
	}

	@Test
	public void clockTowerLibraryMachineLeadsToThePageLibraryAndBack() {
		jumpTo( 14 );
		int machineExit = GameTestSupport.onGameThread( () -> {
			LevelTransition t = Dungeon.level.getTransition( LevelTransition.Type.BRANCH_EXIT );
			return t == null ? -1 : t.cell();
		} );
		assertTrue( "the library quest room is on depth 14 at the latest", machineExit != -1 );
		take( LevelTransition.Type.BRANCH_EXIT );
		assertEquals( PageLibraryLevel.class, levelClass() );
		take( LevelTransition.Type.BRANCH_ENTRANCE );
		assertEquals( ClockTowerLevel.class, levelClass() );
		assertEquals( machineExit, (int) GameTestSupport.onGameThread( () -> Dungeon.hero.pos ) );
	}

	@Test
	public void anAtticIsEnteredThroughItsShelfAndLeftBackToIt() {
		//not every floor has a bookshelf to hide an attic behind: look for one that has
		int shelf = -1;
		for (int tries = 0; tries < 40 && shelf == -1; tries++) {
			jumpTo( 3 );
			shelf = GameTestSupport.onGameThread( () -> SubFloors.forceAttic( Dungeon.level ) );
		}
		assertTrue( "forest floors with shelves are common", shelf != -1 );
		int[] parentMap = GameTestSupport.onGameThread( () -> Dungeon.level.map.clone() );
		assertEquals( Terrain.BOOKSHELF, parentMap[shelf] );
		final int shelfCell = shelf;

		take( LevelTransition.Type.SUB_ENTRANCE );
		assertEquals( AtticLevel.class, levelClass() );
		assertEquals( SubFloors.ATTIC_BRANCH, (int) GameTestSupport.onGameThread( () -> Dungeon.branch ) );
		assertEquals( BiomeWeatherTable.Region.INDOOR,
				GameTestSupport.onGameThread( () -> Dungeon.level.weather().region ) );

		take( LevelTransition.Type.SUB_EXIT );
		assertEquals( ForestLevel.class, levelClass() );
		assertEquals( (int) GameTestSupport.onGameThread( () -> SubFloors.frontCell( Dungeon.level, shelfCell ) ),
				(int) GameTestSupport.onGameThread( () -> Dungeon.hero.pos ) );
		//the parent floor is the same one, loaded back
		assertTrue( java.util.Arrays.equals( parentMap, GameTestSupport.onGameThread( () -> Dungeon.level.map ) ) );
	}

	@Test
	public void everyFloorStartsItsWeatherForItsRegion() {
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

			int trapCell = freeCellNearHero();
			level.setTrap( new ToxicTrap().hide(), trapCell );
			Level.set( trapCell, Terrain.SECRET_TRAP );
			Dungeon.hero.move( trapCell );
			assertTrue( "the gas is out", level.blobs.get( ToxicGas.class ) != null
					&& level.blobs.get( ToxicGas.class ).volume > 0 );
			assertEquals( Terrain.INACTIVE_TRAP, level.map[trapCell] );
			assertFalse( level.traps.get( trapCell ).active );

			int plantCell = freeCellNearHero();
			level.plant( new Firebloom.Seed(), plantCell );
			Dungeon.hero.move( plantCell );
			assertTrue( level.plants.get( plantCell ) == null );
			assertTrue( level.blobs.get( Fire.class ) != null && level.blobs.get( Fire.class ).volume > 0 );

			int from = Dungeon.hero.pos;
			int doorCell = -1;
			for (int n : PathFinder.NEIGHBOURS8) {
				if (level.passable[from + n] && !level.solid[from + n] && Actor.findChar( from + n ) == null
						&& level.traps.get( from + n ) == null && level.getTransition( from + n ) == null) {
					doorCell = from + n;
				}
			}
			Level.set( doorCell, Terrain.DOOR );
			assertTrue( level.losBlocking[doorCell] );
			Dungeon.hero.move( doorCell );
			assertEquals( Terrain.OPEN_DOOR, level.map[doorCell] );
			assertFalse( level.losBlocking[doorCell] );
			Dungeon.hero.move( from );
			assertEquals( "the door falls shut behind the hero", Terrain.DOOR, level.map[doorCell] );
		} );
	}

	@Test
	public void aWellBesideTheHeroTakesGoldForAWish() {
		jumpTo( 2 );
		int[] cost = new int[1];
		GameTestSupport.onGameThread( () -> {
			int cell = freeCellNearHero();
			Dungeon.hero.move( cell );
			int wellCell = freeCellNearHero();
			WishingWellTile well = new WishingWellTile( wellCell, Dungeon.level.width() );
			Dungeon.level.customTiles.add( well );
			GameHooks.invalidateListenerCache();
			Dungeon.gold = 1000;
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
				Dungeon.switchLevel( Dungeon.newLevel(), -1 );
				try {
					Dungeon.saveAll();
				} catch (java.io.IOException e) {
					throw new RuntimeException( e );
				}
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
				if (saved instanceof RegularLevel) {
					assertEquals( ((RegularLevel) saved).room( saved.entrance() ).getClass(),
							((RegularLevel) loaded).room( loaded.entrance() ).getClass() );
				}
			} );
		}
		GameTestSupport.onGameThread( () -> ObleTraDungeon.switchNoFade( GameScene.class ) );
		frames( 3 );
	}

	@Test
	public void anOldSaveNameStillLoads() throws Exception {
		//a floor saved with a room under the name it had before the rooms were regrouped
		Bundle outer = new Bundle();
		outer.put( "room", new EntranceRoom() );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bundle.write( outer, out, false );
		String text = out.toString( "UTF-8" );
		assertTrue( text.contains( "rooms.standard.entrance.EntranceRoom" ) );
		String legacy = text.replace( "rooms.standard.entrance.EntranceRoom", "rooms.standard.EntranceRoom" );
		Bundle back = Bundle.read( new ByteArrayInputStream( legacy.getBytes( "UTF-8" ) ) );
		assertTrue( back.get( "room" ) instanceof EntranceRoom );
	}

	@Test
	public void depthAndBranchRules() {
		//chapter one runs on branch 2 through depth 15, then the regular dungeon takes over
		assertEquals( 2, Dungeon.resolveBranch( 1, 2 ) );
		assertEquals( 2, Dungeon.resolveBranch( 15, 2 ) );
		assertEquals( 0, Dungeon.resolveBranch( 16, 2 ) );
		assertEquals( SubFloors.ATTIC_BRANCH, Dungeon.resolveBranch( 3, SubFloors.ATTIC_BRANCH ) );
		assertTrue( Dungeon.bossLevel( 5 ) && Dungeon.bossLevel( 10 ) && Dungeon.bossLevel( 15 ) );
		assertFalse( Dungeon.bossLevel( 6 ) || Dungeon.bossLevel( 1005 ) );
		//no attics on boss floors, the first floor or off chapter one
		assertFalse( SubFloors.eligible( 5, 2 ) );
		assertFalse( SubFloors.eligible( 1, 2 ) );
		assertFalse( SubFloors.eligible( 3, 1 ) );
		assertTrue( SubFloors.eligible( 3, 2 ) );
	}
}
