/*
 * Keeps one sliding-block puzzle as static, synchronized state: seventeen piece types tile part of
 * a board 5 columns wide and 6 rows high, and each cell of a piece carries a bitmask of open
 * sides. A layout is rolled by placing pieces on fixed solved coordinates and applying seeded
 * random slides, whose reversal is kept as witness moves. Players then slide pieces one cell at a
 * time, with undo, a move count and a par bonus. A breadth-first flood fill over the opening masks
 * decides whether a path joins the bottom entry door to the top exit door. Many accessors call
 * ensureInitialized first, so the board is rolled lazily, and the whole state round-trips through
 * one nested Bundle node.
 */
package com.obletra.shatteredpixeldungeon.levels.subfloor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.ClockTowerLibraryMachineRoom;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Static holder only: the private constructor stops instances, and all puzzle state lives in the
 * static fields below.
 */
public final class ClockTowerLibraryQuest {

	private ClockTowerLibraryQuest() {
	}

	public static final int BRANCH = 11;
	public static final int SPECIAL_TELEPORT_DEPTH = 1003;

	/**
	 * Board size in cells. Pieces must fit inside columns 0..4 and rows 0..5, and row 0 is the top
	 * row, which holds the exit.
	 */
	public static final int COLS = 5;
	public static final int ROWS = 6;
	/**
	 * Slide count at or under which reaching the exit claims the par bonus: 45 moves qualifies, 46
	 * does not.
	 */
	public static final int MAX_PAR_MOVES = 45;
	/** Entry door column on the bottom row. */
	public static final int ENTRY_COL = 2;
	/** Exit door column on the top row. */
	public static final int EXIT_COL = 2;

	public static final int OPEN_NONE = 0;
	/**
	 * Side bits for a cell's opening mask, in the same N, E, S, W order as CARDINALS. For example,
	 * 13 is OPEN_N | OPEN_S | OPEN_W, a cell closed only to the east, and 0 is a solid cell.
	 */
	public static final int OPEN_N    = 1 << 0;
	public static final int OPEN_E    = 1 << 1;
	public static final int OPEN_S    = 1 << 2;
	public static final int OPEN_W    = 1 << 3;

	/**
	 * Coarse room kinds with string ids; each PieceType names one.
	 */
	public enum RoomCategory {
		HALL("hall"),
		MONSTER("monster"),
		ELITE("elite"),
		ITEM("item"),
		TRAP("trap"),
		STUDY("study"),
		BLOCKER("blocker");

		public final String id;

		RoomCategory( String id ) {
			this.id = id;
		}
	}

	/**
	 * Puzzle pieces. Each ordinal is the index used by SOLVED_COORDS, the pieces list, the undo
	 * stack and the witness moves, so reordering the constants changes all of them. Each piece
	 * carries a width and height in cells and one opening mask per cell, listed row-major.
	 */
	public enum PieceType {
		RUNE_LEFT("rune_left",         RoomCategory.STUDY,   1, 1, new int[]{ 2}),
		RUNE_RIGHT("rune_right",       RoomCategory.STUDY,   1, 1, new int[]{14}),
		DEN_ROOM("den_room",           RoomCategory.MONSTER, 1, 1, new int[]{13}),
		SCROLL_SCRIPTORIUM("scroll_scriptorium", RoomCategory.STUDY,   1, 1, new int[]{ 4}),
		GALLERY_1X2("gallery_1x2",     RoomCategory.HALL,    1, 2, new int[]{ 6,  5}),
		GRAND_READING_HALL("grand_reading_hall", RoomCategory.HALL, 2, 2, new int[]{15, 13,  3, 15}),
		TRAP_SHORTCUT("trap_shortcut", RoomCategory.TRAP,    1, 2, new int[]{ 5, 13}),
		HAZARD_CROSSING("hazard_crossing", RoomCategory.TRAP, 1, 1, new int[]{15}),
		ELITE_SANCTUM("elite_sanctum", RoomCategory.ELITE,   1, 1, new int[]{ 3}),
		PATROL_ROOM("patrol_room",     RoomCategory.MONSTER, 1, 1, new int[]{ 7}),
		SUPPLY_VAULT_2X1("supply_vault_2x1", RoomCategory.ITEM, 2, 1, new int[]{11, 13}),
		BARRACKS_2X1("barracks_2x1",   RoomCategory.MONSTER, 2, 1, new int[]{ 2, 14}),
		ITEM_CLOISTER("item_cloister", RoomCategory.ITEM,    1, 1, new int[]{13}),
		TREASURE_CHEST_ROOM("treasure_chest_room", RoomCategory.ITEM, 1, 1, new int[]{1}),
		BOOK_WALL_A("book_wall_a",     RoomCategory.BLOCKER, 1, 1, new int[]{0}),
		POTION_PANTRY("potion_pantry", RoomCategory.ITEM,    1, 1, new int[]{3}),
		ENTRY_FOYER("entry_foyer",    RoomCategory.HALL,   1, 1, new int[]{15});

