package com.obletra.shatteredpixeldungeon.levels.subfloor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.RegularLevel;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.ClockTowerLibraryMachineRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.secret.SecretRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.AtticShelfRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.LibraryRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.LibraryHallRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.LibraryRingRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.SegmentedLibraryRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StudyRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Scaffolding for SUB_ENTRANCE / SUB_EXIT floor-branches.
 *
 * Sub-branches are entered via a transition placed on a chosen structural
 * feature (an attic shelf cell here). One sub-branch per floor at most.
 */
public class SubFloors {
	
	/**
	 * Branch codes count as sub-branches only once listed in POOL, since isSubBranch and
	 * rollForLevel read only POOL.
	 */
	public static final int ATTIC_BRANCH = 10;
	
	//chance that an eligible floor gets a sub-entrance
	public static final float POOL_CHANCE = 0.18f;
	
	//All registered sub-branches.
	public static final int[] POOL = new int[]{
			ATTIC_BRANCH
	};
	
	/**
	 * True only for codes in POOL, so branch 0 is never treated as a sub-branch.
	 */
	public static boolean isSubBranch(int branch){
		for (int b : POOL) {
			if (b == branch) return true;
		}
		return false;
	}
	
	/**
	 * Allows depths 2 to 25 inclusive, on branch 0 or a chapter-one branch, and never a boss
	 * floor.
	 */
	public static boolean eligible(int depth, int branch){
		if (!Dungeon.isChapterOneBranch(branch) && branch != 0) return false;
		if (depth <= 1 || depth > 25) return false; //no sub-floors on first floor or past depth 25
		return !Dungeon.bossLevel(depth);
	}

	/**
	 * Roll to decide whether this level gets a sub-branch.
	 *
	 * @return the chosen sub-branch code, or -1 if this level won't get one.
	 */
	public static int rollForLevel(RegularLevel level){
		if (!eligible(Dungeon.depth, Dungeon.branch)) return -1;
		// Passes for about 18 in 100 eligible floors; a roll equal to POOL_CHANCE fails.
		if (Random.Float() >= POOL_CHANCE) return -1;
		// With one entry in POOL this always yields ATTIC_BRANCH.
		return POOL[Random.Int(POOL.length)];
	}
	
	// Rooms that naturally host bookshelves, including library-family quest variants.
	private static final Class<?>[] SHELF_ROOMS = {
			LibraryRoom.class,
			LibraryHallRoom.class,
			LibraryRingRoom.class,
			SegmentedLibraryRoom.class,
			StudyRoom.class,
			ClockTowerLibraryMachineRoom.class
	};
	
	/**
	 * If none of this floor's rooms are a natural shelf-source, adds one
	 * AtticShelfRoom to the room pool.
	 *
	 * For any type other than the attic branch (e.g. -1), this is a no-op.
	 */
	public static void addRoomsFor(int type, ArrayList<Room> rooms){
		// The -1 from rollForLevel lands here and adds nothing.
		if (type != ATTIC_BRANCH) return;
		//only inject if no existing room offers shelves
		for (Room r : rooms){
			// Its shelves are never entrance candidates, so it can't stand in for an attic room.
			if (r instanceof ClockTowerLibraryMachineRoom) continue;
			for (Class<?> c : SHELF_ROOMS){
				// One shelf room anywhere in the list is enough to skip the addition, so at most
				// one AtticShelfRoom is added per call.
				if (c.isInstance(r)) return;
			}
		}
		rooms.add(new AtticShelfRoom());
	}
	
	/**
	 * Picks one shelf cell with a passable, unobstructed front-neighbor and marks it
	 * as the level's undiscovered sub-entrance. The transition itself is added once
	 * the entrance is found.
	 */
	public static void placeEntrance(RegularLevel level, int type){
		if (type == -1) return;
		
		int cell = -1;
		if (type == ATTIC_BRANCH) {
			cell = pickAtticShelf(level);
		}
		// With no usable shelf cell the level gets no sub-entrance, and subEntrance and subBranch
		// are left as they were.
		if (cell == -1) return;
		
		// The entrance starts undiscovered; onEntranceFound later sets the flag and adds the
		// transition.
		level.subEntrance = cell;
		level.subEntranceFound = false;
		level.subBranch = type;
		level.applySubEntranceFlags();
	}
	
