/*
 * Keeps the running game's state in static fields: hero, current floor, depth and branch, gold,
 * energy and seed, which all of these methods share. init or loadGame fills that state, and
 * switchLevel then installs a floor, places the hero and registers actors. travel and fall first
 * save, then change depth and branch, then load the saved floor or generate a new one, then switch
 * to it. saveGame writes run-wide state to game.dat, and each floor goes to its own file named
 * from its depth and branch.
 */
package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.journal.Journal;
import com.obletra.shatteredpixeldungeon.journal.Notes;
import com.obletra.shatteredpixeldungeon.levels.CityLevel;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerLevel;
import com.obletra.shatteredpixeldungeon.levels.ForestBossLevel;
import com.obletra.shatteredpixeldungeon.levels.ForestLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.SewerLevel;
import com.obletra.shatteredpixeldungeon.levels.fantasticlevels.HugeEmptyRoomLevel;
import com.obletra.shatteredpixeldungeon.levels.fantasticlevels.Library;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBossLevel;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleLevel;
import com.obletra.shatteredpixeldungeon.levels.newrooms.CustomRoomGenerator;
import com.obletra.shatteredpixeldungeon.levels.subfloor.AtticLevel;
import com.obletra.shatteredpixeldungeon.levels.subfloor.ClockTowerLibraryQuest;
import com.obletra.shatteredpixeldungeon.levels.subfloor.PageLibraryLevel;
import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.WeatherEffects;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The run in progress: the hero, the current floor and where it lies (depth and branch), the
 * purse, and the rules that pick, make, switch, save and load floors.
 */
public class Dungeon {

	/** The branch on which chapter one (forest, jungle, clock tower) runs. */
	public static final int CHAPTER_ONE_BRANCH = 2;
	/** The last depth of chapter one: the clock tower boss. */
	public static final int CHAPTER_ONE_LAST_DEPTH = 15;

	/**
	 * A bit mask of Challenges flags, and isChallenged reports a match when any bit of the mask
	 * given to it is set.
	 */
	public static int challenges;

	public static Hero hero;
	public static Level level;

	public static QuickSlot quickslot = new QuickSlot();

	/**
	 * Together with branch, this names the current floor. Branch 0 is the regular dungeon and
	 * CHAPTER_ONE_BRANCH holds depths 1 to 15.
	 */
	public static int depth;
	public static int branch;

	public static int gold;
	public static int energy;

	/**
	 * Drives floor seeds and item appearance tables, so two runs with the same seed build the same
	 * floors.
	 */
	public static long seed;

	//the chapter-one branch this run takes, -1 while it takes none
	private static int chapterBranch = -1;

	// ---- a new run ----

	/** Starts a new run with a hero of the given class on the first floor. */
	public static void init( HeroClass cls ) {

		SaveAliases.register();

		// Masking keeps the low 48 bits, so the seed is never negative.
		seed = Random.Long() & 0xFFFFFFFFFFFFL;

		// Looping over a copy keeps the loop unaffected by whatever Actor.remove does to
		// Actor.all().
		for (Actor a : new ArrayList<>( Actor.all() )) {
			Actor.remove( a );
		}
		Actor.clear();
		Actor.resetNextID();

		// Potion colours, scroll labels and ring gems are drawn from a generator seeded with the
		// run seed, so they follow from it. Popping afterwards returns the main generator to its
		// earlier state.
		Random.pushGenerator( seed );
		Potion.initColors();
		Scroll.initLabels();
		Ring.initGems();
		Random.popGenerator();

		// Every new run takes chapter one, and loadGame restores this value for a saved run.
		chapterBranch = CHAPTER_ONE_BRANCH;

		depth = 1;
		// resolveBranch(1, 2) returns 2, so the first floor is a chapter-one forest floor.
		branch = resolveBranch( depth, chapterBranch );

		gold = 0;
		energy = 0;

		quickslot.reset();

		level = null;

		ForestRanger.Quest.reset();
		JungleAlchemist.Quest.reset();
		ClockTowerLibraryQuest.reset();
		CustomRoomGenerator.initForRun();
		WeatherManager.reset();

		Statistics.reset();
		Badges.reset();
		Notes.reset();

		hero = new Hero();
		cls.initHero( hero );
		hero.live();
	}

	public static boolean isChallenged( int mask ) {
		return (challenges & mask) != 0;
	}

	// ---- depth and branch rules ----