		public final String id;
		public final RoomCategory category;
		public final int w;
		public final int h;

		/**
		 * Its length must equal w * h; a 2x1 piece lists its left cell and then its right cell.
		 */
		private final int[] subOpenings;

		PieceType( String id, RoomCategory category, int w, int h, int[] subOpenings ) {
			this.id = id;
			this.category = category;
			this.w = w;
			this.h = h;
			this.subOpenings = subOpenings;
		}

		/**
		 * Row-major lookup within the piece: for GRAND_READING_HALL (w 2), local (1, 1) reads
		 * index 3 and gives 15. Coordinates outside the piece are not checked.
		 */
		public int openingsAt( int localCol, int localRow ) {
			return subOpenings[localRow * w + localCol];
		}

		/**
		 * Linear search over the constants that returns null for an unknown id, which
		 * restoreFromBundle uses to skip entries.
		 */
		public static PieceType byId( String id ) {
			for (PieceType t : values()) {
				if (t.id.equals(id)) {
					return t;
				}
			}
			return null;
		}
	}

	/**
	 * Position of a piece by its top-left cell. col and row are mutable so slides can move the
	 * live instances in place, while public getters hand out copies.
	 */
	public static final class PieceState {
		public final PieceType type;
		public int col;
		public int row;

		public PieceState( PieceType type, int col, int row ) {
			this.type = type;
			this.col = col;
			this.row = row;
		}

		public PieceState copy() {
			return new PieceState(type, col, row);
		}
	}

	/**
	 * Unit step in columns and rows; row deltas grow downward, so (0, -1) is north.
	 */
	public static final class Direction {
		public final int dc;
		public final int dr;

		public Direction( int dc, int dr ) {
			this.dc = dc;
			this.dr = dr;
		}
	}

	/** Solved positions, indexed by PieceType ordinal. */
	private static final int[][] SOLVED_COORDS = new int[][]{
			// col  row
			{0, 0},                                // 0 rune_left
			{1, 0},                                // 1 rune_right
			{2, 0}, {4, 0},                        // 2 den_room, 3 scroll_scriptorium
			{0, 1}, {1, 1},                        // 4 gallery_1x2, 5 grand_reading_hall
			{4, 1},                                // 6 trap_shortcut
			{3, 2},                                // 7 hazard_crossing
			{0, 3},                                // 8 elite_sanctum
			{2, 3}, {3, 3},                        // 9 patrol_room, 10 supply_vault_2x1
			{0, 4},                                // 11 barracks_2x1
			{2, 4}, {4, 4},                        // 12 item_cloister, 13 treasure_chest_room
			{0, 5}, {1, 5}, {2, 5}                  // 14 book_wall_a, 15 potion_pantry, 16 entry_foyer
	};

	/** Fixed reverse slides from the solved layout; used only if the random shuffle left the exit reachable or the rune chamber merged. */
	private static final int[][] FALLBACK_REVERSE_STEPS = new int[][]{
			// typeOrdinal, dc, dr
			{PieceType.DEN_ROOM.ordinal(),           1, 0},
			{PieceType.RUNE_RIGHT.ordinal(),         1, 0},
			{PieceType.ENTRY_FOYER.ordinal(),  1, 0},
			{PieceType.POTION_PANTRY.ordinal(),      1, 0},
			{PieceType.BOOK_WALL_A.ordinal(),        1, 0},
			{PieceType.ITEM_CLOISTER.ordinal(),      1, 0},
			{PieceType.BARRACKS_2X1.ordinal(),       1, 0},
			{PieceType.ELITE_SANCTUM.ordinal(),      0, 1},
			{PieceType.GALLERY_1X2.ordinal(),     0, 1},
			{PieceType.RUNE_LEFT.ordinal(),        0, 1}
	};

	/**
	 * North, east, south, west. This order sets the order in which slide candidates are built and
	 * in which validMoves lists directions.
	 */
	private static final Direction[] CARDINALS = new Direction[]{
			new Direction( 0, -1), new Direction( 1, 0),
			new Direction( 0,  1), new Direction(-1, 0)
	};

	/**
	 * Set once the machine room has been added; together with questDepth it keeps spawn to a
	 * single depth.
	 */
	private static boolean spawned = false;
	/** Depth this quest instance is bound to. */
	private static int questDepth = -1;
	/**
	 * True once a full layout exists; a false value or a short pieces list makes ensureInitialized
	 * roll again.
	 */
	private static boolean initialized = false;
	/**
	 * Bumped on every board change (roll, solved load, reset, slide, undo), so comparing two
	 * readings shows whether the layout changed.
	 */
	private static int revision = 0;
	/** Successful slides since the puzzle was rolled or reset. */
	private static int moveCount = 0;
	/**
	 * Sticky within a roll: set by slide or markParBonusClaimed, and cleared only by rolling,
	 * loading the solved layout or reset().
	 */
	private static boolean parBonusClaimed = false;

