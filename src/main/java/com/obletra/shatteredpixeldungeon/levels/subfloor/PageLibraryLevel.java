/*
 * Builds and maintains a level whose central grid holds movable room pieces read from
 * ClockTowerLibraryQuest, surrounded by a fixed north reward chamber and south entry hall, with
 * chasm everywhere else. When the quest's revision changes, syncWithPuzzleIfNeeded repaints the
 * grid and shifts heaps, mobs and traps along with the piece they sat in, using the layout
 * recorded at the previous paint. Loot placed in item rooms is flagged as a page illusion and
 * dissolves once it is carried outside every item room, dropped outside one, or taken through a
 * transition. Room contents, the rune-merge bonus and the par bonus are each spawned once, and
 * their flags are saved with the level.
 */
package com.obletra.shatteredpixeldungeon.levels.subfloor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ChandelierSpider;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DialBallista;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.HourglassGolem;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ShieldGuard;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.SpiritDoll;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.quest.GenericPaperScrap;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.traps.FlashingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FrostTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.StormTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Music;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.watabou.utils.Rect;
import com.watabou.utils.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PageLibraryLevel extends Level {

	/**
	 * Map geometry: the grid is 5 by 6 chunks of 9 cells, or 45 by 54 cells, framed by 2-cell side
	 * margins, a 13-row north band for the reward chamber and an 8-row south band for the entry
	 * hall, giving a 49 by 75 map.
	 */
	public static final int CHUNK_SIZE = 9;
	public static final int MARGIN_X = 2;
	public static final int NORTH_H = 13;
	public static final int SOUTH_H = 8;
	public static final int GRID_X = MARGIN_X;
	public static final int GRID_Y = NORTH_H;
	public static final int GRID_W = 5 * CHUNK_SIZE;
	public static final int GRID_H = 6 * CHUNK_SIZE;
	public static final int WIDTH  = MARGIN_X * 2 + GRID_W;
	public static final int HEIGHT = NORTH_H + GRID_H + SOUTH_H;

	/**
	 * Inclusive wall bounds of the reward chamber in the north band, columns 17 to 31 and rows 1
	 * to 9, centred on x = 24, the middle of grid column 2.
	 */
	public static final int REWARD_ROOM_LEFT   = 17;
	public static final int REWARD_ROOM_TOP    = 1;
	public static final int REWARD_ROOM_RIGHT  = 31;
	public static final int REWARD_ROOM_BOTTOM = 9;

	/**
	 * Quest revision the map was last painted for; -1 means never painted, so the first sync
	 * always repaints.
	 */
	private int syncedRevision = -1;

	/**
	 * Branch the entrance transition leads back to; 2 is the fallback when no chapter-one branch
	 * is chosen.
	 */
	private int parentBranch = 2;

	/**
	 * Set once room contents have been spawned, so later calls only top up the bonuses.
	 */
	private boolean contentsPopulated = false;

	/**
	 * Each bonus flag makes its bonus spawn at most once per level, including across save and
	 * load.
	 */
	private boolean runeBonusSpawned = false;

	private boolean parBonusSpawned = false;

	/**
	 * Piece type to {col, row} as of the last paint; relocateCellWithPieces reads it as the old
	 * position, so it must be rewritten only after everything has been moved.
	 */
	private final Map<ClockTowerLibraryQuest.PieceType, int[]> syncedLayout = new HashMap<>();

	private static final String SYNCED_REV      = "synced_rev";

	private static final String PARENT_BRANCH   = "parent_branch";

	private static final String CONTENTS_POPULATED = "contents_populated";

	private static final String RUNE_BONUS_SPAWNED = "rune_bonus_spawned";
	private static final String PAR_BONUS_SPAWNED  = "par_bonus_spawned";
	/**
	 * The layout is saved as three parallel arrays: piece ids, columns and rows.
	 */
	private static final String SYNC_IDS      = "sync_ids";
	private static final String SYNC_COLS     = "sync_cols";
	private static final String SYNC_ROWS     = "sync_rows";

	{
		// Colours and view distance for this level; build sets viewDistance again.
		color1 = 0xCFC8B4;
		color2 = 0xF5F1E4;
		viewDistance = 8;
	}

	@Override
	public String tilesTex() {
		return "environment/tiles_library.png";
	}

	@Override
	public String waterTex() {
		return "fpd/png/clocktower_tiles/water_clocktower_lower.png";
	}

	@Override
	public void playLevelMusic() {

		// Tense city track once the amulet is obtained, the clocktower track otherwise; both loop.
		if (Statistics.amuletObtained){
			Music.INSTANCE.play( "music/city_tense.ogg", true );
		} else {
			Music.INSTANCE.play( "music/clocktower_1.ogg", true );
		}

	}

	/**
	 * Grid column or row to the map coordinate of that chunk's top-left cell; column 2 starts at x
	 * = 2 + 18 = 20 and row 0 at y = 13.
	 */
	public static int chunkOriginX(int col) { return GRID_X + col * CHUNK_SIZE; }
	public static int chunkOriginY(int row) { return GRID_Y + row * CHUNK_SIZE; }
	/**
	 * Example: chunkCenterCell(0, 0) is (6, 17), cell 6 + 17 * 49 = 839.
	 */
	public static int chunkCenterCell(int col, int row) {
		int cx = chunkOriginX(col) + CHUNK_SIZE / 2;
		int cy = chunkOriginY(row) + CHUNK_SIZE / 2;
		return cx + cy * WIDTH;
	}

	/**
	 * The +1 turns the inclusive chamber bounds into the right and bottom edges passed to Rect.
	 */
	public static Rect rewardChamberBounds() {
		return new Rect(REWARD_ROOM_LEFT, REWARD_ROOM_TOP,
				REWARD_ROOM_RIGHT + 1, REWARD_ROOM_BOTTOM + 1);
	}

	/**
	 * Door on the chamber's bottom wall row at x = 24: 24 + 9 * 49 = 465; paintNorthRewardChamber
	 * puts a DOOR here.
	 */
	public static int rewardChamberDoorCell() {
		int cx = chunkOriginX(2) + CHUNK_SIZE / 2;
		return cx + REWARD_ROOM_BOTTOM * WIDTH;
	}

	/**
	 * Three rows below the chamber top, (24, 4), cell 220; the scroll printer tile and the par
	 * bonus scraps are placed relative to it.
	 */
	public static int rewardPedestalCell() {
		int cx = chunkOriginX(2) + CHUNK_SIZE / 2;
		int cy = REWARD_ROOM_TOP + 3;
		return cx + cy * WIDTH;
	}

	/**
	 * Alias for the pedestal cell.
	 */
	public static int northSanctuaryCenterCell() {
		return rewardPedestalCell();
	}

	/**
	 * Dungeon.chapterOneBranch returns -1 when no branch is set; otherwise the chosen branch is
	 * resolved against the current depth.
	 */
	private int resolveDefaultParentBranch() {
		int chosen = Dungeon.chapterOneBranch();
		if (chosen != -1) {
			return Dungeon.resolveBranch(Dungeon.depth, chosen);
		}
		return 2;
	}

	/**
	 * Order matters: the quest is initialised before its pieces are read, the map is painted
	 * before the printer and transitions are placed, the layout is recorded for later relocation,
	 * and rebuildTransitions paints the entrance before cleanWalls and buildFlagMaps work on the
	 * finished map.
	 */
	@Override
	protected boolean build() {

		feeling = Feeling.NONE;

		viewDistance = 8;

		setSize(WIDTH, HEIGHT);

		ClockTowerLibraryQuest.ensureInitialized();

		// Depth 1003 uses parent branch 0 and, in rebuildTransitions, a regular entrance to depth
		// 1001 instead of a branch entrance.
		if (Dungeon.depth == 1003) {

			parentBranch = 0;
		} else {

			parentBranch = resolveDefaultParentBranch();
		}

		// Containers are created only if missing, so existing contents are kept.
		if (mobs == null)          mobs          = new HashSet<>();
		if (heaps == null)         heaps         = new SparseArray<>();
		if (blobs == null)         blobs         = new HashMap<>();
		if (plants == null)        plants        = new SparseArray<>();
		if (traps == null)         traps         = new SparseArray<>();
		if (customTiles == null)   customTiles   = new HashSet<>();
		if (customWalls == null)   customWalls   = new HashSet<>();

		List<ClockTowerLibraryQuest.PieceState> currentPieces =
				ClockTowerLibraryQuest.snapshotPieces();
		paintFullMapFromPieces(currentPieces, ClockTowerLibraryQuest.isRuneChamberMerged());

		ensureScrollPrinterPlaced();

		recordSyncedLayout(currentPieces, ClockTowerLibraryQuest.revision());

		rebuildTransitions();

		cleanWalls();
		buildFlagMaps();

		return true;
	}

	/**
	 * Keeps a single scroll printer tile on the pedestal: the first printer found in customTiles
	 * has both its cell and its x, y tile position moved to the pedestal, and a new one is added
	 * only if none exists, so repeated calls never add a second printer.
	 */
	private void ensureScrollPrinterPlaced() {
		if (customTiles == null) customTiles = new HashSet<>();
		int printerCell = rewardPedestalCell();

		com.obletra.shatteredpixeldungeon.levels.newfeatures.ScrollPrinterTile existing = null;
		for (com.obletra.shatteredpixeldungeon.tiles.CustomTilemap ct : customTiles) {
			if (ct instanceof com.obletra.shatteredpixeldungeon.levels.newfeatures.ScrollPrinterTile) {
				existing = (com.obletra.shatteredpixeldungeon.levels.newfeatures.ScrollPrinterTile) ct;
				break;
			}
		}
		if (existing == null) {
			customTiles.add(new com.obletra.shatteredpixeldungeon.levels.newfeatures.ScrollPrinterTile(
					printerCell, WIDTH));
		} else {

			existing.cell = printerCell;
			existing.pos(printerCell % WIDTH, printerCell / WIDTH);
		}
	}

	/**
	 * Clearing first keeps repeated syncs from piling up duplicate transitions. The entrance is
	 * fixed at x = 24, y = HEIGHT - 3 = 72, cell 3552, inside the south hall, and its terrain is
	 * set again because paintFullMapFromPieces overwrote it.
	 */
	private void rebuildTransitions() {
		if (transitions == null) transitions = new ArrayList<>();
		transitions.clear();

		int entryCenterX = chunkOriginX(2) + CHUNK_SIZE / 2;
		int entryY       = HEIGHT - 3;
		entrance = entryCenterX + entryY * WIDTH;
		map[entrance] = Terrain.ENTRANCE;

		if (Dungeon.depth == 1003) {

			transitions.add(new LevelTransition(
					this, entrance,
					LevelTransition.Type.REGULAR_ENTRANCE,
					1001, 0,
					LevelTransition.Type.REGULAR_EXIT));
		} else {

			transitions.add(new LevelTransition(
					this, entrance,
					LevelTransition.Type.BRANCH_ENTRANCE,
					Dungeon.depth, parentBranch,
					LevelTransition.Type.BRANCH_EXIT));
		}
	}

	/**
	 * Illusion means flagged pageIllusion and neither a scroll nor a paper scrap;
	 * placeItemRoomLoot never flags those two kinds, and null is never an illusion.
	 */
	public static boolean isPageIllusionItem(Item item) {
		return item != null
				&& item.pageIllusion
				&& !(item instanceof com.obletra.shatteredpixeldungeon.items.scrolls.Scroll)
				&& !(item instanceof GenericPaperScrap);
	}

	/**
	 * Tests the cell against every ITEM-category piece of the live quest layout, taking cells from
	 * offset 1 to size - 2 on each axis, which includes the room's shell ring but not its outer
	 * chasm ring. Example: a 1 by 1 item piece at col 1, row 2 has origin (11, 31), so x 12 to 18
	 * and y 32 to 38 count as inside.
	 */
	public boolean isInsideAnyItemRoom(int cell) {
		if (cell < 0 || cell >= length()) return false;
		int x = cell % WIDTH;
		int y = cell / WIDTH;
		List<ClockTowerLibraryQuest.PieceState> layout =
				ClockTowerLibraryQuest.snapshotPieces();
		for (ClockTowerLibraryQuest.PieceState p : layout) {
			if (p.type.category != ClockTowerLibraryQuest.RoomCategory.ITEM) continue;
			int rx = chunkOriginX(p.col), ry = chunkOriginY(p.row);
			int rw = p.type.w * CHUNK_SIZE, rh = p.type.h * CHUNK_SIZE;
			if (x >= rx + 1 && x <= rx + rw - 2
					&& y >= ry + 1 && y <= ry + rh - 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Visual only; skipped without a running app, when this level is not the current one, or for
	 * an out-of-range cell.
	 */
	private void burstPaperParticlesAt(int cell, int count) {
		if (com.badlogic.gdx.Gdx.app == null) return;
		if (Dungeon.level != this) return;
		if (cell < 0 || cell >= length()) return;
		com.obletra.shatteredpixeldungeon.effects.CellEmitter
				.get(cell)
				.burst(com.obletra.shatteredpixeldungeon.effects.Speck
								.factory(com.obletra.shatteredpixeldungeon.effects.Speck.LIGHT),
						count);
	}

	/**
	 * Recurses into nested bags and only collects into out; no bag is modified here.
	 */
	private void collectIllusionsFromBag(Bag bag,
		java.util.ArrayList<Item> out) {
		if (bag == null || bag.items == null) return;
		for (Item item : bag.items) {
			if (item instanceof Bag) {
				collectIllusionsFromBag((Bag) item, out);
			} else if (isPageIllusionItem(item)) {
				out.add(item);
			}
		}
	}

	/**
	 * Collects first and detaches afterwards, so no bag changes while it is being walked. Each
	 * stack counts its quantity, at least 1: a stack of 3 adds 3.
	 */
	private int purgeIllusionsFromBag(Bag rootBackpack) {
		if (rootBackpack == null) return 0;
		java.util.ArrayList<Item> targets = new java.util.ArrayList<>();
		collectIllusionsFromBag(rootBackpack, targets);
		int removed = 0;
		for (Item item : targets) {
			removed += Math.max(1, item.quantity());
			item.detachAll(rootBackpack);
		}
		return removed;
	}

	/**
	 * Removes every illusion the hero carries, first from the equipment slots and equipped
	 * trinkets, then from the backpack and nested bags, and returns how many went, counting stack
	 * quantities. Particles, sound and the log line only appear when something was removed.
	 */
	public int dissolveCarriedPageIllusions(Hero hero) {
		if (hero == null || hero.belongings == null) return 0;
		int dissolvedCount = 0;

		java.util.ArrayList<EquipableItem> equippedIllusions = new java.util.ArrayList<>();
		if (hero.belongings.weapon != null && isPageIllusionItem(hero.belongings.weapon)) {
			equippedIllusions.add(hero.belongings.weapon);
		}
		if (hero.belongings.secondWep != null && isPageIllusionItem(hero.belongings.secondWep)) {
			equippedIllusions.add(hero.belongings.secondWep);
		}
		if (hero.belongings.armor != null && isPageIllusionItem(hero.belongings.armor)) {
			equippedIllusions.add(hero.belongings.armor);
		}
		if (hero.belongings.innerArmor != null && isPageIllusionItem(hero.belongings.innerArmor)) {
			equippedIllusions.add(hero.belongings.innerArmor);
		}
		if (hero.belongings.artifact != null && isPageIllusionItem(hero.belongings.artifact)) {
			equippedIllusions.add(hero.belongings.artifact);
		}
		if (hero.belongings.misc != null && isPageIllusionItem(hero.belongings.misc)) {
			equippedIllusions.add(hero.belongings.misc);
		}
		if (hero.belongings.ring != null && isPageIllusionItem(hero.belongings.ring)) {
			equippedIllusions.add(hero.belongings.ring);
		}
		// Only trinkets that are EquipableItem can be unequipped below, so other trinkets are
		// passed over.
		if (hero.belongings.equippedTrinkets != null) {
			for (com.obletra.shatteredpixeldungeon.items.Item t
					: new java.util.ArrayList<>(hero.belongings.equippedTrinkets)) {
				if (t instanceof EquipableItem && isPageIllusionItem(t)) {
					equippedIllusions.add((EquipableItem) t);
				}
			}
		}

		for (EquipableItem eq : equippedIllusions) {
			// The curse flag is cleared before unequipping. Time doUnequip adds to the hero's
			// cooldown is given back by spend(-delta), so dissolving costs no turn: cooldown 0
			// before and 1 after gives spend(-1).
			eq.cursed = false;
			float before = hero.cooldown();
			eq.doUnequip(hero, false, false);
			float delta = hero.cooldown() - before;
			if (delta > 0) hero.spend(-delta);
			// The quickslot entry is cleared so it does not keep pointing at the dissolved item.
			if (Dungeon.quickslot != null) Dungeon.quickslot.clearItem(eq);
			dissolvedCount += Math.max(1, eq.quantity());
		}

		dissolvedCount += purgeIllusionsFromBag(hero.belongings.backpack);

		if (dissolvedCount > 0) {
			com.obletra.shatteredpixeldungeon.items.Item.updateQuickslot();
			burstPaperParticlesAt(hero.pos, 8);
			if (com.badlogic.gdx.Gdx.app != null) {
				com.watabou.noosa.audio.Sample.INSTANCE.play(
						"sounds/read.mp3", 1f, 1.25f);
				com.obletra.shatteredpixeldungeon.utils.GLog.w(
						com.obletra.shatteredpixeldungeon.messages.Messages.get(
								PageLibraryLevel.class,
								"illusion_dissolved",
								dissolvedCount));
			}
		}
		return dissolvedCount;
	}

	/**
	 * After super's handling, a hero whose position lies outside every item room loses all carried
	 * illusions; other characters are unaffected.
	 */
	@Override
	public void occupyCell(com.obletra.shatteredpixeldungeon.actors.Char ch) {
		super.occupyCell(ch);
		if (ch instanceof Hero && !isInsideAnyItemRoom(ch.pos)) {
			dissolveCarriedPageIllusions((Hero) ch);
		}
	}

	/**
	 * An illusion dropped outside item rooms is never added to heaps: the caller gets a throwaway
	 * Heap at the cell holding nothing, with a linked sprite when the app runs, so the item
	 * vanishes. Any other item, or an illusion dropped inside an item room, takes the normal drop.
	 */
	@Override
	public com.obletra.shatteredpixeldungeon.items.Heap drop(
			com.obletra.shatteredpixeldungeon.items.Item item, int cell) {
		if (isPageIllusionItem(item) && !isInsideAnyItemRoom(cell)) {
			burstPaperParticlesAt(cell, 6);
			if (com.badlogic.gdx.Gdx.app != null) {
				com.watabou.noosa.audio.Sample.INSTANCE.play(
						"sounds/read.mp3", 0.9f, 1.3f);
				com.obletra.shatteredpixeldungeon.utils.GLog.w(
						com.obletra.shatteredpixeldungeon.messages.Messages.get(
								PageLibraryLevel.class,
								"illusion_thrown",
								item.name()));
			}

			com.obletra.shatteredpixeldungeon.items.Heap dummy =
					new com.obletra.shatteredpixeldungeon.items.Heap();
			dummy.pos = cell;
			if (com.badlogic.gdx.Gdx.app != null) {
				dummy.sprite = new com.obletra.shatteredpixeldungeon.sprites.ItemSprite();
				((com.obletra.shatteredpixeldungeon.sprites.ItemSprite) dummy.sprite).link(dummy);
			}
			return dummy;
		}
		return super.drop(item, cell);
	}

	@Override
	public boolean activateTransition(Hero hero, LevelTransition transition) {
		if (hero != null) {
			// Illusions dissolve before any level transition, so they cannot leave this level.
			dissolveCarriedPageIllusions(hero);
		}
		return super.activateTransition(hero, transition);
	}

	/**
	 * Fast path: with matching dimensions and revision, only the printer and the two bonuses are
	 * topped up. Otherwise the map is repainted from the new layout and each heap, mob and trap
	 * moves with its piece; relocation reads syncedLayout from the previous paint, the door state
	 * is read before repainting, sanitising needs the flag maps rebuilt just before it, and the
	 * layout is recorded last.
	 */
	public void syncWithPuzzleIfNeeded() {
		ClockTowerLibraryQuest.ensureInitialized();

		// A map that is not exactly 49 by 75, or whose map or passable array is missing or the
		// wrong length, is treated as stale and rebuilt from scratch.
		boolean dimensionMismatch =
				width() != WIDTH || height() != HEIGHT
				|| map == null || map.length != WIDTH * HEIGHT
				|| passable == null || passable.length != WIDTH * HEIGHT;
		int latestRev = ClockTowerLibraryQuest.revision();
		if (!dimensionMismatch && syncedRevision == latestRev) {

			ensureScrollPrinterPlaced();
			ensureRuneMergeBonusSpawned();
			ensureParMoveBonusSpawned();
			return;
		}

		// Repainting always puts a closed DOOR here, so an open reward chamber door is remembered
		// and restored after the repaint.
		int doorCell = rewardChamberDoorCell();
		boolean doorWasOpen = !dimensionMismatch
				&& map != null
				&& doorCell >= 0 && doorCell < map.length
				&& map[doorCell] == Terrain.OPEN_DOOR;

		// On a dimension mismatch syncedLayout is emptied, which disables the heap, mob and trap
		// relocation below because each needs a non-empty old layout; the hero's position is set
		// to -1.
		if (dimensionMismatch) {
			if (blobs != null) blobs.clear();
			if (plants != null) plants.clear();
			syncedLayout.clear();

			setSize(WIDTH, HEIGHT);
			if (mobs == null) mobs = new HashSet<>();
			if (heaps == null) heaps = new SparseArray<>();
			if (blobs == null) blobs = new HashMap<>();
			if (plants == null) plants = new SparseArray<>();
			if (traps == null) traps = new SparseArray<>();
			if (customTiles == null) customTiles = new HashSet<>();
			if (customWalls == null) customWalls = new HashSet<>();

			if (Dungeon.hero != null) {

				Dungeon.hero.pos = -1;
			}
		}

		List<ClockTowerLibraryQuest.PieceState> nextPieces =
				ClockTowerLibraryQuest.snapshotPieces();
		// Indexes the new layout by type so relocation can look up each old piece's new position.
		java.util.Map<ClockTowerLibraryQuest.PieceType, ClockTowerLibraryQuest.PieceState> nextByType
				= new java.util.HashMap<>();
		for (ClockTowerLibraryQuest.PieceState ps : nextPieces) {
			nextByType.put(ps.type, ps);
		}

		// Heaps move to their piece's new position; when two land on one cell, the later heap's
		// items are dropped into the first and the later heap is discarded. heaps is rebuilt
		// because its keys are the cell positions.
		if (heaps != null && !heaps.isEmpty() && !syncedLayout.isEmpty()) {

			java.util.ArrayList<com.obletra.shatteredpixeldungeon.items.Heap>
					allHeaps = new java.util.ArrayList<>(
					heaps.valueList());
			SparseArray<com.obletra.shatteredpixeldungeon.items.Heap>
					relocated = new SparseArray<>();
			for (com.obletra.shatteredpixeldungeon.items.Heap h : allHeaps) {
				if (h == null) continue;
				int newPos = relocateCellWithPieces(h.pos, nextByType);
				h.pos = newPos;
				com.obletra.shatteredpixeldungeon.items.Heap existing
						= relocated.get(newPos);
				if (existing != null && existing != h) {

					for (com.obletra.shatteredpixeldungeon.items.Item item : h.items) {
						existing.drop(item);
					}
				} else {
					relocated.put(newPos, h);
				}
			}
			heaps.clear();
			for (int k : relocated.keyArray()) {
				heaps.put(k, relocated.get(k));
			}
		}

		// Mob collisions are left for sanitizeRelocatedHeapsAndMobs to separate.
		if (mobs != null && !mobs.isEmpty() && !syncedLayout.isEmpty()) {
			for (com.obletra.shatteredpixeldungeon.actors.mobs.Mob m : mobs) {
				m.pos = relocateCellWithPieces(m.pos, nextByType);
			}
		}

		// Traps are re-keyed by their new positions, since the SparseArray key is the cell.
		if (traps != null && !traps.isEmpty() && !syncedLayout.isEmpty()) {
			java.util.ArrayList<com.obletra.shatteredpixeldungeon.levels.traps.Trap>
					allTraps = new java.util.ArrayList<>(
					traps.valueList());
			traps.clear();
			for (com.obletra.shatteredpixeldungeon.levels.traps.Trap t : allTraps) {
				if (t == null) continue;
				t.pos = relocateCellWithPieces(t.pos, nextByType);
				traps.put(t.pos, t);
			}
		}

		paintFullMapFromPieces(nextPieces, ClockTowerLibraryQuest.isRuneChamberMerged());

		if (doorWasOpen) {
			map[doorCell] = Terrain.OPEN_DOOR;
		}

		// Trap terrain is rewritten after the repaint painted over it: traps now on chasm, wall or
		// bookshelf are removed, and the rest get TRAP, SECRET_TRAP or INACTIVE_TRAP from their
		// active and visible flags.
		if (traps != null && !traps.isEmpty()) {
			java.util.ArrayList<Integer> invalidTraps = new java.util.ArrayList<>();
			for (int pos : traps.keyArray()) {
				com.obletra.shatteredpixeldungeon.levels.traps.Trap t =
						traps.get(pos);
				if (t == null || pos < 0 || pos >= length()
						|| map[pos] == Terrain.CHASM
						|| map[pos] == Terrain.WALL
						|| map[pos] == Terrain.BOOKSHELF) {
					invalidTraps.add(pos);
					continue;
				}
				map[pos] = t.active
						? (t.visible ? Terrain.TRAP : Terrain.SECRET_TRAP)
						: Terrain.INACTIVE_TRAP;
			}
			for (int bad : invalidTraps) traps.remove(bad);
		}

		ensureScrollPrinterPlaced();

		rebuildTransitions();

		cleanWalls();
		buildFlagMaps();

		// Only the grid area, x 2 to 46 and y 13 to 66, is forgotten, since that is where the
		// layout changed; the north chamber and south hall keep their visited and mapped state.
		if (mapped != null && visited != null && mapped.length == length()) {
			for (int y = NORTH_H; y < HEIGHT - SOUTH_H; y++) {
				for (int x = MARGIN_X; x < WIDTH - MARGIN_X; x++) {
					int cell = x + y * WIDTH;
					visited[cell] = false;
					mapped[cell]  = false;
				}
			}
		}

		// Must follow buildFlagMaps, since it reads passable, pit and solid for the new map.
		sanitizeRelocatedHeapsAndMobs();

		ensureRuneMergeBonusSpawned();
		ensureParMoveBonusSpawned();

		// After pieces move the hero may stand outside any item room, so illusions are checked
		// again.
		if (Dungeon.level == this
				&& Dungeon.hero != null
				&& !isInsideAnyItemRoom(Dungeon.hero.pos)) {
			dissolveCarriedPageIllusions(Dungeon.hero);
		}

		// Recorded last because every relocation above needed the previous layout.
		recordSyncedLayout(nextPieces, latestRev);
	}

	/**
	 * Fixes entities left on unusable cells. Heaps on cells out of range, impassable, pits or
	 * solid props move to a neighbour from findNearbySafeCell, merging into a heap already there.
	 * Mobs are visited in set order: the first to claim a cell keeps it, and a later mob on the
	 * same cell or on a bad cell is moved by findNearbySafeMobCell to a cell not yet used.
	 */
	private void sanitizeRelocatedHeapsAndMobs() {

		if (heaps != null && !heaps.isEmpty()) {
			java.util.ArrayList<Integer> invalidKeys = new java.util.ArrayList<>();
			for (int pos : heaps.keyArray()) {
				if (pos < 0 || pos >= length()
						|| !passable[pos]
						|| pit[pos]
						|| isSolidPropCell(pos)) {
					invalidKeys.add(pos);
				}
			}
			for (int oldKey : invalidKeys) {
				com.obletra.shatteredpixeldungeon.items.Heap h = heaps.get(oldKey);
				heaps.remove(oldKey);
				if (h == null) continue;
				int safeCell = findNearbySafeCell(oldKey);
				com.obletra.shatteredpixeldungeon.items.Heap dest =
						heaps.get(safeCell);
				if (dest != null) {

					for (com.obletra.shatteredpixeldungeon.items.Item item : h.items) {
						dest.drop(item);
					}
				} else {
					h.pos = safeCell;
					heaps.put(safeCell, h);
				}
			}
		}

		if (mobs != null && !mobs.isEmpty()) {
			java.util.HashSet<Integer> used = new java.util.HashSet<>();
			for (com.obletra.shatteredpixeldungeon.actors.mobs.Mob m : mobs) {
				if (m.pos < 0 || m.pos >= length()
						|| !passable[m.pos]
						|| pit[m.pos]
						|| solid[m.pos]
						|| used.contains(m.pos)) {
					m.pos = findNearbySafeMobCell(m.pos, used);
				}
				used.add(m.pos);
			}
		}
	}

	/**
	 * Checks only the eight neighbours from PathFinder.NEIGHBOURS8 and returns the first that is
	 * passable, not a pit, not solid and not a solid prop; the origin itself is never returned.
	 * With no such neighbour the result is the cell just above the entrance, (24, 71).
	 */
	private int findNearbySafeCell(int origin) {
		for (int d : com.watabou.utils.PathFinder.NEIGHBOURS8) {
			int n = origin + d;
			if (n < 0 || n >= length()) continue;
			if (passable[n] && !pit[n] && !solid[n] && !isSolidPropCell(n)) {
				return n;
			}
		}

		return entrance - WIDTH;
	}

	/**
	 * Searches squares of radius 1, 2 and 3 around origin, row by row from the top-left, skipping
	 * the outermost map border and cells in occupied; each larger radius rescans the smaller
	 * square too. Example: origin (10, 20) tries (9, 19) first. Falls back to the cell above the
	 * entrance.
	 */
	private int findNearbySafeMobCell(int origin, java.util.HashSet<Integer> occupied) {

		for (int radius = 1; radius <= 3; radius++) {
			int ox = origin % WIDTH;
			int oy = origin / WIDTH;
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dx = -radius; dx <= radius; dx++) {
					int nx = ox + dx;
					int ny = oy + dy;
					if (nx <= 0 || nx >= WIDTH - 1
							|| ny <= 0 || ny >= HEIGHT - 1) continue;
					int c = nx + ny * WIDTH;
					if (passable[c]
							&& !pit[c]
							&& !solid[c]
							&& !isSolidPropCell(c)
							&& !occupied.contains(c)) {
						return c;
					}
				}
			}
		}
		return entrance - WIDTH;
	}

	/**
	 * Maps a cell to its position after pieces move. Cells outside the grid stay put. A grid cell
	 * becomes a chunk column and row, is matched to the piece that covered it in syncedLayout, and
	 * is shifted by that piece's chunk offset: (6, 17) lies in chunk (0, 0), and if that piece
	 * moved to (1, 2) the result is (15, 35), cell 1730. A cell under no recorded piece, or whose
	 * piece left the layout, goes to the cell above the entrance.
	 */
	private int relocateCellWithPieces(
			int oldCell,
			java.util.Map<ClockTowerLibraryQuest.PieceType,
					ClockTowerLibraryQuest.PieceState> nextByType) {
		int ox = oldCell % WIDTH;
		int oy = oldCell / WIDTH;
		if (ox < MARGIN_X || ox >= WIDTH - MARGIN_X
				|| oy < NORTH_H || oy >= HEIGHT - SOUTH_H) {

			return oldCell;
		}
		int oldCol = (ox - MARGIN_X) / CHUNK_SIZE;
		int oldRow = (oy - NORTH_H)  / CHUNK_SIZE;

		for (java.util.Map.Entry<ClockTowerLibraryQuest.PieceType, int[]> e
				: syncedLayout.entrySet()) {
			ClockTowerLibraryQuest.PieceType pt = e.getKey();
			int[] prev = e.getValue();

			if (oldCol < prev[0] || oldCol >= prev[0] + pt.w) continue;
			if (oldRow < prev[1] || oldRow >= prev[1] + pt.h) continue;

			ClockTowerLibraryQuest.PieceState next = nextByType.get(pt);
			if (next == null) continue;

			int nx = ox + (next.col - prev[0]) * CHUNK_SIZE;
			int ny = oy + (next.row - prev[1]) * CHUNK_SIZE;
			return nx + ny * WIDTH;
		}

		return entrance - WIDTH;
	}

	/**
	 * Stores {col, row} per piece type with the revision it matches; called once a paint and its
	 * relocations are done.
	 */
	private void recordSyncedLayout(
			List<ClockTowerLibraryQuest.PieceState> layout, int rev) {
		syncedLayout.clear();
		for (ClockTowerLibraryQuest.PieceState ps : layout) {
			syncedLayout.put(ps.type, new int[]{ ps.col, ps.row });
		}
		syncedRevision = rev;
	}

	/**
	 * Repaints the whole map: walls on the outer frame and chasm on every other cell, so anything
	 * not painted later stays chasm; then the fixed north chamber and south hall, then every
	 * piece, and finally the rune seam when the rune chambers are merged.
	 */
	private void paintFullMapFromPieces(List<ClockTowerLibraryQuest.PieceState> layout,
	                                   boolean runeMerged) {

		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int cell = x + y * WIDTH;
				boolean isActivePixel =
						x >= MARGIN_X && x < WIDTH - MARGIN_X
						&& y != 0 && y != HEIGHT - 1;
				if (isActivePixel) {
					map[cell] = Terrain.CHASM;
				} else {

					// Every sixth cell on the top and bottom rows, x = 6, 12, ..., 42, gets a
					// decorated wall.
					boolean decoWall = (y == 0 || y == HEIGHT - 1)
							&& (x % 6 == 0) && x > 3 && x < WIDTH - 4;
					map[cell] = decoWall ? Terrain.WALL_DECO : Terrain.WALL;
				}
			}
		}

		paintNorthRewardChamber();

		// South hall: a 21-wide block from x = 14 to 34 over rows 69 to 74, with bookshelf side
		// columns and floor rows 70 to 73; the entrance (24, 72) lies in its central EMPTY_SP
		// patch. The last fill lays a 3 by 3 bridge over rows 67 to 69, through the hall's top
		// wall toward grid row 66, which is open only where a piece carves a south opening.
		int entryCenterX = chunkOriginX(2) + CHUNK_SIZE / 2;
		int southHallTop = HEIGHT - SOUTH_H + 2;
		int hallW = 21;
		int hallLeft = entryCenterX - hallW / 2;
		fillRect(hallLeft, southHallTop, hallW, SOUTH_H - 2, Terrain.WALL);
		setTile(entryCenterX - 5, southHallTop, Terrain.WALL_DECO);
		setTile(entryCenterX + 5, southHallTop, Terrain.WALL_DECO);
		fillRect(hallLeft + 1, southHallTop + 1, 1, 4, Terrain.BOOKSHELF);
		fillRect(hallLeft + hallW - 2, southHallTop + 1, 1, 4, Terrain.BOOKSHELF);
		fillRect(hallLeft + 2, southHallTop + 1, hallW - 4, 4, Terrain.EMPTY);
		fillRect(entryCenterX - 2, southHallTop + 1, 5, 4, Terrain.EMPTY_SP);
		setTile(hallLeft + 3, southHallTop + 1, Terrain.REGION_DECO);
		setTile(hallLeft + hallW - 4, southHallTop + 1, Terrain.REGION_DECO_ALT);
		setTile(hallLeft + 4, southHallTop + 3, Terrain.FURROWED_GRASS);
		setTile(hallLeft + hallW - 5, southHallTop + 3, Terrain.EMPTY_DECO);
		fillRect(entryCenterX - 1, HEIGHT - SOUTH_H, 3, 3, Terrain.EMPTY_SP);

		for (ClockTowerLibraryQuest.PieceState p : layout) {
			paintRoomPiece(p, runeMerged);
		}

		// Merging opens a 4 by 3 EMPTY_SP gap on rows ry + 3 to ry + 5 across x = seamX - 2 to
		// seamX + 1. For a one-chunk-wide left rune piece this spans its east shell and outer
		// column plus the next chunk's outer column and shell; a left rune at col 1, row 2 gives
		// seamX = 20 and fills x 18 to 21, y 34 to 36.
		if (runeMerged) {
			ClockTowerLibraryQuest.PieceState leftRune = null;
			for (ClockTowerLibraryQuest.PieceState p : layout) {
				if (p.type == ClockTowerLibraryQuest.PieceType.RUNE_LEFT) { leftRune = p; break; }
			}
			if (leftRune != null) {
				int seamX = chunkOriginX(leftRune.col + 1);
				int ry    = chunkOriginY(leftRune.row);
				fillRect(seamX - 2, ry + 3, 4, 3, Terrain.EMPTY_SP);
			}
		}
	}

	/**
	 * Draws the reward chamber: a wall box over rows 1 to 9 and columns 17 to 31, an EMPTY
	 * interior with bookshelf columns at x = 18 and 30, an EMPTY_SP aisle around x = 24 with the
	 * PEDESTAL at (24, 4), and a DOOR at (24, 9). Below the door, rows 10 to 12 get a 3-wide
	 * EMPTY_SP bridge, flanked by statues on row 10, down to the grid's top row 13.
	 */
	private void paintNorthRewardChamber() {
		int exitCenterX = chunkOriginX(2) + CHUNK_SIZE / 2;
		int roomW = REWARD_ROOM_RIGHT - REWARD_ROOM_LEFT + 1;
		int roomH = REWARD_ROOM_BOTTOM - REWARD_ROOM_TOP + 1;

		fillRect(REWARD_ROOM_LEFT, REWARD_ROOM_TOP, roomW, roomH, Terrain.WALL);

		setTile(exitCenterX - 4, REWARD_ROOM_TOP, Terrain.WALL_DECO);
		setTile(exitCenterX,     REWARD_ROOM_TOP, Terrain.WALL_DECO);
		setTile(exitCenterX + 4, REWARD_ROOM_TOP, Terrain.WALL_DECO);
		setTile(exitCenterX - 3, REWARD_ROOM_BOTTOM, Terrain.WALL_DECO);
		setTile(exitCenterX + 3, REWARD_ROOM_BOTTOM, Terrain.WALL_DECO);

		fillRect(REWARD_ROOM_LEFT + 1, REWARD_ROOM_TOP + 1,
				roomW - 2, roomH - 2, Terrain.EMPTY);

		fillRect(REWARD_ROOM_LEFT + 1, REWARD_ROOM_TOP + 1,
				1, roomH - 3, Terrain.BOOKSHELF);
		fillRect(REWARD_ROOM_RIGHT - 1, REWARD_ROOM_TOP + 1,
				1, roomH - 3, Terrain.BOOKSHELF);

		fillRect(exitCenterX - 1, REWARD_ROOM_TOP + 1,
				3, roomH - 2, Terrain.EMPTY_SP);
		fillRect(exitCenterX - 2, REWARD_ROOM_TOP + 2, 5, 3, Terrain.EMPTY_SP);
		setTile(exitCenterX - 3, REWARD_ROOM_TOP + 3, Terrain.EMPTY_DECO);
		setTile(exitCenterX + 3, REWARD_ROOM_TOP + 3, Terrain.EMPTY_DECO);
		setTile(exitCenterX - 4, REWARD_ROOM_TOP + 6, Terrain.EMPTY_DECO);
		setTile(exitCenterX + 4, REWARD_ROOM_TOP + 6, Terrain.EMPTY_DECO);

		setTile(exitCenterX, REWARD_ROOM_TOP + 3, Terrain.PEDESTAL);

		setTile(REWARD_ROOM_LEFT + 2, REWARD_ROOM_TOP + 1, Terrain.STATUE_SP);
		setTile(REWARD_ROOM_RIGHT - 2, REWARD_ROOM_TOP + 1, Terrain.STATUE_SP);

		setTile(REWARD_ROOM_LEFT + 2, REWARD_ROOM_TOP + 4, Terrain.REGION_DECO);
		setTile(REWARD_ROOM_RIGHT - 2, REWARD_ROOM_TOP + 4, Terrain.REGION_DECO_ALT);

		setTile(REWARD_ROOM_LEFT + 2, REWARD_ROOM_TOP + 7, Terrain.FURROWED_GRASS);
		setTile(REWARD_ROOM_RIGHT - 2, REWARD_ROOM_TOP + 7, Terrain.FURROWED_GRASS);

		setTile(exitCenterX, REWARD_ROOM_BOTTOM, Terrain.DOOR);

		fillRect(exitCenterX - 2, REWARD_ROOM_BOTTOM + 1,
				5, 1, Terrain.EMPTY_SP);
		setTile(exitCenterX - 2, REWARD_ROOM_BOTTOM + 1, Terrain.STATUE);
		setTile(exitCenterX + 2, REWARD_ROOM_BOTTOM + 1, Terrain.STATUE);
		fillRect(exitCenterX - 1, REWARD_ROOM_BOTTOM + 1, 3, 3, Terrain.EMPTY_SP);
	}

	/**
	 * Paints one piece as rings: the outer ring at offset 0 stays chasm except where openings are
	 * carved, offset 1 is the shell, and offset 2 inward is floor. Example: a 1 by 1 piece at col
	 * 2, row 0 spans x 20 to 28 and y 13 to 21, with shell at x 21 and 27 and floor at x 22 to 26.
	 */
	private void paintRoomPiece(ClockTowerLibraryQuest.PieceState p,
	                            boolean runeMerged) {
		int rx = chunkOriginX(p.col);
		int ry = chunkOriginY(p.row);
		int rw = p.type.w * CHUNK_SIZE;
		int rh = p.type.h * CHUNK_SIZE;

		// BOOK_WALL_A is a solid block: bookshelf shell around a wall core, no floor and no
		// openings, with a barricade in its top-left shell corner.
		if (p.type == ClockTowerLibraryQuest.PieceType.BOOK_WALL_A) {

			fillRect(rx + 1, ry + 1, rw - 2, rh - 2, Terrain.BOOKSHELF);

			fillRect(rx + 2, ry + 2, rw - 4, rh - 4, Terrain.WALL);
			setTile(rx + 3, ry + 1, Terrain.WALL_DECO);
			setTile(rx + 5, ry + 1, Terrain.WALL_DECO);
			setTile(rx + 1, ry + 1, Terrain.BARRICADE);
			setTile(rx + rw - 2, ry + 1, Terrain.REGION_DECO_ALT);
			return;
		}

		// Item, elite and study rooms get a wall shell with single DOOR openings; every other
		// piece gets a bookshelf shell with wide openings.
		boolean enclosedDoors =
				p.type.category == ClockTowerLibraryQuest.RoomCategory.ITEM
				|| p.type.category == ClockTowerLibraryQuest.RoomCategory.ELITE
				|| p.type.category == ClockTowerLibraryQuest.RoomCategory.STUDY;
		int shellTile = enclosedDoors ? Terrain.WALL : Terrain.BOOKSHELF;

		fillRect(rx + 1, ry + 1, rw - 2, rh - 2, shellTile);

		// Shell corners are wall whichever shell tile is used.
		setTile(rx + 1, ry + 1, Terrain.WALL);
		setTile(rx + rw - 2, ry + 1, Terrain.WALL);
		setTile(rx + 1, ry + rh - 2, Terrain.WALL);
		setTile(rx + rw - 2, ry + rh - 2, Terrain.WALL);

		// Decorated wall two cells either side of each sub-chunk's centre on the top shell row.
		if (enclosedDoors) {
			for (int sc = 0; sc < p.type.w; sc++) {
				int subCx = rx + sc * CHUNK_SIZE + CHUNK_SIZE / 2;
				setTile(subCx - 2, ry + 1, Terrain.WALL_DECO);
				setTile(subCx + 2, ry + 1, Terrain.WALL_DECO);
			}
		}

		// Elite sanctum, and the rune pieces once merged, use EMPTY_SP floor.
		int baseFloor = Terrain.EMPTY;
		if (p.type == ClockTowerLibraryQuest.PieceType.ELITE_SANCTUM
				|| ((p.type == ClockTowerLibraryQuest.PieceType.RUNE_LEFT
					|| p.type == ClockTowerLibraryQuest.PieceType.RUNE_RIGHT)
				&& runeMerged)) {
			baseFloor = Terrain.EMPTY_SP;
		}
		fillRect(rx + 2, ry + 2, rw - 4, rh - 4, baseFloor);

		// Openings are carved last, so they cut through shell and decoration on the same cells.
		decorateRoomInterior(p, rx, ry, rw, rh, runeMerged);

		carvePieceBoundaryOpenings(p, rx, ry, rw, rh, enclosedDoors);
	}

	/**
	 * Per-type set dressing on the floor just painted; midX and midY are the piece's centre cell,
	 * the same centre populateRoomContentsOnce places mobs and loot around. Types not listed keep
	 * plain floor.
	 */
	private void decorateRoomInterior(ClockTowerLibraryQuest.PieceState p,
	                                  int rx, int ry, int rw, int rh,
	                                  boolean runeMerged) {
		int midX = rx + rw / 2;
		int midY = ry + rh / 2;
		switch (p.type) {
			case GRAND_READING_HALL:
				fillRect(rx + 2, midY - 1, rw - 4, 3, Terrain.EMPTY_SP);
				fillRect(midX - 1, ry + 2, 3, rh - 4, Terrain.EMPTY_SP);
				setTile(rx + 4, ry + 4, Terrain.BOOKSHELF);
				setTile(rx + 5, ry + 4, Terrain.REGION_DECO);
				setTile(rx + rw - 5, ry + 4, Terrain.BOOKSHELF);
				setTile(rx + rw - 6, ry + 4, Terrain.REGION_DECO_ALT);
				setTile(rx + 4, ry + rh - 5, Terrain.STATUE_SP);
				setTile(rx + rw - 5, ry + rh - 5, Terrain.STATUE_SP);
				setTile(midX, midY, Terrain.PEDESTAL);
				break;
			case GALLERY_1X2:
				fillRect(midX - 1, ry + 2, 3, rh - 4, Terrain.EMPTY_SP);
				setTile(rx + 2, ry + 4, Terrain.REGION_DECO);
				setTile(rx + rw - 3, ry + 6, Terrain.HIGH_GRASS);
				setTile(rx + 2, ry + rh - 5, Terrain.STATUE);
				setTile(rx + rw - 3, ry + rh - 4, Terrain.REGION_DECO_ALT);
				break;
			case ENTRY_FOYER:

				fillRect(midX - 1, ry + 2, 3, rh - 4, Terrain.EMPTY_SP);
				fillRect(rx + 2, midY - 1, rw - 4, 3, Terrain.EMPTY_SP);
				setTile(rx + 2, ry + 2, Terrain.EMPTY_DECO);
				setTile(rx + rw - 3, ry + 2, Terrain.REGION_DECO);
				break;
			case DEN_ROOM:
			case PATROL_ROOM:

				setTile(midX, midY, Terrain.EMPTY_SP);
				setTile(rx + 2, ry + 2, Terrain.STATUE);
				setTile(rx + rw - 3, ry + rh - 3, Terrain.BOOKSHELF);
				setTile(rx + 2, ry + rh - 3, Terrain.HIGH_GRASS);
				setTile(rx + rw - 3, ry + 2, Terrain.FURROWED_GRASS);
				break;
			case BARRACKS_2X1:
				fillRect(rx + 3, midY - 1, rw - 6, 3, Terrain.EMPTY_SP);
				setTile(rx + 5, ry + 2, Terrain.STATUE);
				setTile(rx + rw - 6, ry + rh - 3, Terrain.STATUE);
				setTile(rx + 3, ry + 2, Terrain.REGION_DECO_ALT);
				setTile(rx + 4, midY, Terrain.PEDESTAL);
				break;
			case ELITE_SANCTUM:

				setTile(rx + 2, ry + 2, Terrain.STATUE_SP);
				setTile(rx + rw - 3, ry + 2, Terrain.STATUE_SP);
				setTile(rx + 2, ry + rh - 3, Terrain.STATUE_SP);
				setTile(rx + rw - 3, ry + rh - 3, Terrain.STATUE_SP);
				setTile(midX, midY, Terrain.PEDESTAL);
				break;
			case SUPPLY_VAULT_2X1:

				setTile(rx + 2, ry + 2, Terrain.BOOKSHELF);
				setTile(rx + rw - 3, ry + 2, Terrain.BOOKSHELF);
				fillRect(rx + 3, midY, rw - 6, 1, Terrain.EMPTY_SP);
				setTile(rx + 4, midY - 1, Terrain.PEDESTAL);
				setTile(midX, midY + 1, Terrain.PEDESTAL);
				setTile(rx + rw - 5, midY - 1, Terrain.PEDESTAL);
				break;
			case ITEM_CLOISTER:

				setTile(rx + 2, ry + 2, Terrain.BOOKSHELF);
				setTile(rx + rw - 3, ry + rh - 3, Terrain.REGION_DECO_ALT);
				setTile(midX - 1, midY, Terrain.PEDESTAL);
				setTile(midX + 1, midY, Terrain.PEDESTAL);
				break;
			case POTION_PANTRY:

				setTile(rx + 2, ry + 2, Terrain.BOOKSHELF);
				setTile(rx + rw - 3, ry + rh - 3, Terrain.REGION_DECO_ALT);
				setTile(midX - 1, midY, Terrain.PEDESTAL);
				setTile(midX + 1, midY, Terrain.PEDESTAL);
				break;
			case TREASURE_CHEST_ROOM:
				fillRect(midX - 1, ry + 2, 3, rh - 4, Terrain.EMPTY_SP);
				setTile(rx + 2, ry + 2, Terrain.BOOKSHELF);
				setTile(rx + rw - 3, ry + 2, Terrain.BOOKSHELF);
				setTile(rx + 2, ry + rh - 3, Terrain.STATUE_SP);
				setTile(rx + rw - 3, ry + rh - 3, Terrain.STATUE_SP);
				setTile(midX, midY + 1, Terrain.PEDESTAL);
				break;
			case SCROLL_SCRIPTORIUM:
				setTile(rx + 2, ry + 2, Terrain.BOOKSHELF);
				setTile(rx + rw - 3, ry + 2, Terrain.BOOKSHELF);
				setTile(rx + 2, ry + 3, Terrain.REGION_DECO);
				setTile(rx + rw - 3, ry + 3, Terrain.REGION_DECO_ALT);
				setTile(midX, midY - 1, Terrain.PEDESTAL);
				break;
			case TRAP_SHORTCUT:
			case HAZARD_CROSSING:

				fillRect(midX - 1, ry + 2, 3, rh - 4, Terrain.EMPTY_SP);
				if (p.type == ClockTowerLibraryQuest.PieceType.HAZARD_CROSSING) {
					fillRect(rx + 2, midY - 1, rw - 4, 3, Terrain.EMPTY_SP);
				}
				setTile(rx + 2, ry + 2, Terrain.EMPTY_DECO);
				setTile(rx + rw - 3, ry + rh - 3, Terrain.EMPTY_DECO);
				break;
			case RUNE_LEFT:
			case RUNE_RIGHT:

				setTile(rx + 2, ry + rh - 3, Terrain.BOOKSHELF);
				setTile(rx + rw - 3, ry + rh - 3, Terrain.BOOKSHELF);

				// Unmerged rune pieces get high grass in their outer top corner: left for
				// RUNE_LEFT, right for RUNE_RIGHT.
				if (!runeMerged) {
					int gx = (p.type ==
							ClockTowerLibraryQuest.PieceType.RUNE_LEFT)
							? (rx + 2) : (rx + rw - 3);
					setTile(gx, ry + 2, Terrain.HIGH_GRASS);
				}
				setTile(midX, midY, Terrain.PEDESTAL);
				break;
			default:

				break;
		}
	}

	/**
	 * For each sub-chunk on the piece's boundary, the openingsAt mask picks the open sides. Each
	 * opening lays a 3-cell EMPTY_SP strip on the outer chasm ring at the sub-chunk's centre line,
	 * then either a DOOR in the shell with one floor cell behind it for enclosed rooms, or a 3 by
	 * 2 cut through shell and first floor row. Each piece carves only its own outer ring, so
	 * neighbours are linked only where both open toward each other.
	 */
	private void carvePieceBoundaryOpenings(ClockTowerLibraryQuest.PieceState p,
	                                        int rx, int ry, int rw, int rh,
	                                        boolean enclosedDoors) {
		for (int sr = 0; sr < p.type.h; sr++) {
			for (int sc = 0; sc < p.type.w; sc++) {
				// opening bits: 1 = north, 2 = east, 4 = south, 8 = west
				int mask = p.type.openingsAt(sc, sr);
				int cx = rx + sc * CHUNK_SIZE + CHUNK_SIZE / 2;
				int cy = ry + sr * CHUNK_SIZE + CHUNK_SIZE / 2;

				// Example: a piece at col 2, row 0 with bit 1 set opens x 23 to 25 on row 13,
				// meeting the reward chamber's bridge above.
				if (sr == 0 && (mask & 1) != 0) {
					fillRect(cx - 1, ry, 3, 1, Terrain.EMPTY_SP);
					if (enclosedDoors) {
						setTile(cx, ry + 1, Terrain.DOOR);
						setTile(cx, ry + 2, Terrain.EMPTY_SP);
					} else {
						fillRect(cx - 1, ry + 1, 3, 2, Terrain.EMPTY_SP);
					}
				}

				if (sr == p.type.h - 1 && (mask & 4) != 0) {
					fillRect(cx - 1, ry + rh - 1, 3, 1, Terrain.EMPTY_SP);
					if (enclosedDoors) {
						setTile(cx, ry + rh - 2, Terrain.DOOR);
						setTile(cx, ry + rh - 3, Terrain.EMPTY_SP);
					} else {
						fillRect(cx - 1, ry + rh - 3, 3, 2, Terrain.EMPTY_SP);
					}
				}

				if (sc == 0 && (mask & 8) != 0) {
					fillRect(rx, cy - 1, 1, 3, Terrain.EMPTY_SP);
					if (enclosedDoors) {
						setTile(rx + 1, cy, Terrain.DOOR);
						setTile(rx + 2, cy, Terrain.EMPTY_SP);
					} else {
						fillRect(rx + 1, cy - 1, 2, 3, Terrain.EMPTY_SP);
					}
				}

				if (sc == p.type.w - 1 && (mask & 2) != 0) {
					fillRect(rx + rw - 1, cy - 1, 1, 3, Terrain.EMPTY_SP);
					if (enclosedDoors) {
						setTile(rx + rw - 2, cy, Terrain.DOOR);
						setTile(rx + rw - 3, cy, Terrain.EMPTY_SP);
					} else {
						fillRect(rx + rw - 3, cy - 1, 2, 3, Terrain.EMPTY_SP);
					}
				}
			}
		}
	}

	/**
	 * Cells outside the map are skipped, and a width or height of zero or less paints nothing.
	 */
	private void fillRect(int left, int top, int w, int h, int terrain) {
		for (int y = top; y < top + h; y++) {
			if (y < 0 || y >= HEIGHT) continue;
			for (int x = left; x < left + w; x++) {
				if (x < 0 || x >= WIDTH) continue;
				map[x + y * WIDTH] = terrain;
			}
		}
	}

	/**
	 * Out-of-range coordinates are ignored.
	 */
	private void setTile(int x, int y, int terrain) {
		if (x < 0 || x >= WIDTH || y < 0 || y >= HEIGHT) return;
		map[x + y * WIDTH] = terrain;
	}

	/**
	 * No random mobs: createMob, createMobs and addRespawner produce nothing, so the only mobs are
	 * those placed by populateRoomContentsOnce.
	 */
	@Override
	public com.obletra.shatteredpixeldungeon.actors.mobs.Mob createMob() {
		return null;
	}

	@Override
	protected void createMobs() {

	}

	@Override
	public Actor addRespawner() {
		return null;
	}

	@Override
	protected void createItems() {
		// Item creation goes to the one-time room population.
		populateRoomContentsOnce();
	}

	/**
	 * Spawns each room's fixed mobs, loot, traps and paper scraps at positions relative to the
	 * piece's current place and centre. The flag is set before anything is placed and later calls
	 * skip straight to the bonus checks, so contents are never spawned twice even though both
	 * createItems and restoreFromBundle call this.
	 */
	public void populateRoomContentsOnce() {
		if (contentsPopulated) {
			ensureRuneMergeBonusSpawned();
			ensureParMoveBonusSpawned();
			return;
		}
		contentsPopulated = true;

		List<ClockTowerLibraryQuest.PieceState> layout =
				ClockTowerLibraryQuest.snapshotPieces();
		for (ClockTowerLibraryQuest.PieceState p : layout) {
			int rx = chunkOriginX(p.col), ry = chunkOriginY(p.row);
			int rw = p.type.w * CHUNK_SIZE, rh = p.type.h * CHUNK_SIZE;
			int midX = rx + rw / 2, midY = ry + rh / 2;

			switch (p.type) {
			case GRAND_READING_HALL:

				// One scrap on the hall's centre pedestal.
				placeHeapDirect(new GenericPaperScrap(),
						midX + midY * WIDTH, com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				break;

			case DEN_ROOM:

				spawnRoomMob(new ShieldGuard(),
						(midX - 1) + midY * WIDTH);
				spawnRoomMob(new SpiritDoll(),
						(midX + 1) + (midY - 1) * WIDTH);
				break;

			case PATROL_ROOM:

				spawnRoomMob(new ChandelierSpider(),
						midX + (midY - 1) * WIDTH);
				spawnRoomMob(new SpiritDoll(),
						(midX + 1) + (midY + 1) * WIDTH);
				break;

			case BARRACKS_2X1:

				placeHeapDirect(new GenericPaperScrap(),
						(rx + 4) + midY * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);

				spawnRoomMob(new ShieldGuard(),
						(rx + 6) + midY * WIDTH);

				spawnRoomMob(new DialBallista(),
						(rx + rw - 5) + (midY - 1) * WIDTH);
				spawnRoomMob(new ChandelierSpider(),
						(rx + rw - 4) + (midY + 1) * WIDTH);
				break;

			case ELITE_SANCTUM:

				// rollForChampion is applied to the golem before it is placed.
				HourglassGolem elite = new HourglassGolem();
				ChampionEnemy.rollForChampion(elite);
				spawnRoomMob(elite, midX + (midY - 1) * WIDTH);

				spawnRoomMob(new DialBallista(),
						(midX + 1) + (midY + 1) * WIDTH);

				// Scraps and scrolls go through placeHeapDirect, so unlike placeItemRoomLoot they
				// are never flagged as illusions.
				placeHeapDirect(new GenericPaperScrap().quantity(2),
						midX + midY * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);

				placeHeapDirect(
						Generator.random(Generator.Category.SCROLL),
						(midX - 1) + midY * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				break;

			case ENTRY_FOYER:

				break;

			// The scrap uses placeHeapDirect and stays real; the other three items go through
			// placeItemRoomLoot and become illusions.
			case SUPPLY_VAULT_2X1: {

				placeHeapDirect(new GenericPaperScrap(),
						midX + (midY + 1) * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);

				placeItemRoomLoot(new PotionOfHealing(),
						(rx + 4) + (midY - 1) * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				placeItemRoomLoot(
						Generator.random(Generator.Category.FOOD),
						(rx + 6) + (midY - 1) * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				placeItemRoomLoot(
						randomVaultGearOrUtility(),
						(rx + rw - 5) + (midY - 1) * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				break;
			}

			case ITEM_CLOISTER: {

				placeItemRoomLoot(
						Generator.random(Generator.Category.POTION),
						(midX - 1) + midY * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);

				// Scroll or stone with equal odds.
				Item second = Random.Int(2) == 0
						? Generator.random(Generator.Category.SCROLL)
						: Generator.random(Generator.Category.STONE);
				placeItemRoomLoot(second,
						(midX + 1) + midY * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				break;
			}

			case POTION_PANTRY:

				placeItemRoomLoot(
						Generator.random(Generator.Category.POTION),
						(midX - 1) + midY * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				placeItemRoomLoot(
						Generator.random(Generator.Category.FOOD),
						(midX + 1) + midY * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				break;

			case TREASURE_CHEST_ROOM: {

				// Scrap and bonus share one CHEST heap: the first call creates it with type CHEST
				// and the second drops into it.
				int chestCell = midX + (midY + 1) * WIDTH;

				placeHeapDirect(new GenericPaperScrap(), chestCell,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.CHEST);

				// A scroll one time in three, otherwise gear or utility from
				// randomVaultGearOrUtility.
				Item bonus = Random.Int(3) == 0
						? Generator.random(Generator.Category.SCROLL)
						: randomVaultGearOrUtility();
				placeItemRoomLoot(bonus, chestCell,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.CHEST);

				placeItemRoomLoot(new com.obletra.shatteredpixeldungeon.items.bombs.Bomb(),
						(midX - 2) + midY * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				break;
			}

			case SCROLL_SCRIPTORIUM:

				placeHeapDirect(new GenericPaperScrap(),
						midX + (midY - 1) * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				placeHeapDirect(
						Generator.random(Generator.Category.SCROLL),
						midX + (midY + 1) * WIDTH,
						com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
				break;

			// Trap rows are fixed offsets from the piece top, not the centre; a cell landing on
			// chasm, wall, bookshelf or door is skipped by placeRevealedTrap.
			case TRAP_SHORTCUT:
				placeRevealedTrap(new GrippingTrap(),
						midX + (ry + 5) * WIDTH);
				placeRevealedTrap(new FlashingTrap(),
						(midX - 1) + (ry + 9) * WIDTH);
				placeRevealedTrap(new StormTrap(),
						(midX + 1) + (ry + 12) * WIDTH);
				break;

			case HAZARD_CROSSING:

				placeRevealedTrap(new FrostTrap(),
						midX + (midY - 1) * WIDTH);
				placeRevealedTrap(new GrippingTrap(),
						(midX + 1) + (midY + 1) * WIDTH);
				break;

			case RUNE_LEFT:
			case RUNE_RIGHT:
				break;

			default:
				break;
			}
		}

		ensureRuneMergeBonusSpawned();
		ensureParMoveBonusSpawned();
	}

	/**
	 * Spawns once, only after the quest reports the rune chambers merged and both rune pieces
	 * exist; each gets a scrap at the centre of the chunk at its origin. Sync and load call this
	 * too, so a merge made later still pays out.
	 */
	private void ensureRuneMergeBonusSpawned() {
		if (runeBonusSpawned) return;
		if (!ClockTowerLibraryQuest.isRuneChamberMerged()) return;
		ClockTowerLibraryQuest.PieceState left = ClockTowerLibraryQuest.piece(
				ClockTowerLibraryQuest.PieceType.RUNE_LEFT);
		ClockTowerLibraryQuest.PieceState right = ClockTowerLibraryQuest.piece(
				ClockTowerLibraryQuest.PieceType.RUNE_RIGHT);
		if (left == null || right == null) return;
		runeBonusSpawned = true;

		placeHeapDirect(new GenericPaperScrap(),
				chunkCenterCell(left.col, left.row),
				com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
		placeHeapDirect(new GenericPaperScrap(),
				chunkCenterCell(right.col, right.row),
				com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
	}

	/**
	 * The flag and the quest's claimed mark are set before placing; scraps go on either side of
	 * the pedestal, cells 219 and 221.
	 */
	private void ensureParMoveBonusSpawned() {
		if (parBonusSpawned) return;
		if (!ClockTowerLibraryQuest.isParBonusQualified()) return;
		parBonusSpawned = true;
		ClockTowerLibraryQuest.markParBonusClaimed();

		int printerCell = rewardPedestalCell();
		placeHeapDirect(new GenericPaperScrap(),
				printerCell - 1,
				com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
		placeHeapDirect(new GenericPaperScrap(),
				printerCell + 1,
				com.obletra.shatteredpixeldungeon.items.Heap.Type.HEAP);
	}

	/**
	 * One in four each for a weapon, armour, wand or ring.
	 */
	private Item randomVaultGearOrUtility() {
		switch (Random.Int(4)) {
			case 0: return Generator.randomWeapon(true);
			case 1: return Generator.randomArmor();
			case 2: return Generator.random(Generator.Category.WAND);
			default: return Generator.random(Generator.Category.RING);
		}
	}

	/**
	 * Flags item-room loot as page illusions, except scrolls and paper scraps, and clears the
	 * curse flag on equipable ones; null items are ignored.
	 */
	private void placeItemRoomLoot(Item item, int cell,
			com.obletra.shatteredpixeldungeon.items.Heap.Type type) {
		if (item == null) return;

		if (!(item instanceof com.obletra.shatteredpixeldungeon.items.scrolls.Scroll)
				&& !(item instanceof GenericPaperScrap)) {
			item.pageIllusion = true;
			if (item instanceof EquipableItem) {

				item.cursed = false;
			}
		}
		placeHeapDirect(item, cell, type);
	}

	/**
	 * Adds item to the heap at cell, or creates one with the given type; a target that is
	 * impassable, a pit or a solid prop is swapped for a neighbour from findNearbySafeCell. A new
	 * heap is added to the scene only when an app is running.
	 */
	private void placeHeapDirect(
			com.obletra.shatteredpixeldungeon.items.Item item,
			int cell,
			com.obletra.shatteredpixeldungeon.items.Heap.Type type) {
		// Null items and out-of-range cells are dropped outright rather than moved.
		if (item == null || cell < 0 || cell >= length()) return;
		if (!passable[cell] || pit[cell] || isSolidPropCell(cell)) {
			cell = findNearbySafeCell(cell);
		}
		com.obletra.shatteredpixeldungeon.items.Heap heap = heaps.get(cell);
		if (heap == null) {
			heap = new com.obletra.shatteredpixeldungeon.items.Heap();
			heap.type = type;
			heap.pos = cell;
			heap.seen = false;
			heap.drop(item);
			heaps.put(cell, heap);
			if (com.badlogic.gdx.Gdx.app != null) {
				com.obletra.shatteredpixeldungeon.scenes.GameScene.add(heap);
			}
		} else {
			heap.drop(item);
		}
	}

	/**
	 * Places a sleeping mob, moving it up to three cells if the target is blocked or already held
	 * by another mob. The mob goes into mobs only.
	 */
	private void spawnRoomMob(
			com.obletra.shatteredpixeldungeon.actors.mobs.Mob mob, int cell) {
		if (mob == null || cell < 0 || cell >= length()) return;
		java.util.HashSet<Integer> occupied = new java.util.HashSet<>();
		for (com.obletra.shatteredpixeldungeon.actors.mobs.Mob existing : mobs) {
			occupied.add(existing.pos);
		}
		if (!passable[cell] || pit[cell] || solid[cell]
				|| isSolidPropCell(cell) || occupied.contains(cell)) {
			cell = findNearbySafeMobCell(cell, occupied);
		}
		mob.pos = cell;
		mob.state = mob.SLEEPING;
		mobs.add(mob);
	}

	/**
	 * Rejects cell 0 as well as out-of-range cells, and any chasm, wall, bookshelf or door cell.
	 * passable and avoid are set directly so they match the new TRAP terrain without a full flag
	 * rebuild.
	 */
	private void placeRevealedTrap(
			com.obletra.shatteredpixeldungeon.levels.traps.Trap trap, int cell) {
		if (trap == null || cell <= 0 || cell >= length()) return;

		if (map[cell] == Terrain.CHASM || map[cell] == Terrain.WALL
				|| map[cell] == Terrain.BOOKSHELF || map[cell] == Terrain.DOOR) return;
		trap.set(cell);
		trap.visible = true;
		map[cell] = Terrain.TRAP;
		traps.put(cell, trap);
		passable[cell] = true;
		avoid[cell] = true;
	}

	@Override
	public void buildFlagMaps() {
		// Nothing on this level burns: every flamable flag is cleared after the base maps are
		// built.
		super.buildFlagMaps();
		if (flamable != null) java.util.Arrays.fill(flamable, false);
	}

	@Override
	public int randomRespawnCell(
			com.obletra.shatteredpixeldungeon.actors.Char ch) {
		// Every respawn goes to the cell just above the entrance, (24, 71).
		return entrance - WIDTH;
	}

	@Override
	public boolean invalidHeroPos(int tile) {

		// Adds a bounds check before super and also forbids pits and solid props.
		return tile < 0 || tile >= length()
				|| super.invalidHeroPos(tile)
				|| pit[tile]
				|| isSolidPropCell(tile);
	}

	/**
	 * A step into chasm is never let through; both paths return true. If the hero's current cell
	 * is not reachable from the entrance, the hero is moved to the free connected cell nearest the
	 * target, illusions are checked, and the view refreshed; otherwise only a warning is logged.
	 */
	@Override
	public boolean interceptHeroChasmStep(
			com.obletra.shatteredpixeldungeon.actors.hero.Hero hero,
			int cell) {
		if (hero != null && !isWalkableFromEntrance(hero.pos)) {
			int safe = nearestEntranceConnectedCell(cell);
			hero.pos = safe;
			hero.interrupt();
			if (hero.sprite != null) hero.sprite.place(safe);
			if (!isInsideAnyItemRoom(safe)) {
				dissolveCarriedPageIllusions(hero);
			}
			if (com.badlogic.gdx.Gdx.app != null) {
				GLog.i(Messages.get(
						PageLibraryLevel.class, "chasm_rescue"));
				if (Dungeon.level == this && Dungeon.hero == hero) {
					Dungeon.observe();
				}
			}
			return true;
		}
		if (com.badlogic.gdx.Gdx.app != null) {
			GLog.w(Messages.get(
					PageLibraryLevel.class, "chasm_no_jump"));
		}
		return true;
	}

	/**
	 * A fall never completes: a living hero is pulled to the nearest free entrance-connected cell
	 * and takes HT / 6 damage, at least 1, so HT 30 deals 5 and HT 5 deals 1. A dead hero is left
	 * untouched.
	 */
	@Override
	public boolean interceptHeroChasmFall(
			com.obletra.shatteredpixeldungeon.actors.hero.Hero hero,
			int pos) {
		if (hero == null || !hero.isAlive()) return true;
		int safe = nearestEntranceConnectedCell(pos);
		hero.pos = safe;
		hero.interrupt();
		if (hero.sprite != null) hero.sprite.place(safe);
		if (!isInsideAnyItemRoom(safe)) {
			dissolveCarriedPageIllusions(hero);
		}
		int dmg = Math.max(1, hero.HT / 6);
		hero.damage(dmg,
				new com.obletra.shatteredpixeldungeon.levels.features.Chasm());
		if (hero.isAlive() && com.badlogic.gdx.Gdx.app != null) {
			GLog.w(Messages.get(
					PageLibraryLevel.class, "chasm_pullback", dmg));
			if (Dungeon.level == this && Dungeon.hero == hero) {
				Dungeon.observe();
			}
		}
		return true;
	}

	/**
	 * Breadth-first flood fill from the entrance over four-way neighbours that are passable and
	 * not pits; an out-of-range entrance gives an empty set. The set is recomputed on each call.
	 */
	private java.util.HashSet<Integer> computeEntranceConnectedSet() {
		java.util.HashSet<Integer> seen = new java.util.HashSet<>();
		if (entrance < 0 || entrance >= length()) return seen;
		java.util.ArrayDeque<Integer> q = new java.util.ArrayDeque<>();
		seen.add(entrance);
		q.add(entrance);
		int[] dirs = new int[] { 1, -1, WIDTH, -WIDTH };
		while (!q.isEmpty()) {
			int cur = q.poll();
			for (int d : dirs) {
				int next = cur + d;
				if (next < 0 || next >= length()) continue;
				if (seen.contains(next)) continue;
				if (!passable[next] || pit[next]) continue;
				seen.add(next);
				q.add(next);
			}
		}
		return seen;
	}

	private boolean isWalkableFromEntrance(int cell) {
		return computeEntranceConnectedSet().contains(cell);
	}

	/**
	 * Picks the connected cell nearest origin by squared straight-line distance, skipping solid
	 * cells and cells with a character on them; ties go to whichever the HashSet yields first.
	 * From (10, 20), (10, 22) at 4 beats (12, 21) at 5. Falls back to the cell above the entrance.
	 */
	private int nearestEntranceConnectedCell(int origin) {
		java.util.HashSet<Integer> connected = computeEntranceConnectedSet();
		int ox = origin % WIDTH, oy = origin / WIDTH;
		int best = -1, bestDist = Integer.MAX_VALUE;
		for (int c : connected) {
			if (!passable[c] || pit[c] || solid[c]) continue;

			if (com.obletra.shatteredpixeldungeon.actors.Actor
					.findChar(c) != null) continue;
			int dx = (c % WIDTH) - ox;
			int dy = (c / WIDTH) - oy;
			int d2 = dx * dx + dy * dy;
			if (d2 < bestDist) {
				bestDist = d2;
				best = c;
			}
		}
		if (best == -1) {
			return entrance - WIDTH;
		}
		return best;
	}

	@Override
	public String tileName(int tile) {
		// Level-specific names for the listed terrains; anything else uses the base name.
		switch (tile) {
		case Terrain.CHASM:
			return Messages.get(PageLibraryLevel.class, "chasm_name");
		case Terrain.EMPTY:
		case Terrain.EMPTY_DECO:
			return Messages.get(PageLibraryLevel.class, "floor_name");
		case Terrain.GRASS:
			return Messages.get(PageLibraryLevel.class, "grass_name");
		case Terrain.WALL:
			return Messages.get(PageLibraryLevel.class, "wall_name");
		case Terrain.DOOR:
		case Terrain.OPEN_DOOR:
			return Messages.get(PageLibraryLevel.class, "door_name");
		case Terrain.ENTRANCE:
		case Terrain.ENTRANCE_SP:
			return Messages.get(PageLibraryLevel.class, "entrance_name");
		case Terrain.WALL_DECO:
			return Messages.get(PageLibraryLevel.class, "wall_deco_name");
		case Terrain.LOCKED_DOOR:
			return Messages.get(PageLibraryLevel.class, "locked_door_name");
		case Terrain.BARRICADE:
			return Messages.get(PageLibraryLevel.class, "barricade_name");
		case Terrain.HIGH_GRASS:
			return Messages.get(PageLibraryLevel.class, "high_grass_name");
		case Terrain.EMPTY_SP:
			return Messages.get(PageLibraryLevel.class, "empty_sp_name");
		case Terrain.PEDESTAL:
			return Messages.get(PageLibraryLevel.class, "pedestal_name");
		case Terrain.BOOKSHELF:
			return Messages.get(PageLibraryLevel.class, "bookshelf_name");
		case Terrain.STATUE:
		case Terrain.STATUE_SP:
			return Messages.get(PageLibraryLevel.class, "statue_name");
		case Terrain.REGION_DECO:
			return Messages.get(PageLibraryLevel.class, "region_deco_name");
		case Terrain.REGION_DECO_ALT:
			return Messages.get(PageLibraryLevel.class, "region_deco_alt_name");
		case Terrain.FURROWED_GRASS:
			return Messages.get(PageLibraryLevel.class, "furrowed_grass_name");
		case Terrain.CRYSTAL_DOOR:
			return Messages.get(PageLibraryLevel.class, "crystal_door_name");
		default:
			return super.tileName(tile);
		}
	}

	@Override
	public String tileDesc(int tile) {
		// Level-specific descriptions for the same terrains; anything else uses the base
		// description.
		switch (tile) {
		case Terrain.CHASM:
			return Messages.get(PageLibraryLevel.class, "chasm_desc");
		case Terrain.EMPTY:
		case Terrain.EMPTY_DECO:
			return Messages.get(PageLibraryLevel.class, "floor_desc");
		case Terrain.GRASS:
			return Messages.get(PageLibraryLevel.class, "grass_desc");
		case Terrain.WALL:
			return Messages.get(PageLibraryLevel.class, "wall_desc");
		case Terrain.DOOR:
		case Terrain.OPEN_DOOR:
			return Messages.get(PageLibraryLevel.class, "door_desc");
		case Terrain.ENTRANCE:
		case Terrain.ENTRANCE_SP:
			return Messages.get(PageLibraryLevel.class, "entrance_desc");
		case Terrain.WALL_DECO:
			return Messages.get(PageLibraryLevel.class, "wall_deco_desc");
		case Terrain.LOCKED_DOOR:
			return Messages.get(PageLibraryLevel.class, "locked_door_desc");
		case Terrain.BARRICADE:
			return Messages.get(PageLibraryLevel.class, "barricade_desc");
		case Terrain.HIGH_GRASS:
			return Messages.get(PageLibraryLevel.class, "high_grass_desc");
		case Terrain.EMPTY_SP:
			return Messages.get(PageLibraryLevel.class, "empty_sp_desc");
		case Terrain.PEDESTAL:
			return Messages.get(PageLibraryLevel.class, "pedestal_desc");
		case Terrain.BOOKSHELF:
			return Messages.get(PageLibraryLevel.class, "bookshelf_desc");
		case Terrain.STATUE:
		case Terrain.STATUE_SP:
			return Messages.get(PageLibraryLevel.class, "statue_desc");
		case Terrain.REGION_DECO:
			return Messages.get(PageLibraryLevel.class, "region_deco_desc");
		case Terrain.REGION_DECO_ALT:
			return Messages.get(PageLibraryLevel.class, "region_deco_alt_desc");
		case Terrain.FURROWED_GRASS:
			return Messages.get(PageLibraryLevel.class, "furrowed_grass_desc");
		case Terrain.CRYSTAL_DOOR:
			return Messages.get(PageLibraryLevel.class, "crystal_door_desc");
		default:
			return super.tileDesc(tile);
		}
	}

	/**
	 * Saves the flags and the last painted layout as parallel arrays; an empty layout writes no
	 * arrays, and restore then starts with an empty syncedLayout.
	 */
	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(SYNCED_REV,      syncedRevision);
		bundle.put(PARENT_BRANCH,   parentBranch);
		bundle.put(CONTENTS_POPULATED, contentsPopulated);
		bundle.put(RUNE_BONUS_SPAWNED, runeBonusSpawned);
		bundle.put(PAR_BONUS_SPAWNED,  parBonusSpawned);

		if (!syncedLayout.isEmpty()) {
			String[] ids = new String[syncedLayout.size()];
			// Inside this branch the size is positive, so cols is an int array of the layout's
			// size.
			int[]    cols = new String[syncedLayout.size()].length > 0 ? new int[syncedLayout.size()] : new int[0];
			int[]    rows = new int[syncedLayout.size()];
			int idx = 0;
			for (java.util.Map.Entry<ClockTowerLibraryQuest.PieceType,
					int[]> e : syncedLayout.entrySet()) {
				ids[idx]  = e.getKey().id;
				cols[idx] = e.getValue()[0];
				rows[idx] = e.getValue()[1];
				idx++;
			}
			bundle.put(SYNC_IDS,  ids);
			bundle.put(SYNC_COLS, cols);
			bundle.put(SYNC_ROWS, rows);
		}
	}

	/**
	 * Runs after super restores map and entities, then rebuilds syncedLayout, skipping unknown
	 * piece ids and arrays of mismatched length. syncWithPuzzleIfNeeded then repaints and
	 * relocates if the quest revision moved on since the save, and contents not yet spawned are
	 * placed.
	 */
	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Missing keys fall back to -1 and 2, the fields' own defaults.
		syncedRevision  = bundle.contains(SYNCED_REV)
				? bundle.getInt(SYNCED_REV) : -1;
		parentBranch    = bundle.contains(PARENT_BRANCH)
				? bundle.getInt(PARENT_BRANCH) : 2;
		contentsPopulated = bundle.getBoolean(CONTENTS_POPULATED);
		runeBonusSpawned  = bundle.getBoolean(RUNE_BONUS_SPAWNED);
		parBonusSpawned   = bundle.getBoolean(PAR_BONUS_SPAWNED);

		syncedLayout.clear();
		if (bundle.contains(SYNC_IDS)) {
			String[] ids  = nodeOrEmpty(bundle, SYNC_IDS);
			int[]    cols = bundle.getIntArray(SYNC_COLS);
			int[]    rows = bundle.getIntArray(SYNC_ROWS);
			if (ids != null && cols != null && rows != null
					&& ids.length == cols.length
					&& ids.length == rows.length) {
				for (int i = 0; i < ids.length; i++) {
					ClockTowerLibraryQuest.PieceType pt =
							ClockTowerLibraryQuest.PieceType.byId(ids[i]);
					if (pt != null) {
						syncedLayout.put(pt, new int[]{ cols[i], rows[i] });
					}
				}
			}
		}

		syncWithPuzzleIfNeeded();

		if (!contentsPopulated) {
			populateRoomContentsOnce();
		}
	}

	/**
	 * Returns whatever getStringArray gives for key; the caller checks the result for null.
	 */
	private static String[] nodeOrEmpty(
			Bundle b, String key) {
		return b.getStringArray(key);
	}
}
