/*
 * Holds one dungeon floor as a flat cell array, with parallel flag arrays derived from the
 * terrain, plus what lies and lives on it. create seeds the generator from the depth, picks a
 * feeling, retries build until it succeeds, then derives the flags, hides buried walls, creates
 * mobs and items, and generates weather. Terrain changes go through set, which rewrites one cell's
 * flags and refreshes its neighbours' open-space and discoverable marks. Restoring rebuilds the
 * flag maps from the saved map and drops traps whose cell no longer holds trap terrain.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.LockedFloor;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobSpawner;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.features.Door;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.BlocksItems;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.DarkStatueTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.SolidProp;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintManager;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Music;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;
import com.watabou.utils.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * One floor: its terrain map and the flag maps derived from it, what lies and lives on it
 * (heaps, mobs, blobs, plants, traps, custom tiles), its transitions and its weather.
 */
public abstract class Level implements Bundlable {

	public enum Feeling {
		NONE,
		CHASM,
		WATER,
		GRASS,
		DARK,
		LARGE,
		TRAPS,
		SECRETS
	}

	/**
	 * length is width * height; cell i sits at x = i % width, y = i / width.
	 */
	protected int width;
	protected int height;
	protected int length;

	public int[] map;
	public boolean[] visited;
	public boolean[] mapped;
	/**
	 * True where a cell is not a wall, or is a wall touching a non-wall cell; cleanWalls and set
	 * keep it current.
	 */
	public boolean[] discoverable;

	/**
	 * create halves this on DARK floors, rounding, so 8 becomes 4.
	 */
	public int viewDistance = 8;

	public boolean[] heroFOV;

	public boolean[] passable;
	public boolean[] losBlocking;
	public boolean[] flamable;
	public boolean[] secret;
	public boolean[] solid;
	public boolean[] avoid;
	public boolean[] water;
	public boolean[] pit;
	/**
	 * True on a non-solid inner cell that has a free pair of opposite neighbours; see
	 * updateOpenSpace.
	 */
	public boolean[] openSpace;

	public Feeling feeling = Feeling.NONE;

	//the cells of the first entrance and exit, as the builder placed them
	public int entrance;
	public int exit;

	public ArrayList<LevelTransition> transitions = new ArrayList<>();

	public boolean locked = false;

	public HashSet<Mob> mobs = new HashSet<>();
	public SparseArray<Heap> heaps = new SparseArray<>();
	public HashMap<Class<? extends Blob>, Blob> blobs = new HashMap<>();
	public SparseArray<Plant> plants = new SparseArray<>();
	public SparseArray<Trap> traps = new SparseArray<>();
	public HashSet<CustomTilemap> customTiles = new HashSet<>();
	public HashSet<CustomTilemap> customWalls = new HashSet<>();

	/**
	 * Items that rooms ask for while building; findPrizeItem hands them out, and create resets the
	 * list before each build attempt.
	 */
	protected ArrayList<Item> itemsToSpawn = new ArrayList<>();

	protected Group visuals;
	protected Group wallVisuals;

	public int color1 = 0x004400;
	public int color2 = 0x88CC44;

	//the hidden entrance of a sub-floor (see SubFloors), -1 when the floor has none
	public int subEntrance = -1;
	public boolean subEntranceFound = false;
	public int subBranch = -1;

	protected FloorWeather weather;

	/**
	 * A queue of mob classes taken from the front by createMob and refilled from MobSpawner's
	 * rotation when it runs empty; it is saved so the order survives a reload.
	 */
	private ArrayList<Class<? extends Mob>> mobsToSpawn = new ArrayList<>();

	private static final String WIDTH         = "width";
	private static final String HEIGHT        = "height";
	private static final String MAP           = "map";
	private static final String VISITED       = "visited";
	private static final String MAPPED        = "mapped";
	private static final String TRANSITIONS   = "transitions";
	private static final String ENTRANCE     = "entrance";
	private static final String EXIT          = "exit";
	private static final String LOCKED        = "locked";
	private static final String HEAPS         = "heaps";
	private static final String PLANTS        = "plants";
	private static final String TRAPS         = "traps";
	private static final String CUSTOM_TILES  = "customTiles";
	private static final String CUSTOM_WALLS  = "customWalls";
	private static final String MOBS          = "mobs";
	private static final String BLOBS         = "blobs";
	private static final String FEELING       = "feeling";
	private static final String VIEW_DISTANCE = "view_distance";
	private static final String SUB_ENTRANCE  = "sub_entrance";
	private static final String SUB_FOUND     = "sub_entrance_found";
	private static final String SUB_BRANCH    = "sub_branch";
	private static final String WEATHER       = "weather";
	private static final String MOBS_TO_SPAWN = "mobs_to_spawn";
	private static final String FOOTPRINTS    = "snow_footprints";

	public void create() {

		// Generation draws from a generator seeded for this depth, so the same seed and depth
		// rebuild the same floor. The pop must follow, and weather is generated after it, outside
		// that seeded sequence.
		Random.pushGenerator( Dungeon.seedCurDepth() );

		// Only non-boss RegularLevels get a random feeling: one in four gets WATER, GRASS or DARK.
		if (this instanceof RegularLevel && !Dungeon.bossLevel()) {
			if (Random.Int( 4 ) == 0) {
				feeling = Random.oneOf( Feeling.WATER, Feeling.GRASS, Feeling.DARK );
			}
			if (feeling == Feeling.DARK) {
				viewDistance = Math.round( viewDistance / 2f );
			}
		}

		// build may fail. Each retry starts from zero size and empty contents, so nothing from a
		// failed attempt carries into the next.
		do {
			width = height = length = 0;
			clearContents();
			itemsToSpawn = new ArrayList<>();
		} while (!build());

		// Flags are derived once the map is final; helpers used for placement, such as
		// randomRespawnCell and drop, read them.
		buildFlagMaps();
		cleanWalls();

		createMobs();
		createItems();

		Random.popGenerator();

		WeatherManager.generateWeatherForLevel( this );
	}