	/**
	 * Force-place an attic sub-entrance on an already-built level, or reuse the
	 * existing one, and reveal it.
	 *
	 * Returns -1 if no entrance exists and none can be placed (not a regular level,
	 * already in a sub-branch, or no eligible shelf cell).
	 *
	 * @return the entrance cell, or -1 if none was available.
	 */
	public static int forceAttic(Level level){
		// An existing entrance is reused as is; the level-type and nesting checks below apply only
		// when a new one is created.
		if (level.subEntrance == -1) {
			if (!(level instanceof RegularLevel)) return -1;
			if (isSubBranch(Dungeon.branch)) return -1; // already in a subfloor; don't nest
			int cell = pickAtticShelf((RegularLevel)level);
			if (cell == -1) return -1;
			// Make sure the cell is a bookshelf
			if (level.map[cell] != Terrain.BOOKSHELF) {
				Level.set(cell, Terrain.BOOKSHELF, level);
			}
			level.subEntrance = cell;
			level.subEntranceFound = false;
			level.subBranch = ATTIC_BRANCH;
			level.applySubEntranceFlags();
		}
		int cell = level.subEntrance;
		// discover is skipped once found, so forcing twice does not run it again.
		if (!level.subEntranceFound) level.discover(cell);
		// Also reveal the front cell so the player has immediate visual feedback.
		level.mapped[cell] = level.visited[cell] = true;
		// This uses the same south-neighbour rule as the transition, so the revealed tile is the
		// one the player steps on.
		int front = frontCell(level, cell);
		level.mapped[front] = level.visited[front] = true;
		return cell;
	}
	
	/**
	 * Relocate the current level's subEntrance to a different shelf cell, or keep
	 * it on the old cell if no alternative exists.
	 *
	 * @return the new shelf cell, or -1 if no alternative was available (or no
	 *         sub-entrance was present to relocate).
	 */
	public static int rerollAttic(Level level){
		if (!(level instanceof RegularLevel)) return -1;
		if (isSubBranch(Dungeon.branch)) return -1;
		if (level.subEntrance == -1) return -1;
		
		RegularLevel rl = (RegularLevel) level;
		int old = level.subEntrance;
		
		// Find and remove the SUB_ENTRANCE transition on the old entrance's front cell.
		int oldFront = frontCell(level, old);
		// The transition sits on the front cell, not the shelf. Before discovery there is none,
		// and nothing is removed.
		LevelTransition t = level.getTransition(oldFront);
		if (t != null && t.type == LevelTransition.Type.SUB_ENTRANCE) {
			level.transitions.remove(t);
		}
		// Cleared before Level.set so the old cell is rebuilt as an ordinary tile.
		level.subEntrance = -1;
		level.subEntranceFound = false;
		
		// Re-set the old cell to its current terrain now that it's no longer the entrance.
		Level.set(old, level.map[old], level);
		
		// Pick a different shelf cell.
		ArrayList<Integer> cands = existingShelfCandidates(rl);
		// The cast to Integer makes remove() drop the value rather than treat old as an index.
		cands.remove((Integer) old);
		
		int cell;
		if (cands.isEmpty()) {
			// No other usable shelf — keep the entrance on the old cell.
			cell = old;
		} else {
			cell = Random.element(cands);
		}
		
		if (level.map[cell] != Terrain.BOOKSHELF) {
			Level.set(cell, Terrain.BOOKSHELF, level);
		}
		// The moved entrance is undiscovered again, so its transition comes back only through
		// onEntranceFound.
		level.subEntrance = cell;
		level.subEntranceFound = false;
		level.subBranch = ATTIC_BRANCH;
		level.applySubEntranceFlags();
		
		// Keeping the old cell still reports -1, even though an entrance exists.
		return cell == old ? -1 : cell;
	}
	
	/** The SUB_ENTRANCE transition on this level, or null. */
	public static LevelTransition entranceTransition(Level level){
		for (LevelTransition t : level.transitions){
			if (t.type == LevelTransition.Type.SUB_ENTRANCE) return t;
		}
		return null;
	}