	/**
	 * Live pieces, one per type. After rolling they sit in ordinal order, which
	 * verifyInitialSolvableByReplay and findShortestMovesToExit index into directly.
	 */
	private static final ArrayList<PieceState> pieces = new ArrayList<>();
	/** Layout rolled at initialization, used for reset. */
	private static final ArrayList<PieceState> initialSnapshot = new ArrayList<>();
	/** Undo stack: each entry is {pieceIndex, prevCol, prevRow} before the slide. */
	private static final ArrayList<int[]> undoStack = new ArrayList<>();
	/** Slides leading from the initial layout back to the solved layout. */
	private static final ArrayList<int[]> initialWitnessMoves = new ArrayList<>();

	/**
	 * Bundle keys; the whole state is written as one nested bundle under NODE.
	 */
	private static final String NODE = "clocktower_library_quest";
	private static final String SPAWNED = "spawned";
	private static final String QUEST_DEPTH = "quest_depth";
	private static final String INITIALIZED = "initialized";
	private static final String REVISION = "revision";
	private static final String MOVE_COUNT = "move_count";
	private static final String PAR_CLAIMED = "par_bonus_claimed";
	private static final String PIECE_IDS = "piece_ids";
	private static final String PIECE_COLS = "piece_cols";
	private static final String PIECE_ROWS = "piece_rows";
	private static final String INIT_COLS = "init_cols";
	private static final String INIT_ROWS = "init_rows";

	/**
	 * Returns every field to its fresh-run value; restoreFromBundle calls it first so nothing from
	 * a previous run survives a load.
	 */
	public static void reset() {
		spawned = false;
		questDepth = -1;
		initialized = false;
		revision = 0;
		moveCount = 0;
		parBonusClaimed = false;
		pieces.clear();
		initialSnapshot.clear();
		undoStack.clear();
		initialWitnessMoves.clear();
	}

	public static boolean isSpawned() {
		return spawned;
	}

	public static int questDepth() {
		return questDepth;
	}

	public static int revision() {
		ensureInitialized();
		return revision;
	}

	public static synchronized int moveCount() {
		ensureInitialized();
		return moveCount;
	}

	public static synchronized boolean isWithinParMoves() {
		ensureInitialized();
		return moveCount <= MAX_PAR_MOVES;
	}

	/** True once the exit was reached within par moves. */
	public static synchronized boolean isParBonusClaimed() {
		ensureInitialized();
		return parBonusClaimed;
	}

	/** Already claimed, or exit reachable within par moves. */
	public static synchronized boolean isParBonusQualified() {
		// Stays true after a claim even if later slides push moveCount past par; otherwise it
		// needs both the move limit and a currently reachable exit.
		ensureInitialized();
		return parBonusClaimed || (moveCount <= MAX_PAR_MOVES && isExitReachableInternal());
	}

	public static synchronized void markParBonusClaimed() {
		ensureInitialized();
		parBonusClaimed = true;
	}

	public static synchronized boolean canUndo() {
		ensureInitialized();
		return !undoStack.isEmpty();
	}

	/**
	 * Adds the machine room at most once per run, only on branch 2 and at depths 12 to 14. On a
	 * new depth the roll Random.Int(15 - depth) must hit 0. That is one chance in 3 at depth 12,
	 * one in 2 at depth 13, and certain at depth 14, since Int(1) can only return 0. Each call on
	 * the bound depth re-adds the room without rolling.
	 */
	public static ArrayList<Room> spawn( ArrayList<Room> rooms ) {
		if ((!spawned || questDepth == Dungeon.depth)
			&& Dungeon.branch == 2
			&& Dungeon.depth > 11
			&& Dungeon.depth <= 14) {
			if (questDepth != Dungeon.depth && Random.Int(15 - Dungeon.depth) != 0) {
				return rooms;
			}
			rooms.add(new ClockTowerLibraryMachineRoom());
			spawned = true;
			questDepth = Dungeon.depth;
			// Rolls the board at spawn time rather than on the first query.
			ensureInitialized();
		}
		return rooms;
	}

	/**
	 * Rolls the puzzle from the dungeon seed unless a full layout is already present.
	 */
	public static synchronized void ensureInitialized() {
		// Skips rolling only when the board is initialized and all seventeen pieces are present,
		// so a partial restore triggers a fresh roll.
		if (initialized && pieces.size() == PieceType.values().length) {
			return;
		}
		// Derived from the dungeon seed, so the same run always yields the same layout; a fixed
		// constant is used when the seed is 0.
		long puzzleSeed = Dungeon.seed != 0 ? (Dungeon.seed ^ 0x5F3759DFL) : 539365893L;
		initWithSeed(puzzleSeed);
	}