	/**
	 * Allocates every per-cell array afresh and fills the map with wall, or with chasm on a CHASM
	 * floor, so any earlier contents are lost. PathFinder is resized to the same dimensions.
	 */
	public void setSize( int w, int h ) {
		width = w;
		height = h;
		length = w * h;

		map = new int[length];
		Arrays.fill( map, feeling == Feeling.CHASM ? Terrain.CHASM : Terrain.WALL );

		visited     = new boolean[length];
		mapped      = new boolean[length];
		discoverable= new boolean[length];
		heroFOV     = new boolean[length];

		passable    = new boolean[length];
		losBlocking = new boolean[length];
		flamable    = new boolean[length];
		secret      = new boolean[length];
		solid       = new boolean[length];
		avoid       = new boolean[length];
		water       = new boolean[length];
		pit         = new boolean[length];
		openSpace   = new boolean[length];

		PathFinder.setMapSize( w, h );
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public int length() {
		return length;
	}

	public String tilesTex() {
		return null;
	}

	public String waterTex() {
		return null;
	}

	abstract protected boolean build();

	abstract protected void createMobs();

	abstract protected void createItems();

	public void playLevelMusic() {
		Music.INSTANCE.end();
	}

	public FloorWeather weather() {
		return weather;
	}

	public void setWeather( FloorWeather weather ) {
		this.weather = weather;
	}

	// ---- transitions ----

	public int entrance() {
		// A REGULAR_ENTRANCE transition takes precedence; the stored field is used only when no
		// such transition exists.
		LevelTransition t = getTransition( LevelTransition.Type.REGULAR_ENTRANCE );
		return t != null ? t.cell() : entrance;
	}

	public int exit() {
		LevelTransition t = getTransition( LevelTransition.Type.REGULAR_EXIT );
		return t != null ? t.cell() : exit;
	}

	public LevelTransition getTransition( LevelTransition.Type type ) {
		for (LevelTransition t : transitions) {
			// Returns the first transition of that type in list order.
			if (t.type == type) return t;
		}
		return null;
	}

	public LevelTransition getTransition( int cell ) {
		// Matches by area, so a transition covering several cells is found from any of them.
		Point p = cellToPoint( cell );
		for (LevelTransition t : transitions) {
			if (t.inside( p )) return t;
		}
		return null;
	}

	/** Leaves this floor through the given transition; false when it can't be used now. */
	public boolean activateTransition( Hero hero, LevelTransition transition ) {
		//the way up out of the dungeon stays shut, and a sealed floor keeps the hero in
		if (locked || transition.destDepth < 1) {
			return false;
		}
		Dungeon.travel( hero, transition );
		return true;
	}

	// ---- sub-floor entrance ----

	/** Keeps the flags of the hidden sub-floor entrance cell in step with whether it was found. */
	public void applySubEntranceFlags() {
		// Out-of-range positions, including -1 for a floor without a sub-floor, are ignored.
		if (subEntrance < 0 || subEntrance >= length) return;
		// The cell stays secret until it is found, and it is always discoverable.
		secret[subEntrance] = !subEntranceFound;
		discoverable[subEntrance] = true;
	}

	// ---- mobs ----

	public Mob createMob() {
		// An empty queue is refilled with the rotation for the current depth, and null comes back
		// if that is empty too. For example, a rotation of three classes serves three calls, and
		// the fourth call fetches a new rotation.
		if (mobsToSpawn == null || mobsToSpawn.isEmpty()) {
			mobsToSpawn = MobSpawner.getMobRotation( Dungeon.depth );
		}
		if (mobsToSpawn == null || mobsToSpawn.isEmpty()) return null;
		return Reflection.newInstance( mobsToSpawn.remove( 0 ) );
	}

	public Actor addRespawner() {
		// An existing MobSpawner among the actors is returned, so at most one is added by this
		// method.
		for (Actor a : Actor.all()) {
			if (a instanceof MobSpawner) return a;
		}
		MobSpawner spawner = new MobSpawner();
		Actor.add( spawner );
		return spawner;
	}

	public int randomRespawnCell( Char ch ) {
		int cell;
		int count = 0;
		do {
			// Gives up after 30 random picks and returns -1, so callers must handle a failed
			// search.
			if (++count > 30) {
				return -1;
			}
			// A pick is rejected when it is in the hero's view on the floor being played, not
			// passable, solid, a pit, occupied by a char or a mob, or covered by a solid prop.
			cell = Random.Int( length() );
		} while ((Dungeon.level == this && heroFOV[cell])
				|| !passable[cell]
				|| solid[cell]
				|| pit[cell]
				|| Actor.findChar( cell ) != null
				|| findMob( cell ) != null
				|| isSolidPropCell( cell ));
		return cell;
	}

	public Mob findMob( int pos ) {
		for (Mob mob : mobs) {
			if (mob.pos == pos) return mob;
		}
		return null;
	}

	// ---- items ----

	public void addItemToSpawn( Item item ) {
		if (item != null) {
			itemsToSpawn.add( item );
		}
	}

	/** Takes one of the items the rooms asked for, or null when there is none left. */
	public Item findPrizeItem() {
		// A null match accepts any item.
		return findPrizeItem( null );
	}

	public Item findPrizeItem( Class<? extends Item> match ) {
		for (Item item : itemsToSpawn) {
			if (match == null || match.isInstance( item )) {
				// The item is removed and returned at once, so iteration never continues after the
				// removal.
				itemsToSpawn.remove( item );
				return item;
			}
		}
		return null;
	}

	public Heap drop( Item item, int cell ) {

		// A null item creates no heap in the level and drops nothing.
		if (item == null) {
			//a heap with nothing in it, so that callers chaining .sprite keep working
			Heap heap = new Heap();
			heap.pos = cell;
			return heap;
		}

		// On a solid, pit or well cell, or a cell held by a char that blocks items, the item moves
		// to the first suitable of its 8 neighbours in PathFinder order. If none qualifies, it
		// stays on the original cell.
		if (solid[cell] || pit[cell] || map[cell] == Terrain.WELL
				|| Actor.findChar( cell ) instanceof BlocksItems) {
			//the item rolls to a free neighbouring cell, if there is one
			for (int n : PathFinder.NEIGHBOURS8) {
				int c = cell + n;
				if (insideMap( c ) && passable[c] && !pit[c] && !solid[c]
						&& !(Actor.findChar( c ) instanceof BlocksItems)) {
					cell = c;
					break;
				}
			}
		}

		Heap heap = heaps.get( cell );
		if (heap == null) {
			heap = new Heap();
			// A new heap counts as seen only when it lands in the hero's current view on this
			// floor.
			heap.seen = Dungeon.level == this && heroFOV[cell];
			heap.pos = cell;
			heap.drop( item );
			heaps.put( cell, heap );
			if (Dungeon.level == this && GameScene.scene != null) {
				GameScene.add( heap );
			}
		} else {
			heap.drop( item );
		}

		// Dropping on the floor being played presses the cell, so a trap, grass or plant there
		// reacts.
		if (Dungeon.level == this) {
			pressCell( cell );
		}

		return heap;
	}

	// ---- plants ----

	public Plant plant( Plant.Seed seed, int pos ) {

		// Under the no-herbalism challenge nothing is planted and null is returned.
		if (Dungeon.isChallenged( com.obletra.shatteredpixeldungeon.Challenges.NO_HERBALISM )) {
			return null;
		}

		Plant plant = plants.get( pos );
		if (plant != null) {
			// Any existing plant withers first, leaving one plant per cell.
			plant.wither();
		}

		// Soft ground such as grass, floor and embers turns to grass before the seed is placed;
		// other terrain keeps its type.
		if (map[pos] == Terrain.HIGH_GRASS || map[pos] == Terrain.FURROWED_GRASS
				|| map[pos] == Terrain.EMPTY || map[pos] == Terrain.EMBERS
				|| map[pos] == Terrain.EMPTY_DECO) {
			set( pos, Terrain.GRASS, this );
			if (Dungeon.level == this) GameScene.updateMap( pos );
		}

		plant = seed.couch( pos, this );
		plants.put( pos, plant );

		if (Dungeon.level == this && GameScene.scene != null) {
			GameScene.updateMap( pos );
		}

		return plant;
	}

	public void uproot( int pos ) {
		plants.remove( pos );
		if (Dungeon.level == this && GameScene.scene != null) {
			GameScene.updateMap( pos );
		}
	}

	// ---- traps ----

	public Trap setTrap( Trap trap, int pos ) {
		// Any trap already on the cell is replaced.
		Trap existing = traps.get( pos );
		if (existing != null) {
			traps.remove( pos );
		}
		trap.set( pos );
		traps.put( pos, trap );
		if (Dungeon.level == this && GameScene.scene != null) {
			GameScene.updateMap( pos );
		}
		return trap;
	}

	/**
	 * Only the terrain changes; set keeps the Trap object, because INACTIVE_TRAP is one of the
	 * three trap terrains it spares.
	 */
	public void disarmTrap( int pos ) {
		set( pos, Terrain.INACTIVE_TRAP, this );
		if (Dungeon.level == this) GameScene.updateMap( pos );
	}

	// ---- terrain ----

	public static void set( int cell, int terrain ) {
		set( cell, terrain, Dungeon.level );
	}

	/**
	 * Updates one cell and everything derived from it: trap removal for non-trap terrain, the flag
	 * arrays from Terrain.flags, solid props, the sub-floor entrance, and the open-space and
	 * discoverable marks of the cell and its 8 neighbours.
	 */
	public static void set( int cell, int terrain, Level level ) {
		level.map[cell] = terrain;

		if (terrain != Terrain.TRAP && terrain != Terrain.SECRET_TRAP && terrain != Terrain.INACTIVE_TRAP) {
			level.traps.remove( cell );
		}

		int flags = Terrain.flags[terrain];
		level.passable[cell]    = (flags & Terrain.PASSABLE) != 0;
		level.losBlocking[cell] = (flags & Terrain.LOS_BLOCKING) != 0;
		level.flamable[cell]    = (flags & Terrain.FLAMABLE) != 0;
		level.secret[cell]      = (flags & Terrain.SECRET) != 0;
		level.solid[cell]       = (flags & Terrain.SOLID) != 0;
		level.avoid[cell]       = (flags & Terrain.AVOID) != 0;
		level.pit[cell]         = (flags & Terrain.PIT) != 0;
		level.water[cell]       = terrain == Terrain.WATER;

		// A solid prop overrides the terrain flags, so the cell stays blocked whatever terrain
		// lies under it.
		if (level.isSolidPropCell( cell )) {
			level.solid[cell] = true;
			level.passable[cell] = false;
		}

		if (cell == level.subEntrance) {
			level.applySubEntranceFlags();
		}

		// Neighbours are checked only against the array bounds; updateOpenSpace rejects border
		// cells itself.
		for (int i : PathFinder.NEIGHBOURS9) {
			int c = cell + i;
			if (c >= 0 && c < level.length()) {
				level.updateOpenSpace( c );
				level.updateDiscoverable( c );
			}
		}

		// Weather reacts only to changes on the floor being played.
		if (level == Dungeon.level) {
			WeatherManager.onTerrainChanged( cell );
		}
	}

	/**
	 * Rebuilds every flag from the map, then applies solid props, the walled border, open space,
	 * blob adjustments and the sub-floor entrance. Each later step overrides the earlier ones, so
	 * the order matters.
	 */
	public void buildFlagMaps() {

		for (int i = 0; i < length(); i++) {
			int flags = Terrain.flags[map[i]];
			passable[i]    = (flags & Terrain.PASSABLE) != 0;
			losBlocking[i] = (flags & Terrain.LOS_BLOCKING) != 0;
			flamable[i]    = (flags & Terrain.FLAMABLE) != 0;
			secret[i]      = (flags & Terrain.SECRET) != 0;
			solid[i]       = (flags & Terrain.SOLID) != 0;
			avoid[i]       = (flags & Terrain.AVOID) != 0;
			water[i]       = (flags & Terrain.LIQUID) != 0;
			pit[i]         = (flags & Terrain.PIT) != 0;
		}

		// Each solid prop marks its cells solid and impassable; every prop is tested against every
		// cell.
		for (CustomTilemap ct : customTiles.toArray( new CustomTilemap[0] )) {
			if (ct instanceof SolidProp) {
				for (int i = 0; i < length(); i++) {
					if (((SolidProp) ct).solidAt( i )) {
						solid[i] = true;
						passable[i] = false;
					}
				}
			}
		}

		//the border of the map is never walkable
		int lastRow = length() - width();
		// Top and bottom rows; the next loop covers the left and right columns of the rows
		// between. On a 5x4 map, cells 0-4 and 15-19 are set here, then 5, 9, 10 and 14.
		for (int i = 0; i < width(); i++) {
			passable[i] = avoid[i] = false;
			losBlocking[i] = solid[i] = true;
			passable[lastRow + i] = avoid[lastRow + i] = false;
			losBlocking[lastRow + i] = solid[lastRow + i] = true;
		}
		for (int i = width(); i < lastRow; i += width()) {
			passable[i] = avoid[i] = false;
			losBlocking[i] = solid[i] = true;
			passable[i + width() - 1] = avoid[i + width() - 1] = false;
			losBlocking[i + width() - 1] = solid[i + width() - 1] = true;
		}

		// Runs after the border is walled, so edge cells see solid neighbours.
		for (int i = 0; i < length(); i++) {
			updateOpenSpace( i );
		}

		for (Blob b : blobs.values()) {
			b.onBuildFlagMaps( this );
		}

		// Runs last, so the terrain flags set above do not override the entrance's secret flag.
		applySubEntranceFlags();
	}

	private void updateOpenSpace( int cell ) {
		// Border and solid cells are never open; the insideMap check also keeps the neighbour
		// indices a and b inside the array.
		if (!insideMap( cell ) || solid[cell]) {
			openSpace[cell] = false;
			return;
		}
		//a cell is open space when at least one pair of opposite neighbours is free
		for (int i = 0; i < 4; i++) {
			// Entries i and i + 4 of CIRCLE8 are treated as opposite neighbours, for example 0
			// with 4.
			int a = cell + PathFinder.CIRCLE8[i];
			int b = cell + PathFinder.CIRCLE8[i + 4];
			if (!solid[a] && !solid[b]) {
				openSpace[cell] = true;
				return;
			}
		}
		openSpace[cell] = false;
	}

	private void updateDiscoverable( int cell ) {
		// Does nothing before the array exists.
		if (discoverable == null) return;
		// Any non-wall cell is discoverable. A plain or decorated wall is discoverable only when
		// one of its 9 cells, itself included, is not a wall, so walls buried in rock stay
		// undiscoverable.
		if (map[cell] != Terrain.WALL && map[cell] != Terrain.WALL_DECO) {
			discoverable[cell] = true;
			return;
		}
		boolean d = false;
		for (int n : PathFinder.NEIGHBOURS9) {
			int c = cell + n;
			if (c >= 0 && c < length && map[c] != Terrain.WALL && map[c] != Terrain.WALL_DECO) {
				d = true;
				break;
			}
		}
		discoverable[cell] = d;
	}

	/** A wall is worth showing on the map only when it borders something that isn't wall. */
	public void cleanWalls() {
		// Reallocates the array when it is missing or sized for a different map.
		if (discoverable == null || discoverable.length != length) {
			discoverable = new boolean[length];
		}
		for (int i = 0; i < length(); i++) {
			updateDiscoverable( i );
		}
	}

	public boolean isSolidPropCell( int cell ) {
		for (CustomTilemap ct : customTiles.toArray( new CustomTilemap[0] )) {
			if (ct instanceof SolidProp && ((SolidProp) ct).solidAt( cell )) {
				return true;
			}
		}
		return false;
	}

	/** True where a dark statue stands: its tile is on the cell and the statue is still there. */
	public boolean isDarkActiveStatue( int cell ) {
		// Only statue terrain qualifies, so a DarkStatueTile on a cell that no longer holds a
		// statue doesn't count.
		if (map[cell] != Terrain.STATUE && map[cell] != Terrain.STATUE_SP) return false;
		for (CustomTilemap ct : customTiles.toArray( new CustomTilemap[0] )) {
			if (ct instanceof DarkStatueTile && ((DarkStatueTile) ct).cell == cell) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Floods a cell with water when its terrain can take it (open floor, grass, embers), or any
	 * open cell when forced; false when the cell stayed as it was.
	 */
	public boolean setCellToWater( boolean force, int cell ) {
		// Solid cells, pits, stairs and transitions are never flooded, and a cell that is already
		// water returns false.
		if (noFloodCell( cell )) return false;
		int t = map[cell];
		if (t == Terrain.WATER) return false;
		boolean floodable = t == Terrain.EMPTY || t == Terrain.EMPTY_DECO || t == Terrain.EMPTY_SP
				|| t == Terrain.GRASS || t == Terrain.HIGH_GRASS || t == Terrain.FURROWED_GRASS
				|| t == Terrain.EMBERS;
		// Forcing extends flooding to any passable cell without a trap; a passable cell of other
		// terrain floods only when forced and trap-free.
		if (!floodable && !(force && passable[cell] && traps.get( cell ) == null)) {
			return false;
		}
		set( cell, Terrain.WATER, this );
		return true;
	}

	/** Cells that rising water must leave dry. */
	public boolean noFloodCell( int cell ) {
		return solid[cell] || pit[cell]
				|| map[cell] == Terrain.ENTRANCE || map[cell] == Terrain.ENTRANCE_SP
				|| map[cell] == Terrain.EXIT || map[cell] == Terrain.UNLOCKED_EXIT
				|| getTransition( cell ) != null;
	}

	/** Tiles the hero can't be placed on when arriving. */
	public boolean invalidHeroPos( int tile ) {
		// Any one of the three conditions rules the tile out.
		return !passable[tile] || pit[tile] || solid[tile];
	}

	/** Lets a floor take over the hero stepping into a chasm cell; true if it did. */
	public boolean interceptHeroChasmStep( Hero hero, int cell ) {
		// The base floor never intercepts; a subclass can override this to handle the step itself.
		return false;
	}

	/** Lets a floor take over the hero falling at pos; true if it did. */
	public boolean interceptHeroChasmFall( Hero hero, int pos ) {
		return false;
	}

	/** Burns away what can burn on the cell (grass, doors, shelves, barrels): embers are left. */
	public void destroy( int pos ) {
		// Only flammable terrain turns to embers, while a plant on the cell withers either way.
		if (flamable[pos]) {
			set( pos, Terrain.EMBERS, this );
		}
		Plant plant = plants.get( pos );
		if (plant != null) {
			plant.wither();
		}
	}

	/** A boss locks the floor: the hero's regeneration then lasts only while the fight goes on. */
	public void seal() {
		// Sealing twice does nothing; the LockedFloor buff is added only on the first call and
		// only when a hero exists.
		if (!locked) {
			locked = true;
			if (Dungeon.hero != null) Buff.affect( Dungeon.hero, LockedFloor.class );
		}
	}

	public void unseal() {
		// Mirrors seal: the buff is removed only when the floor was locked.
		if (locked) {
			locked = false;
			if (Dungeon.hero != null) Buff.detach( Dungeon.hero, LockedFloor.class );
		}
	}

	public void discover( int cell ) {
		// Terrain.discover gives the revealed form of a terrain; set runs only when it differs,
		// and a trap on the cell is revealed either way.
		int oldValue = map[cell];
		int newValue = Terrain.discover( oldValue );
		if (oldValue != newValue) {
			set( cell, newValue, this );
		}
		Trap trap = traps.get( cell );
		if (trap != null) {
			trap.reveal();
		}
		// The sub-floor hook fires only on the first discovery of the hidden entrance.
		if (cell == subEntrance && !subEntranceFound) {
			com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors.onEntranceFound( this );
		}
		if (Dungeon.level == this && GameScene.scene != null) {
			GameScene.updateMap( cell );
		}
	}

	// ---- stepping ----

	public void occupyCell( Char ch ) {
		// A dead char triggers nothing.
		if (!ch.isAlive()) return;

		if (this == Dungeon.level) {
			//a door opens for whoever steps in, and falls shut behind whoever stepped out
			if (map[ch.pos] == Terrain.DOOR) {
				Door.enter( ch.pos );
			}
			// Each open door among the 8 neighbours gets Door.leave.
			for (int n : PathFinder.NEIGHBOURS8) {
				int c = ch.pos + n;
				if (c >= 0 && c < length && map[c] == Terrain.OPEN_DOOR) {
					Door.leave( c );
				}
			}
		}

		// Flying chars press nothing, so traps, grass and plants don't react to them.
		if (!ch.flying) {
			pressCell( ch.pos, ch );
		}
		// Only the hero's steps mark cells visited.
		if (ch == Dungeon.hero) {
			visited[ch.pos] = true;
		}
	}

	public void pressCell( int cell ) {
		pressCell( cell, Actor.findChar( cell ) );
	}

	private void pressCell( int cell, Char ch ) {

		// A pit cell with no char on it is skipped entirely.
		if (pit[cell] && ch == null) {
			return;
		}

		Trap trap = traps.get( cell );
		if (trap != null && trap.active) {
			// A hook may absorb a trap stepped on by the hero. Otherwise a visible trap in the
			// hero's view is revealed and then fires.
			if (ch instanceof Hero && GameHooks.triggerTrapTrigger( (Hero) ch, trap, cell )) {
				trap = null;
			} else {
				if (trap.visible && Dungeon.level == this && heroFOV[cell]) {
					trap.reveal();
				}
				trap.trigger();
			}
		}

		switch (map[cell]) {
			case Terrain.HIGH_GRASS:
			case Terrain.FURROWED_GRASS:
				// High or furrowed grass is trampled unless a hook keeps it for that char; a
				// secret trap tile is discovered on contact.
				if (ch != null && GameHooks.triggerPreserveTallGrass( ch, cell )) break;
				trample( cell, ch );
				break;
			case Terrain.SECRET_TRAP:
				discover( cell );
				break;
		}

		// A plant on the cell fires after the trap and terrain effects.
		Plant plant = plants.get( cell );
		if (plant != null) {
			plant.trigger();
		}
	}

	private void trample( int cell, Char ch ) {
		set( cell, Terrain.GRASS, this );
		if (Dungeon.level == this && GameScene.scene != null) {
			GameScene.updateMap( cell );
		}
		// Only a char trampling a cell without a heap can find a seed. The base chance is 1/25, or
		// 4%, and hooks may change it.
		if (ch != null && heaps.get( cell ) == null) {
			float seedChance = GameHooks.triggerGrassLootChance( ch, GameHooks.GrassLoot.SEED, 1 / 25f );
			if (Random.Float() < seedChance) {
				Item seed = Generator.random( Generator.Category.SEED );
				if (seed != null) drop( seed, cell );
			}
		}
	}

	// ---- field of view ----

	public void updateFieldOfView( Char c, boolean[] fieldOfView ) {

		// The array is cleared first, so a char off the map sees nothing.
		Arrays.fill( fieldOfView, false );

		if (c.pos < 0 || c.pos >= length) return;

		int distance = viewDistance;
		if (c instanceof Hero) {
			// The hero's sight comes from its own viewDistance passed through hooks; other chars
			// use the floor's viewDistance.
			distance = GameHooks.triggerViewDistance( (Hero) c, ((Hero) c).viewDistance );
		}

		castShadow( c.pos, distance, losBlocking, fieldOfView );

		//the movement hooks work on the hero's view, given its base sight without bonus-only hooks
		if (c instanceof Hero) {
			int base = GameHooks.triggerBaseViewDistance( (Hero) c, ((Hero) c).viewDistance );
			GameHooks.postProcessHeroFOV( fieldOfView, losBlocking, base, distance );
		}
	}

	/** Recursive shadowcasting over the 8 octants around the viewer. */
	private void castShadow( int origin, int distance, boolean[] blocking, boolean[] fov ) {
		// On a map 32 wide, cell 70 gives x = 6, y = 2.
		int ox = origin % width;
		int oy = origin / width;
		fov[origin] = true;
		for (int oct = 0; oct < 8; oct++) {
			scanOctant( ox, oy, distance, 1, 1f, 0f, oct, blocking, fov );
		}
	}

	/**
	 * Each row is a transform (xx, xy, yx, yy) that maps octant-local dx, dy to map x, y.
	 */
	private static final int[][] OCTANTS = {
			{ 1, 0, 0, 1 }, { 0, 1, 1, 0 }, { 0, -1, 1, 0 }, { -1, 0, 0, 1 },
			{ -1, 0, 0, -1 }, { 0, -1, -1, 0 }, { 0, 1, -1, 0 }, { 1, 0, 0, -1 }
	};

	private void scanOctant( int ox, int oy, int radius, int row, float start, float end,
							int oct, boolean[] blocking, boolean[] fov ) {
		// An empty slope window ends the scan.
		if (start < end) return;
		int xx = OCTANTS[oct][0], xy = OCTANTS[oct][1], yx = OCTANTS[oct][2], yy = OCTANTS[oct][3];
		float newStart = 0f;
		for (int j = row; j <= radius; j++) {
			boolean blocked = false;
			// dx runs across row j from -j to 0. lSlope and rSlope are the slopes of the cell's
			// edges; cells right of the window are skipped, and the first cell left of it ends the
			// row.
			for (int dx = -j; dx <= 0; dx++) {
				int dy = -j;
				float lSlope = (dx - 0.5f) / (dy + 0.5f);
				float rSlope = (dx + 0.5f) / (dy - 0.5f);
				if (start < rSlope) continue;
				if (end > lSlope) break;

				int x = ox + dx * xx + dy * xy;
				int y = oy + dx * yx + dy * yy;
				// Cells off the map are skipped but do not end the row.
				if (x < 0 || y < 0 || x >= width || y >= height) continue;
				int cell = x + y * width;

				// A round radius with some slack: with radius 8, cells up to squared distance 72
				// are lit, so (-6, -6) at 72 is in and (-7, -6) at 85 is out.
				if (dx * dx + dy * dy <= radius * radius + radius) {
					fov[cell] = true;
				}

				// Inside a run of blockers, newStart moves past each blocker, and the first open
				// cell narrows start to it.
				if (blocked) {
					if (blocking[cell]) {
						newStart = rSlope;
					} else {
						blocked = false;
						start = newStart;
					}
				} else if (blocking[cell] && j < radius) {
					// Entering a blocker starts a recursive scan of the rows beyond, limited to
					// the part of the window before this cell.
					blocked = true;
					scanOctant( ox, oy, radius, j + 1, start, lSlope, oct, blocking, fov );
					newStart = rSlope;
				}
			}
			// A row that ends on a blocker has left the rest of the octant to the recursion.
			if (blocked) break;
		}
	}

	// ---- geometry ----

	public int distance( int a, int b ) {
		// Chebyshev distance: cells at (1,1) and (4,3) are 3 apart, because diagonal steps count
		// the same as straight ones.
		int ax = a % width();
		int ay = a / width();
		int bx = b % width();
		int by = b / width();
		return Math.max( Math.abs( ax - bx ), Math.abs( ay - by ) );
	}

	public boolean adjacent( int a, int b ) {
		return distance( a, b ) == 1;
	}

	/**
	 * Euclidean distance: (1,1) to (4,3) is sqrt(9 + 4), about 3.61.
	 */
	public float trueDistance( int a, int b ) {
		int ax = a % width();
		int ay = a / width();
		int bx = b % width();
		int by = b / width();
		return (float) Math.sqrt( Math.pow( Math.abs( ax - bx ), 2 ) + Math.pow( Math.abs( ay - by ), 2 ) );
	}

	/**
	 * On a map 10 wide with length 100, cells 0-9, 90-99 and those with x equal to 0 or 9 are
	 * outside.
	 */
	public boolean insideMap( int tile ) {
		//the outermost ring of cells is never inside
		return tile >= width() && tile < length() - width()
				&& tile % width() != 0 && tile % width() != width() - 1;
	}

	public Point cellToPoint( int cell ) {
		return new Point( cell % width(), cell / width() );
	}

	public int pointToCell( Point p ) {
		return p.x + p.y * width();
	}

	// ---- texts ----

	public String tileName( int tile ) {
		// A secret trap reads as floor and a secret door as wall; unlisted terrain gets the
		// default name.
		switch (tile) {
			case Terrain.CHASM:
				return Messages.get( Level.class, "chasm_name" );
			case Terrain.EMPTY:
			case Terrain.EMPTY_SP:
			case Terrain.EMPTY_DECO:
			case Terrain.SECRET_TRAP:
				return Messages.get( Level.class, "floor_name" );
			case Terrain.GRASS:
				return Messages.get( Level.class, "grass_name" );
			case Terrain.WATER:
				return Messages.get( Level.class, "water_name" );
			case Terrain.WALL:
			case Terrain.WALL_DECO:
			case Terrain.SECRET_DOOR:
				return Messages.get( Level.class, "wall_name" );
			case Terrain.DOOR:
				return Messages.get( Level.class, "closed_door_name" );
			case Terrain.OPEN_DOOR:
				return Messages.get( Level.class, "open_door_name" );
			case Terrain.ENTRANCE:
			case Terrain.ENTRANCE_SP:
				return Messages.get( Level.class, "entrace_name" );
			case Terrain.EXIT:
			case Terrain.UNLOCKED_EXIT:
				return Messages.get( Level.class, "exit_name" );
			case Terrain.LOCKED_EXIT:
				return Messages.get( Level.class, "locked_exit_name" );
			case Terrain.EMBERS:
				return Messages.get( Level.class, "embers_name" );
			case Terrain.FURROWED_GRASS:
				return Messages.get( Level.class, "furrowed_grass_name" );
			case Terrain.LOCKED_DOOR:
				return Messages.get( Level.class, "locked_door_name" );
			case Terrain.CRYSTAL_DOOR:
				return Messages.get( Level.class, "crystal_door_name" );
			case Terrain.PEDESTAL:
				return Messages.get( Level.class, "pedestal_name" );
			case Terrain.BARRICADE:
				return Messages.get( Level.class, "barricade_name" );
			case Terrain.HIGH_GRASS:
				return Messages.get( Level.class, "high_grass_name" );
			case Terrain.WELL:
				return Messages.get( Level.class, "well_name" );
			case Terrain.EMPTY_WELL:
				return Messages.get( Level.class, "empty_well_name" );
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return Messages.get( Level.class, "statue_name" );
			case Terrain.BOOKSHELF:
				return Messages.get( Level.class, "bookshelf_name" );
			case Terrain.ALCHEMY:
				return Messages.get( Level.class, "alchemy_name" );
			case Terrain.TRAP:
			case Terrain.INACTIVE_TRAP:
				return Messages.get( Level.class, "trap_name" );
			default:
				return Messages.get( Level.class, "default_name" );
		}
	}

	public String tileDesc( int tile ) {
		switch (tile) {
			case Terrain.CHASM:
				return Messages.get( Level.class, "chasm_desc" );
			case Terrain.WATER:
				return Messages.get( Level.class, "water_desc" );
			case Terrain.ENTRANCE:
			case Terrain.ENTRANCE_SP:
				return Messages.get( Level.class, "entrance_desc" );
			case Terrain.EXIT:
			case Terrain.UNLOCKED_EXIT:
				return Messages.get( Level.class, "exit_desc" );
			case Terrain.EMBERS:
				return Messages.get( Level.class, "embers_desc" );
			case Terrain.HIGH_GRASS:
			case Terrain.FURROWED_GRASS:
				return Messages.get( Level.class, "high_grass_desc" );
			case Terrain.LOCKED_DOOR:
				return Messages.get( Level.class, "locked_door_desc" );
			case Terrain.CRYSTAL_DOOR:
				return Messages.get( Level.class, "crystal_door_desc" );
			case Terrain.BARRICADE:
				return Messages.get( Level.class, "barricade_desc" );
			case Terrain.WELL:
				return Messages.get( Level.class, "well_desc" );
			case Terrain.EMPTY_WELL:
				return Messages.get( Level.class, "empty_well_desc" );
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return Messages.get( Level.class, "statue_desc" );
			case Terrain.BOOKSHELF:
				return Messages.get( Level.class, "bookshelf_desc" );
			case Terrain.ALCHEMY:
				return Messages.get( Level.class, "alchemy_desc" );
			default:
				// Unlisted terrain has an empty description.
				return "";
		}
	}

	// ---- visuals ----

	public Group addVisuals() {
		// Reuses the group while it is still attached to a parent, emptied and without a camera;
		// otherwise a new Group is made.
		return visuals = emptied( visuals );
	}

	public Group addWallVisuals() {
		return wallVisuals = emptied( wallVisuals );
	}

	/** The group emptied for a new scene, or a new one when it is not in a scene. */
	private static Group emptied( Group group ) {
		if (group == null || group.parent == null) {
			return new Group();
		}
		group.clear();
		group.camera = null;
		return group;
	}

	// ---- save and load ----

	@Override
	public void storeInBundle( Bundle bundle ) {
		// length is not stored; setSize recomputes it on restore.
		bundle.put( WIDTH, width );
		bundle.put( HEIGHT, height );

		bundle.put( MAP, map );
		bundle.put( VISITED, visited );
		bundle.put( MAPPED, mapped );

		bundle.put( TRANSITIONS, transitions );
		bundle.put( ENTRANCE, entrance );
		bundle.put( EXIT, exit );
		bundle.put( LOCKED, locked );
		// Sparse arrays are saved as value lists; restore re-keys each heap, plant and trap by its
		// own pos.
		bundle.put( HEAPS, heaps.valueList() );
		bundle.put( PLANTS, plants.valueList() );
		bundle.put( TRAPS, traps.valueList() );
		bundle.put( CUSTOM_TILES, customTiles );
		bundle.put( CUSTOM_WALLS, customWalls );
		bundle.put( MOBS, mobs );
		bundle.put( BLOBS, blobs.values() );
		bundle.put( FEELING, feeling.name() );
		bundle.put( VIEW_DISTANCE, viewDistance );
		bundle.put( SUB_ENTRANCE, subEntrance );
		bundle.put( SUB_FOUND, subEntranceFound );
		bundle.put( SUB_BRANCH, subBranch );
		if (weather != null) bundle.put( WEATHER, weather );
		bundle.put( FOOTPRINTS, SnowFootprintManager.storeForLevel( this ) );
		// Saved as a class array; restore keeps only non-null Mob subclasses.
		bundle.put( MOBS_TO_SPAWN, mobsToSpawn.toArray( new Class[0] ) );
	}

	/** Empties what stands on the floor: transitions, mobs, heaps, blobs, plants, traps and tiles. */
	private void clearContents() {
		transitions = new ArrayList<>();
		mobs = new HashSet<>();
		heaps = new SparseArray<>();
		blobs = new HashMap<>();
		plants = new SparseArray<>();
		traps = new SparseArray<>();
		customTiles = new HashSet<>();
		customWalls = new HashSet<>();
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {

		// setSize allocates every array first, and the saved map, visited and mapped arrays then
		// replace the fresh ones, so their saved lengths must equal width * height.
		setSize( bundle.getInt( WIDTH ), bundle.getInt( HEIGHT ) );

		clearContents();

		map = bundle.getIntArray( MAP );
		visited = bundle.getBooleanArray( VISITED );
		mapped = bundle.getBooleanArray( MAPPED );

		for (Bundlable b : bundle.getCollection( TRANSITIONS )) {
			transitions.add( (LevelTransition) b );
		}
		entrance = bundle.getInt( ENTRANCE );
		exit = bundle.getInt( EXIT );
		locked = bundle.getBoolean( LOCKED );

		if (bundle.contains( FEELING )) {
			feeling = Feeling.valueOf( bundle.getString( FEELING ) );
		}
		if (bundle.contains( VIEW_DISTANCE )) {
			viewDistance = bundle.getInt( VIEW_DISTANCE );
		}
		// Missing keys fall back to -1, the value for a floor without a sub-floor.
		subEntrance = bundle.contains( SUB_ENTRANCE ) ? bundle.getInt( SUB_ENTRANCE ) : -1;
		subEntranceFound = bundle.getBoolean( SUB_FOUND );
		subBranch = bundle.contains( SUB_BRANCH ) ? bundle.getInt( SUB_BRANCH ) : -1;

		for (Bundlable b : bundle.getCollection( HEAPS )) {
			Heap heap = (Heap) b;
			// Empty heaps are dropped on load.
			if (!heap.isEmpty()) heaps.put( heap.pos, heap );
		}
		for (Bundlable b : bundle.getCollection( PLANTS )) {
			Plant plant = (Plant) b;
			plants.put( plant.pos, plant );
		}
		for (Bundlable b : bundle.getCollection( TRAPS )) {
			Trap trap = (Trap) b;
			traps.put( trap.pos, trap );
		}
		for (Bundlable b : bundle.getCollection( CUSTOM_TILES )) {
			customTiles.add( (CustomTilemap) b );
		}
		for (Bundlable b : bundle.getCollection( CUSTOM_WALLS )) {
			customWalls.add( (CustomTilemap) b );
		}
		for (Bundlable b : bundle.getCollection( MOBS )) {
			Mob mob = (Mob) b;
			if (mob != null) mobs.add( mob );
		}
		for (Bundlable b : bundle.getCollection( BLOBS )) {
			Blob blob = (Blob) b;
			// Blobs are keyed by their runtime class, one per class.
			blobs.put( blob.getClass(), blob );
		}

		if (bundle.contains( WEATHER )) {
			weather = (FloorWeather) bundle.get( WEATHER );
		}
		if (bundle.contains( FOOTPRINTS )) {
			SnowFootprintManager.restoreForLevel( this, bundle.getBundle( FOOTPRINTS ) );
		}

		mobsToSpawn = new ArrayList<>();
		if (bundle.contains( MOBS_TO_SPAWN )) {
			for (Class<?> c : bundle.getClassArray( MOBS_TO_SPAWN )) {
				if (c != null && Mob.class.isAssignableFrom( c )) {
					mobsToSpawn.add( c.asSubclass( Mob.class ) );
				}
			}
		}

		// Flags are not saved; they are rebuilt from the restored map, props and blobs.
		buildFlagMaps();
		cleanWalls();

		for (Trap trap : traps.valueList()) {
			//a trap whose cell was rewritten while saved is dropped
			if (map[trap.pos] != Terrain.TRAP && map[trap.pos] != Terrain.SECRET_TRAP
					&& map[trap.pos] != Terrain.INACTIVE_TRAP) {
				traps.remove( trap.pos );
			}
		}
	}

}