	/** Every fifth depth up to 25 is a boss floor. */
	public static boolean bossLevel( int depth ) {
		// True only for depths 5, 10, 15, 20 and 25.
		return depth >= 5 && depth <= 25 && depth % 5 == 0;
	}

	public static boolean bossLevel() {
		// Sub-branch floors and library-quest floors are never boss floors, even at a depth that
		// is a multiple of 5.
		return bossLevel( depth ) && !SubFloors.isSubBranch( branch ) && branch != ClockTowerLibraryQuest.BRANCH;
	}

	/** The chapter-one branch of this run, or -1 if it has none. */
	public static int chapterOneBranch() {
		return chapterBranch;
	}

	public static boolean isChapterOneBranch( int branch ) {
		return branch == CHAPTER_ONE_BRANCH;
	}

	/**
	 * The branch a floor at this depth really lies on when reached on the given branch: chapter
	 * one covers depths 1 to 15, past it the regular dungeon (branch 0) goes on.
	 */
	public static int resolveBranch( int depth, int branch ) {
		if (isChapterOneBranch( branch )) {
			// For example, resolveBranch(15, 2) gives 2 and resolveBranch(16, 2) gives 0, while
			// any other branch is returned unchanged.
			return depth >= 1 && depth <= CHAPTER_ONE_LAST_DEPTH ? branch : 0;
		}
		return branch;
	}

	/** The depth that enemy and damage scaling follow; the custom floors past 100 count as 1. */
	public static int scalingDepth() {
		// Depths 1001 and 1002 therefore scale like depth 1.
		return depth > 100 ? 1 : depth;
	}

	/** The seed of the current floor, the same each time the floor is made from this run. */
	public static long seedCurDepth() {
		return seedForDepth( depth, branch );
	}

	private static long seedForDepth( int depth, int branch ) {
		// Each depth takes a distinct draw from the seeded generator: depth 3 skips three values
		// and uses the fourth. Adding the branch separates floors that share a depth, so branch 2
		// at depth 3 gets that fourth value plus 2.
		Random.pushGenerator( seed );
		for (int i = 0; i < depth; i++) {
			Random.Long();
		}
		long result = Random.Long();
		Random.popGenerator();
		return result + branch;
	}

	// ---- making and switching floors ----

	public static Level newLevel() {

		// Dungeon.level stays null while the new floor is built, and switchLevel sets it.
		Dungeon.level = null;

		Level level = createLevel( depth, branch );
		level.create();

		// The special floors numbered 1000 and above do not raise the deepest-floor statistic.
		if (depth < 1000) {
			Statistics.deepestFloor = Math.max( Statistics.deepestFloor, depth );
		}

		return level;
	}

	/** The kind of floor found at a depth and branch. */
	private static Level createLevel( int depth, int branch ) {
		// The checks run in priority order: attic branch, then library quest, then the fixed
		// special depths, then chapter one by depth, then the regular dungeon. On branch 2, depth
		// 7 gives JungleLevel and depth 12 gives ClockTowerLevel. On branch 0, depth 3 gives
		// SewerLevel and depth 6 gives CityLevel.
		if (branch == SubFloors.ATTIC_BRANCH) {
			return new AtticLevel();
		}
		if (branch == ClockTowerLibraryQuest.BRANCH || depth == ClockTowerLibraryQuest.SPECIAL_TELEPORT_DEPTH) {
			return new PageLibraryLevel();
		}
		if (depth == 1001) {
			return new Library();
		}
		if (depth == 1002) {
			return new HugeEmptyRoomLevel();
		}
		if (isChapterOneBranch( branch )) {
			if (depth <= 4)  return new ForestLevel();
			if (depth == 5)  return new ForestBossLevel();
			if (depth <= 9)  return new JungleLevel();
			if (depth == 10) return new JungleBossLevel();
			if (depth <= 14) return new ClockTowerLevel();
			// Every chapter-one depth above 14 reaches this line. In practice only 15 does,
			// because resolveBranch moves deeper floors to branch 0.
			return new ClockTowerBossLevel();
		}
		if (depth <= 4) {
			return new SewerLevel();
		}
		return new CityLevel();
	}