	/**
	 * Rebuilds the board deterministically from puzzleSeed. It discards undo history, move count
	 * and par claim, and records witness moves that lead back to the solved coordinates.
	 */
	public static synchronized void initWithSeed( long puzzleSeed ) {
		pieces.clear();
		initialSnapshot.clear();
		PieceType[] types = PieceType.values();
		for (int i = 0; i < types.length; i++) {
			pieces.add(new PieceState(types[i], SOLVED_COORDS[i][0], SOLVED_COORDS[i][1]));
		}

		ArrayList<int[]> appliedSteps = new ArrayList<>();
		// Pushes a generator seeded with puzzleSeed so every Random call in the walk is
		// reproducible. The finally block pops it, restoring the shared generator even if the walk
		// throws.
		Random.pushGenerator(puzzleSeed);
		try {
			PieceType lastMoved = null;
			int lastDc = 0;
			int lastDr = 0;
			int baseSteps = 24;
			int maxSteps = 40;
			// Runs at least 24 slides, then goes on up to 40 in total only while the exit is still
			// reachable or the two rune pieces still sit side by side. The loop also ends early
			// when no slide is legal.
			for (int step = 0; step < maxSteps && (step < baseSteps || isExitReachableInternal() || isRuneChamberMergedInternal()); step++) {
				ArrayList<int[]> candidates = new ArrayList<>();
				for (int idx = 0; idx < pieces.size(); idx++) {
					PieceState ps = pieces.get(idx);
					for (Direction d : CARDINALS) {
						// Only the exact reversal of the same piece's last slide is skipped; that
						// piece may still move in the other directions.
						if (ps.type == lastMoved && d.dc == -lastDc && d.dr == -lastDr) {
							continue; // avoid immediate undo ping-pong
						}
						if (canSlideInternal(ps, d.dc, d.dr)) {
							int weight = ps.type.w * ps.type.h; // bias to large pieces
							// Each legal direction is entered w*h times. A free direction of
							// GRAND_READING_HALL counts 4 against 1 for a single-cell piece, so it
							// is four times as likely to be picked.
							for (int w = 0; w < weight; w++) {
								candidates.add(new int[]{idx, d.dc, d.dr});
							}
						}
					}
				}
				if (candidates.isEmpty()) {
					break;
				}
				// Uniform pick over the weighted list. pieces is never reordered, so pick[0] stays
				// a valid index.
				int[] pick = candidates.get(Random.Int(candidates.size()));
				PieceState chosen = pieces.get(pick[0]);
				chosen.col += pick[1];
				chosen.row += pick[2];
				// Logged by ordinal with its delta so the witness list can be built by reversing
				// the log.
				appliedSteps.add(new int[]{chosen.type.ordinal(), pick[1], pick[2]});
				lastMoved = chosen.type;
				lastDc = pick[1];
				lastDr = pick[2];
			}
		} finally {
			Random.popGenerator();
		}

		// If the random walk still leaves the exit reachable or the runes joined, the board is
		// rebuilt from the solved coordinates and the fixed fallback slides are applied instead,
		// each only if it is legal at that point.
		if (isExitReachableInternal() || isRuneChamberMergedInternal()) {
			pieces.clear();
			appliedSteps.clear();
			for (int i = 0; i < types.length; i++) {
				pieces.add(new PieceState(types[i], SOLVED_COORDS[i][0], SOLVED_COORDS[i][1]));
			}
			for (int[] step : FALLBACK_REVERSE_STEPS) {
				PieceState chosen = pieces.get(step[0]);
				if (canSlideInternal(chosen, step[1], step[2])) {
					chosen.col += step[1];
					chosen.row += step[2];
					appliedSteps.add(new int[]{step[0], step[1], step[2]});
				}
			}
		}

		// Reverse the applied steps to get slides back to the solved layout
		initialWitnessMoves.clear();
		// Walking the log backwards and negating each delta undoes the last slide first. A log of
		// DEN_ROOM east, then RUNE_RIGHT east, yields RUNE_RIGHT west, then DEN_ROOM west.
		for (int i = appliedSteps.size() - 1; i >= 0; i--) {
			int[] s = appliedSteps.get(i);
			initialWitnessMoves.add(new int[]{s[0], -s[1], -s[2]});
		}

		// The rolled layout is kept as copies, so later slides on pieces do not alter it.
		for (PieceState ps : pieces) {
			initialSnapshot.add(ps.copy());
		}
		undoStack.clear();
		moveCount = 0;
		parBonusClaimed = false;
		initialized = true;
		revision++;
	}