	// prefer a cell inside an AtticShelfRoom, otherwise any passable-front shelf
	// cell on any room (natural or ours).
	private static int pickAtticShelf(RegularLevel level){
		ArrayList<Integer> existing = existingShelfCandidates(level);
		ArrayList<Integer> inShelfRoom = new ArrayList<>();
		for (int c : existing){
			// The room is taken at the front cell, where the player stands, not at the shelf.
			if (level.room(frontCell(level, c)) instanceof AtticShelfRoom) inShelfRoom.add(c);
		}
		if (!inShelfRoom.isEmpty()) return Random.element(inShelfRoom);
		// any other shelf is also fine
		return existing.isEmpty() ? -1 : Random.element(existing);
	}
	
	// Is the cell inside any transition area?
	private static boolean onTransition(Level level, int cell){
		Point p = level.cellToPoint(cell);
		for (LevelTransition t : level.transitions){
			if (t.inside(p)) return true;
		}
		return false;
	}
	
	private static boolean goodFrontCell(Level level, int front){
		if (front < 0 || front >= level.length()) return false;
		if (!level.passable[front]) return false;
		
		// Don't place the entrance on top of terrain that must stay clear.
		int t = level.map[front];
		// These terrain codes are rejected even when passable, so the transition never lands on
		// them.
		if (t == Terrain.DOOR) return false;
		if (t == Terrain.OPEN_DOOR) return false;
		if (t == Terrain.ENTRANCE) return false;
		if (t == Terrain.ENTRANCE_SP) return false;
		if (t == Terrain.EXIT) return false;
		if (t == Terrain.UNLOCKED_EXIT) return false;
		if (t == Terrain.WELL) return false;
		if (t == Terrain.ALCHEMY) return false;
		if (t == Terrain.PEDESTAL) return false;
		
		// Don't drop the entrance on top of a trap, a transition or a heap of items.
		if (level.traps.get(front) != null) return false;
		if (onTransition(level, front)) return false;
		if (level.heaps.get(front) != null) return false;
		
		return true;
	}
	
	// Secret rooms and clock tower library machine rooms are excluded.
	static ArrayList<Integer> existingShelfCandidates(RegularLevel level){
		ArrayList<Integer> result = new ArrayList<>();
		int w = level.width();
		// Skip the top and bottom rows so the front cell stays inside the map.
		for (int i = w; i < level.length() - w; i++){
			if (level.map[i] != Terrain.BOOKSHELF) continue;
			if (!goodFrontCell(level, i + w)) continue;
			// A shelf belongs to the room its front cell is in, so a wall shelf counts for the
			// room it faces.
			Room r = level.room(i + w);
			if (r == null) continue;
			if (r instanceof SecretRoom) continue;
			if (r instanceof ClockTowerLibraryMachineRoom) continue;
			result.add(i);
		}
		return result;
	}
	
	/** Front cell — the cell south of the shelf where the transition sits. */
	public static int frontCell(Level level, int shelf){
		// Always one row down, with no bounds check; callers rely on existingShelfCandidates
		// having skipped the bottom row.
		return shelf + level.width();
	}
	
	// Marks the sub-entrance as found and adds its transition.
	public static void onEntranceFound(Level level){
		// The early return means the transition is added at most once per entrance.
		if (level.subEntrance == -1 || level.subEntranceFound) return;
		
		level.subEntranceFound = true;
		level.applySubEntranceFlags();
		
		// Layer the transition on the front cell, south of the shelf tile.
		int shelf = level.subEntrance;
		int front = frontCell(level, shelf);
		LevelTransition t = new LevelTransition(level, front, LevelTransition.Type.SUB_ENTRANCE,
				Dungeon.depth, level.subBranch, LevelTransition.Type.SUB_EXIT);
		// Extend the transition up into the shelf tile's row.
		Point p = level.cellToPoint(shelf);
		// Raising top stretches the transition area to cover the shelf row as well as the front
		// cell.
		t.top = p.y;
		level.transitions.add(t);
		
		// The message is logged only when this level is the one being played.
		if (level == Dungeon.level) {
			GLog.w(Messages.get(SubFloors.class, "attic_found"));
		}
	}
}