	/** Makes the given floor the current one with the hero on pos, and starts its actors. */
	public static void switchLevel( final Level level, int pos ) {

		// The time spent on the floor being left is counted before its actors are cleared.
		Statistics.duration += Actor.now();
		for (Actor a : new ArrayList<>( Actor.all() )) {
			Actor.remove( a );
		}
		Actor.clear();

		Dungeon.level = level;
		// Set before any position is checked, so the neighbour offsets used below match this
		// floor's width.
		PathFinder.setMapSize( level.width(), level.height() );

		// A position that is out of range or not allowed for the hero falls back to the floor's
		// entrance.
		if (pos < 0 || pos >= level.length() || level.invalidHeroPos( pos )) {
			pos = level.entrance();
		}
		//someone already stands there: the hero arrives on a free cell beside it
		if (level.findMob( pos ) != null) {
			// The first free valid neighbour in NEIGHBOURS8 order is taken. If none is free, the
			// hero keeps pos.
			for (int n : PathFinder.NEIGHBOURS8) {
				int c = pos + n;
				if (c >= 0 && c < level.length() && !level.invalidHeroPos( c ) && level.findMob( c ) == null) {
					pos = c;
					break;
				}
			}
		}
		hero.pos = pos;

		// The hero is registered first, then the floor's mobs, then its blobs.
		Actor.add( hero );
		for (Mob mob : level.mobs) {
			Actor.add( mob );
		}
		for (Blob blob : level.blobs.values()) {
			Actor.add( blob );
		}
		level.addRespawner();

		// A floor with no weather of its own takes converted run-wide weather from an older save
		// if one is pending; otherwise it gets new weather. catchUp then advances the weather to
		// the current clock.
		if (level.weather() == null) {
			Bundle legacy = WeatherManager.consumeLegacyGlobalWeather();
			if (legacy != null) {
				level.setWeather( FloorWeather.migrateLegacy( legacy, WeatherManager.currentRegion(), FloorWeather.clockNow() ) );
			} else {
				WeatherManager.generateWeatherForLevel( level );
			}
		}
		level.weather().catchUp( level, FloorWeather.clockNow() );
		Actor.add( new WeatherEffects() );

		// Runs after the hero is placed, so the view and fog match the arrival cell.
		observe();
	}

	/** The hero leaves the current floor through a transition and arrives at its destination. */
	public static void travel( Hero hero, LevelTransition transition ) {
		// Saving before depth and branch change writes the floor being left to its own file. A
		// failed save is reported and the trip still goes ahead.
		try {
			saveAll();
		} catch (IOException e) {
			ObleTraDungeon.reportException( e );
		}

		depth = transition.destDepth;
		branch = transition.destBranch;

		// A floor visited before is loaded from its file, and only a floor never saved is
		// generated.
		Level next = loadLevel();
		if (next == null) {
			next = newLevel();
		}

		// The hero arrives on the destination's transition of the matching type; without one, the
		// hero arrives at the entrance.
		LevelTransition arrival = transition.destType != null ? next.getTransition( transition.destType ) : null;
		int pos = arrival != null ? arrival.cell() : next.entrance();

		switchLevel( next, pos );
		RelicHooks.onNewLevel( hero );
		ObleTraDungeon.switchNoFade( GameScene.class );
	}

	/** The hero drops through a chasm to the floor below, landing somewhere on it. */
	public static void fall( Hero hero ) {
		try {
			saveAll();
		} catch (IOException e) {
			ObleTraDungeon.reportException( e );
		}

		depth = depth + 1;
		// Falling from depth 15 on branch 2 lands on depth 16, branch 0.
		branch = resolveBranch( depth, branch );

		Level next = loadLevel();
		if (next == null) {
			next = newLevel();
		}

		// The landing cell is random, and switchLevel moves it to the entrance if it is invalid.
		switchLevel( next, next.randomRespawnCell( hero ) );
		RelicHooks.onNewLevel( hero );
		// Called after the switch, so landing effects apply on the new floor.
		Chasm.heroLand();
		ObleTraDungeon.switchNoFade( GameScene.class );
	}

	// ---- field of view ----