	/** Loads the solved layout. */
	public static synchronized void loadSolvedLayout() {
		// Puts every piece on its solved coordinates and clears progress. An existing initial
		// snapshot and the witness moves are left as they are, so resetBoardToInitial still
		// returns to the rolled layout; only an empty snapshot is filled with the solved one.
		pieces.clear();
		PieceType[] types = PieceType.values();
		for (int i = 0; i < types.length; i++) {
			pieces.add(new PieceState(types[i], SOLVED_COORDS[i][0], SOLVED_COORDS[i][1]));
		}
		if (initialSnapshot.isEmpty()) {
			for (PieceState ps : pieces) {
				initialSnapshot.add(ps.copy());
			}
		}
		undoStack.clear();
		moveCount = 0;
		parBonusClaimed = false;
		initialized = true;
		revision++;
	}

	/** Restore the board to the layout rolled at puzzle initialization; move count returns to 0. */
	public static synchronized void resetBoardToInitial() {
		// Leaves the board alone if no full snapshot exists. Unlike a new roll, this does not
		// clear the par claim.
		ensureInitialized();
		if (initialSnapshot.size() != PieceType.values().length) {
			return;
		}
		pieces.clear();
		for (PieceState snap : initialSnapshot) {
			pieces.add(snap.copy());
		}
		undoStack.clear();
		moveCount = 0;
		revision++;
	}

	/**
	 * Returns copies so callers can read positions without moving the live pieces.
	 */
	public static synchronized List<PieceState> snapshotPieces() {
		ensureInitialized();
		ArrayList<PieceState> copy = new ArrayList<>(pieces.size());
		for (PieceState p : pieces) {
			copy.add(p.copy());
		}
		return copy;
	}

	public static synchronized PieceState piece( PieceType type ) {
		ensureInitialized();
		for (PieceState p : pieces) {
			if (p.type == type) {
				return p.copy();
			}
		}
		return null;
	}

	/**
	 * Finds the piece whose rectangle covers the cell, so any cell of a multi-cell piece returns
	 * that piece; empty cells and off-board coordinates give null.
	 */
	public static synchronized PieceState pieceAtCell( int col, int row ) {
		ensureInitialized();
		if (col < 0 || row < 0 || col >= COLS || row >= ROWS) {
			return null;
		}
		for (PieceState p : pieces) {
			if (col >= p.col && col < p.col + p.type.w && row >= p.row && row < p.row + p.type.h) {
				return p.copy();
			}
		}
		return null;
	}

	/**
	 * Lists directions in CARDINALS order, and returns an empty list for a type with no piece.
	 */
	public static synchronized List<Direction> validMoves( PieceType type ) {
		ensureInitialized();
		ArrayList<Direction> result = new ArrayList<>(4);
		PieceState target = findInternal(type);
		if (target == null) {
			return result;
		}
		for (Direction d : CARDINALS) {
			if (canSlideInternal(target, d.dc, d.dr)) {
				result.add(d);
			}
		}
		return result;
	}

	/** Legal only when in-bounds and fully unobstructed in that direction. */
	public static synchronized boolean slide( PieceType type, int dc, int dr ) {
		ensureInitialized();
		// Accepts exactly one cell of movement; a diagonal or zero step such as (1, 1) or (0, 0)
		// is refused before any lookup.
		if (Math.abs(dc) + Math.abs(dr) != 1) {
			return false;
		}
		PieceState target = findInternal(type);
		if (target == null || !canSlideInternal(target, dc, dr)) {
			return false;
		}
		// Stores the position before the move so undo can put it back. The history is capped at 96
		// entries by dropping the oldest.
		undoStack.add(new int[]{type.ordinal(), target.col, target.row});
		if (undoStack.size() > 96) {
			undoStack.remove(0);
		}
		target.col += dc;
		target.row += dr;
		moveCount++;
		// Claims the bonus the first time the exit opens within par: reaching it on slide 45
		// claims it, on slide 46 it does not.
		if (!parBonusClaimed && moveCount <= MAX_PAR_MOVES && isExitReachableInternal()) {
			parBonusClaimed = true;
		}
		revision++;
		return true;
	}

	/**
	 * Sets the counter directly, clamped to zero, without touching pieces or revision.
	 */
	static synchronized void setMoveCountForTest( int moves ) {
		ensureInitialized();
		moveCount = Math.max(0, moves);
	}

	/**
	 * Pops the newest entry and moves that piece straight back to its stored cell, checking only
	 * that the cell is in bounds and free. The entry is dropped even when that check fails, and
	 * null is then returned. On success the move count drops by one, never below zero, and a copy
	 * of the moved piece is returned.
	 */
	public static synchronized PieceState undoLastSlide() {
		ensureInitialized();
		if (undoStack.isEmpty()) {
			return null;
		}
		int[] prev = undoStack.remove(undoStack.size() - 1);
		PieceType[] types = PieceType.values();
		if (prev[0] < 0 || prev[0] >= types.length) {
			return null;
		}
		PieceState target = findInternal(types[prev[0]]);
		if (target == null) {
			return null;
		}
		int dc = prev[1] - target.col;
		int dr = prev[2] - target.row;
		if (!canSlideInternal(target, dc, dr)) {
			return null;
		}
		target.col = prev[1];
		target.row = prev[2];
		moveCount = Math.max(0, moveCount - 1);
		revision++;
		return target.copy();
	}