	public static void observe() {
		if (level == null || hero == null) {
			return;
		}

		// The arrays are reallocated whenever the floor size differs from the last floor's.
		if (hero.fieldOfView == null || hero.fieldOfView.length != level.length()) {
			hero.fieldOfView = new boolean[level.length()];
		}
		level.updateFieldOfView( hero, hero.fieldOfView );
		if (level.heroFOV == null || level.heroFOV.length != level.length()) {
			level.heroFOV = new boolean[level.length()];
		}
		System.arraycopy( hero.fieldOfView, 0, level.heroFOV, 0, level.length() );

		int w = level.width();
		for (int i = 0; i < level.length(); i++) {
			if (level.heroFOV[i]) {
				level.visited[i] = true;
				//walls next to what is seen are seen too
				int x = i % w;
				for (int n : PathFinder.NEIGHBOURS8) {
					int c = i + n;
					if (c < 0 || c >= level.length()) continue;
					if (Math.abs( c % w - x ) > 1) continue;
					if (level.losBlocking[c]) level.visited[c] = true;
				}
			}
		}

		// The fog is refreshed only while a game scene exists.
		if (GameScene.scene != null) {
			GameScene.updateFog();
		}
	}

	// ---- the end of a run ----

	/** The hero has died of the given cause: bones are left and the run's save is gone. */
	public static void fail( Object cause ) {
		// Bones are left first, while the hero's equipment is still in place. The ranking takes
		// the cause's class, or the cause itself when it is already a Class. Global badges and
		// journal are saved before the run's files are deleted.
		Bones.leave();
		Rankings.INSTANCE.submit( false, cause instanceof Class ? (Class<?>) cause : cause.getClass() );
		Badges.saveGlobal();
		Journal.saveGlobal();
		deleteGame();
	}

	// ---- save and load ----

	private static final String SAVE_DIR       = "game1/";
	private static final String GAME_FILE      = "game.dat";

	private static final String SEED           = "seed";
	private static final String CHALLENGES     = "challenges";
	private static final String HERO           = "hero";
	private static final String DEPTH          = "depth";
	private static final String BRANCH         = "branch";
	private static final String GOLD           = "gold";
	private static final String ENERGY         = "energy";
	private static final String CHAPTER_BRANCH = "chapter_branch";
	private static final String QUICKSLOT      = "quickslot";
	private static final String FOREST_RANGER  = "forest_ranger";
	private static final String JUNGLE_ALCH    = "jungle_alchemist";
	private static final String LIBRARY_QUEST  = "library_quest";
	private static final String POTIONS        = "potions";
	private static final String SCROLLS        = "scrolls";
	private static final String RINGS          = "rings";
	private static final String STATISTICS     = "statistics";
	private static final String BADGES         = "badges";
	private static final String NOTES          = "notes";
	private static final String LEVEL          = "level";
	private static final String LEGACY_WEATHER = "weather";

	private static String levelFile( int depth, int branch ) {
		// Depth 3 gives "depth3.dat" on branch 0 and "depth3-2.dat" on branch 2.
		return branch == 0 ? "depth" + depth + ".dat" : "depth" + depth + "-" + branch + ".dat";
	}

	static File file( String name ) {
		String path = SAVE_DIR + name;
		// Without a libGDX file backend, the path is opened relative to the working directory.
		return Gdx.files != null ? Gdx.files.local( path ).file() : new File( path );
	}