	public static synchronized boolean isRuneChamberMerged() {
		ensureInitialized();
		return isRuneChamberMergedInternal();
	}

	/**
	 * Returns a fresh grid from the entry flood fill, where true marks cells connected to the
	 * entry door.
	 */
	public static synchronized boolean[][] computeReachableCells() {
		ensureInitialized();
		return computeReachableInternal();
	}

	public static synchronized boolean isExitReachable() {
		ensureInitialized();
		return isExitReachableInternal();
	}

	/**
	 * Replays the witness slides from the initial snapshot; returns true only if every
	 * slide is legal and the result has the exit reachable with rune_left/rune_right merged.
	 */
	public static synchronized boolean verifyInitialSolvableByReplay() {
		// Relies on initialSnapshot being in ordinal order, because move[0] is an ordinal used as
		// a list index. Witness moves are not saved to the bundle, so after a restore the list is
		// empty and only the snapshot itself is tested.
		ensureInitialized();
		if (initialSnapshot.size() != PieceType.values().length) {
			return false;
		}
		ArrayList<PieceState> sim = new ArrayList<>(initialSnapshot.size());
		for (PieceState ps : initialSnapshot) {
			sim.add(ps.copy());
		}
		for (int[] move : initialWitnessMoves) {
			PieceState target = sim.get(move[0]);
			if (!canSlideInList(sim, target, move[1], move[2])) {
				return false;
			}
			target.col += move[1];
			target.row += move[2];
		}
		return isExitReachableForLayout(sim)
			&& sim.get(PieceType.RUNE_LEFT.ordinal()).row == sim.get(PieceType.RUNE_RIGHT.ordinal()).row
			&& sim.get(PieceType.RUNE_LEFT.ordinal()).col + 1 == sim.get(PieceType.RUNE_RIGHT.ordinal()).col;
	}

	/** BFS distance to first exit-reachable layout; -1 if none within maxVisited. */
	public static synchronized int findShortestMovesToExit( int maxVisited ) {
		// Searches layouts breadth first from the current board without changing it, so a found
		// answer is a fewest-slides count; 0 means the exit is already open.
		ensureInitialized();
		if (isExitReachableInternal()) {
			return 0;
		}
		PieceType[] types = PieceType.values();
		int n = types.length;
		// Each layout is two bytes per piece, column then row, in ordinal order; values stay
		// within 0..5, so the byte cast is exact.
		byte[] startCoords = new byte[n * 2];
		for (int i = 0; i < n; i++) {
			PieceState p = pieces.get(i);
			startCoords[i * 2] = (byte) p.col;
			startCoords[i * 2 + 1] = (byte) p.row;
		}
		HashSet<String> visited = new HashSet<>();
		ArrayDeque<byte[]> queue = new ArrayDeque<>();
		ArrayDeque<Integer> distQueue = new ArrayDeque<>();
		// ISO-8859-1 maps every byte to one char, so two layouts get equal keys only when their
		// bytes match.
		final String startKey = new String(startCoords, StandardCharsets.ISO_8859_1);
		visited.add(startKey);
		queue.add(startCoords);
		distQueue.add(0);
		// Stops once maxVisited distinct layouts have been recorded. With maxVisited 1 the loop
		// never runs, and -1 is returned unless the start is already solved.
		while (!queue.isEmpty() && visited.size() < maxVisited) {
			byte[] cur = queue.poll();
			int dist = distQueue.poll();
			// try all moves for all pieces
			for (int i = 0; i < n; i++) {
				int pc = cur[i * 2], pr = cur[i * 2 + 1];
				int pw = types[i].w, ph = types[i].h;
				for (Direction d : CARDINALS) {
					int nc = pc + d.dc, nr = pr + d.dr;
					// Same bounds and overlap test as canSlideInList, done on the byte array so no
					// PieceState objects are built.
					if (nc < 0 || nr < 0 || nc + pw > COLS || nr + ph > ROWS) continue;
					// check collision with other pieces
					boolean blocked = false;
					for (int j = 0; j < n; j++) {
						if (j == i) continue;
						int oc = cur[j * 2], or = cur[j * 2 + 1];
						if (nc < oc + types[j].w && nc + pw > oc && nr < or + types[j].h && nr + ph > or) {
							blocked = true; break;
						}
					}
					if (blocked) continue;
					byte[] next = (byte[]) cur.clone();
					next[i * 2] = (byte) nc;
					next[i * 2 + 1] = (byte) nr;
					String key = new String(next, StandardCharsets.ISO_8859_1);
					// add returns false for a layout seen before, so each layout is queued at most
					// once. The goal is tested when a layout is first generated, so one slide that
					// opens the exit returns 1 without being dequeued.
					if (!visited.add(key)) continue;
					// check exit
					if (isExitReachableCompact(types, next)) return dist + 1;
					queue.add(next); distQueue.add(dist + 1);
				}
			}
		}
		return -1;
	}

	/** Lightweight exit check from compact coords array. */
	private static boolean isExitReachableCompact( PieceType[] types, byte[] coords ) {
		// Writes masks without bounds checks, which holds because the search only produces
		// in-bounds positions; cells no piece covers stay 0 and block passage.
		int[][] open = new int[ROWS][COLS];
		for (int i = 0; i < types.length; i++) {
			int pc = coords[i * 2], pr = coords[i * 2 + 1];
			for (int r = 0; r < types[i].h; r++)
				for (int c = 0; c < types[i].w; c++)
					open[pr + r][pc + c] = types[i].openingsAt(c, r);
		}
		boolean[][] vis = computeReachableForGrid(open);
		return vis[0][EXIT_COL] && (open[0][EXIT_COL] & OPEN_N) != 0;
	}

	/**
	 * Returns the live instance, unlike piece(), so callers can move it in place.
	 */
	private static PieceState findInternal( PieceType type ) {
		for (PieceState p : pieces) {
			if (p.type == type) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The runes count as merged when RUNE_RIGHT sits directly east of RUNE_LEFT on the same row,
	 * as in the solved coordinates (0, 0) and (1, 0).
	 */
	private static boolean isRuneChamberMergedInternal() {
		PieceState left = findInternal(PieceType.RUNE_LEFT);
		PieceState right = findInternal(PieceType.RUNE_RIGHT);
		return left != null && right != null && left.row == right.row && left.col + 1 == right.col;
	}

	private static boolean canSlideInternal( PieceState target, int dc, int dr ) {
		return canSlideInList(pieces, target, dc, dr);
	}

	/**
	 * A one-cell step only sweeps into the destination rectangle, so checking that rectangle
	 * against the bounds and every other piece is enough. Overlap uses half-open spans: a 2x1
	 * piece at column 3 moving east gives nc 4 and a right edge of 6, past COLS 5, and is refused.
	 */
	private static boolean canSlideInList( List<PieceState> list, PieceState target, int dc, int dr ) {
		int nc = target.col + dc;
		int nr = target.row + dr;
		if (nc < 0 || nr < 0 || nc + target.type.w > COLS || nr + target.type.h > ROWS) {
			return false;
		}
		for (PieceState other : list) {
			if (other == target) {
				continue;
			}
			boolean overlapX = nc < other.col + other.type.w && nc + target.type.w > other.col;
			boolean overlapY = nr < other.row + other.type.h && nr + target.type.h > other.row;
			if (overlapX && overlapY) {
				return false;
			}
		}
		return true;
	}

	/** Per-cell opening masks for the given layout. */
	public static int[][] buildOpeningsGrid( List<PieceState> layout ) {
		// Cells no piece covers stay 0, which closes all four sides; parts of a piece lying off
		// the board are skipped rather than failing.
		int[][] grid = new int[ROWS][COLS];
		for (PieceState p : layout) {
			for (int r = 0; r < p.type.h; r++) {
				for (int c = 0; c < p.type.w; c++) {
					int gr = p.row + r;
					int gc = p.col + c;
					if (gr >= 0 && gr < ROWS && gc >= 0 && gc < COLS) {
						grid[gr][gc] = p.type.openingsAt(c, r);
					}
				}
			}
		}
		return grid;
	}

	/**
	 * Flood fill from the entry cell on the bottom row. Nothing is reachable unless that cell
	 * opens south, which acts as the entry door. A step needs the current cell open toward the
	 * neighbour and the neighbour open back, so an OPEN_E cell beside an OPEN_N-only cell does not
	 * connect.
	 */
	private static boolean[][] computeReachableForGrid( int[][] open ) {
		boolean[][] visited = new boolean[ROWS][COLS];
		if ((open[ROWS - 1][ENTRY_COL] & OPEN_S) == 0) {
			return visited;
		}

		ArrayDeque<int[]> queue = new ArrayDeque<>();
		visited[ROWS - 1][ENTRY_COL] = true;
		queue.add(new int[]{ENTRY_COL, ROWS - 1});

		// Each row holds the column delta, the row delta, the side bit needed on the current cell
		// and the matching side bit needed on the neighbour.
		int[][] stepDirs = new int[][]{
				{0, -1, OPEN_N, OPEN_S},
				{1, 0, OPEN_E, OPEN_W},
				{0, 1, OPEN_S, OPEN_N},
				{-1, 0, OPEN_W, OPEN_E}
		};

		while (!queue.isEmpty()) {
			int[] cur = queue.poll();
			int cc = cur[0];
			int cr = cur[1];
			int mask = open[cr][cc];
			for (int[] sd : stepDirs) {
				if ((mask & sd[2]) == 0) {
					continue;
				}
				int nc = cc + sd[0];
				int nr = cr + sd[1];
				if (nc < 0 || nr < 0 || nc >= COLS || nr >= ROWS || visited[nr][nc]) {
					continue;
				}
				if ((open[nr][nc] & sd[3]) == 0) {
					continue;
				}
				visited[nr][nc] = true;
				queue.add(new int[]{nc, nr});
			}
		}
		return visited;
	}

	private static boolean[][] computeReachableInternal() {
		return computeReachableForGrid(buildOpeningsGrid(pieces));
	}

	private static boolean isExitReachableInternal() {
		return isExitReachableForLayout(pieces);
	}

	/**
	 * The exit counts only when the fill reaches column EXIT_COL of the top row and that cell also
	 * opens north, which acts as the exit door.
	 */
	private static boolean isExitReachableForLayout( List<PieceState> layout ) {
		int[][] open = buildOpeningsGrid(layout);
		boolean[][] vis = computeReachableForGrid(open);
		return vis[0][EXIT_COL] && (open[0][EXIT_COL] & OPEN_N) != 0;
	}

	/**
	 * Always writes the flags and counters, but writes piece arrays only for an initialized board.
	 * The initial layout is written only when it has one entry per live piece, and undo history
	 * and witness moves are not written.
	 */
	public static synchronized void storeInBundle( Bundle bundle ) {
		Bundle node = new Bundle();
		node.put(SPAWNED, spawned);
		node.put(QUEST_DEPTH, questDepth);
		node.put(INITIALIZED, initialized);
		node.put(REVISION, revision);
		node.put(MOVE_COUNT, moveCount);
		node.put(PAR_CLAIMED, parBonusClaimed);
		if (initialized && !pieces.isEmpty()) {
			String[] ids = new String[pieces.size()];
			int[] cols = new int[pieces.size()];
			int[] rows = new int[pieces.size()];
			for (int i = 0; i < pieces.size(); i++) {
				PieceState p = pieces.get(i);
				ids[i] = p.type.id;
				cols[i] = p.col;
				rows[i] = p.row;
			}
			node.put(PIECE_IDS, ids);
			node.put(PIECE_COLS, cols);
			node.put(PIECE_ROWS, rows);

			if (initialSnapshot.size() == pieces.size()) {
				int[] ic = new int[initialSnapshot.size()];
				int[] ir = new int[initialSnapshot.size()];
				for (int i = 0; i < initialSnapshot.size(); i++) {
					ic[i] = initialSnapshot.get(i).col;
					ir[i] = initialSnapshot.get(i).row;
				}
				node.put(INIT_COLS, ic);
				node.put(INIT_ROWS, ir);
			}
		}
		bundle.put(NODE, node);
	}

	/**
	 * Rebuilds state from a bundle; a missing node leaves the fresh values from reset(). Missing
	 * initial arrays fall back to the current positions, so the saved board becomes the reset
	 * target.
	 */
	public static synchronized void restoreFromBundle( Bundle bundle ) {
		reset();
		if (bundle == null || !bundle.contains(NODE)) {
			return;
		}

		Bundle node = bundle.getBundle(NODE);
		spawned = node.getBoolean(SPAWNED);
		questDepth = node.contains(QUEST_DEPTH) ? node.getInt(QUEST_DEPTH) : -1;
		initialized = node.getBoolean(INITIALIZED);
		revision = node.getInt(REVISION);
		moveCount = node.contains(MOVE_COUNT) ? node.getInt(MOVE_COUNT) : 0;
		parBonusClaimed = node.getBoolean(PAR_CLAIMED);

		if (!initialized || !node.contains(PIECE_IDS)) {
			return;
		}

		String[] ids = node.getStringArray(PIECE_IDS);
		int[] cols = node.getIntArray(PIECE_COLS);
		int[] rows = node.getIntArray(PIECE_ROWS);
		int[] ic = node.contains(INIT_COLS) ? node.getIntArray(INIT_COLS) : cols;
		int[] ir = node.contains(INIT_ROWS) ? node.getIntArray(INIT_ROWS) : rows;
		if (ids != null && cols != null && rows != null && ids.length == cols.length && ids.length == rows.length) {
			for (int i = 0; i < ids.length; i++) {
				// Unknown ids are skipped; the count check below then drops the whole layout.
				PieceType pt = PieceType.byId(ids[i]);
				if (pt != null) {
					pieces.add(new PieceState(pt, cols[i], rows[i]));
					int sc = ic != null && i < ic.length ? ic[i] : cols[i];
					int sr = ir != null && i < ir.length ? ir[i] : rows[i];
					initialSnapshot.add(new PieceState(pt, sc, sr));
				}
			}
		}
		// Any shortfall or excess marks the board uninitialized, so the next ensureInitialized
		// call rolls it again from the seed, which also clears the move count and par claim.
		if (pieces.size() != PieceType.values().length) {
			initialized = false;
			pieces.clear();
			initialSnapshot.clear();
		}
	}
}