	private static void writeBundle( String name, Bundle bundle ) throws IOException {
		File f = file( name );
		// Creates the save directory the first time anything is saved.
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream( f )) {
			Bundle.write( bundle, out );
		}
	}

	private static Bundle readBundle( String name ) throws IOException {
		try (InputStream in = new FileInputStream( file( name ) )) {
			return Bundle.read( in );
		}
	}

	public static boolean hasSavedGame() {
		return file( GAME_FILE ).exists();
	}

	/**
	 * Each subsystem writes into its own sub-bundle under a fixed key, and loadGame must read back
	 * the same keys.
	 */
	public static void saveGame() throws IOException {
		Bundle bundle = new Bundle();

		bundle.put( SEED, seed );
		bundle.put( CHALLENGES, challenges );
		bundle.put( HERO, hero );
		bundle.put( DEPTH, depth );
		bundle.put( BRANCH, branch );
		bundle.put( GOLD, gold );
		bundle.put( ENERGY, energy );
		bundle.put( CHAPTER_BRANCH, chapterBranch );

		Bundle qs = new Bundle();
		quickslot.storePlaceholders( qs );
		bundle.put( QUICKSLOT, qs );

		Actor.storeNextID( bundle );

		Bundle b = new Bundle();
		ForestRanger.Quest.storeInBundle( b );
		bundle.put( FOREST_RANGER, b );
		b = new Bundle();
		JungleAlchemist.Quest.storeInBundle( b );
		bundle.put( JUNGLE_ALCH, b );
		b = new Bundle();
		ClockTowerLibraryQuest.storeInBundle( b );
		bundle.put( LIBRARY_QUEST, b );

		// Unlike the others, the room generator writes straight into the top-level bundle.
		CustomRoomGenerator.storeRoomsInBundle( bundle );

		b = new Bundle();
		Potion.save( b );
		bundle.put( POTIONS, b );
		b = new Bundle();
		Scroll.save( b );
		bundle.put( SCROLLS, b );
		b = new Bundle();
		Ring.save( b );
		bundle.put( RINGS, b );

		b = new Bundle();
		Statistics.storeInBundle( b );
		bundle.put( STATISTICS, b );
		b = new Bundle();
		Badges.saveLocal( b );
		bundle.put( BADGES, b );
		b = new Bundle();
		Notes.storeInBundle( b );
		bundle.put( NOTES, b );

		writeBundle( GAME_FILE, bundle );
	}

	public static void saveLevel() throws IOException {
		Bundle bundle = new Bundle();
		bundle.put( LEVEL, level );
		writeBundle( levelFile( depth, branch ), bundle );
	}

	public static void saveAll() throws IOException {
		// Nothing is saved once the hero is dead or before a floor exists.
		if (hero != null && hero.isAlive() && level != null) {
			Actor.fixTime();
			saveGame();
			saveLevel();
		}
	}

	public static void loadGame() throws IOException {

		SaveAliases.register();

		Bundle bundle = readBundle( GAME_FILE );

		for (Actor a : new ArrayList<>( Actor.all() )) {
			Actor.remove( a );
		}
		Actor.clear();
		// Actors are cleared and the ID counter restored before the hero and other objects are
		// read from the bundle.
		Actor.restoreNextID( bundle );

		seed = bundle.getLong( SEED );
		challenges = bundle.getInt( CHALLENGES );
		depth = bundle.getInt( DEPTH );
		branch = bundle.getInt( BRANCH );
		gold = bundle.getInt( GOLD );
		energy = bundle.getInt( ENERGY );
		// Older saves without this key get -1, meaning no chapter-one branch.
		chapterBranch = bundle.contains( CHAPTER_BRANCH ) ? bundle.getInt( CHAPTER_BRANCH ) : -1;

		ForestRanger.Quest.restoreFromBundle( bundle.getBundle( FOREST_RANGER ) );
		JungleAlchemist.Quest.restoreFromBundle( bundle.getBundle( JUNGLE_ALCH ) );
		ClockTowerLibraryQuest.restoreFromBundle( bundle.getBundle( LIBRARY_QUEST ) );
		CustomRoomGenerator.restoreRoomsFromBundle( bundle );

		Potion.restore( bundle.getBundle( POTIONS ) );
		Scroll.restore( bundle.getBundle( SCROLLS ) );
		Ring.restore( bundle.getBundle( RINGS ) );

		Statistics.restoreFromBundle( bundle.getBundle( STATISTICS ) );
		Badges.loadLocal( bundle.getBundle( BADGES ) );
		Notes.restoreFromBundle( bundle.getBundle( NOTES ) );

		//saves from before weather was kept per floor carry one weather for the whole run
		if (bundle.contains( LEGACY_WEATHER )) {
			WeatherManager.setLegacyGlobalWeather( bundle.getBundle( LEGACY_WEATHER ) );
		}

		hero = (Hero) bundle.get( HERO );
		hero.live();
		TestModeBridge.ensureTestBagItems( hero );

		quickslot.reset();
		quickslot.restorePlaceholders( bundle.getBundle( QUICKSLOT ) );

		// No floor is loaded here, so the caller must follow with loadLevel or newLevel and then
		// switchLevel.
		level = null;
	}

	/** The saved floor at the current depth and branch, or null if it was never made. */
	public static Level loadLevel() {
		File f = file( levelFile( depth, branch ) );
		// A missing file means the floor was never made, and a read error is reported and also
		// gives null. In both cases travel and fall generate a new floor.
		if (!f.exists()) {
			return null;
		}
		try {
			Bundle bundle = readBundle( levelFile( depth, branch ) );
			return (Level) bundle.get( LEVEL );
		} catch (IOException e) {
			ObleTraDungeon.reportException( e );
			return null;
		}
	}

	public static void deleteGame() {
		// Deletes every file in the save directory, which covers game.dat and all floor files.
		File dir = file( GAME_FILE ).getParentFile();
		if (dir != null && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
		}
	}
}
