package com.obletra.shatteredpixeldungeon.levels.subfloor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.relics.RelicOffer;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.model.BiomeWeatherTable;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.windows.WndChooseRelic;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Music;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;
import com.watabou.utils.Rect;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The Attic: a small BSP maze of walled rooms linked by doorways. It holds
 * a relic chest and rummage crates (consumables + gold).
 *
 * Connects to the parent floor through one hatch: a SUB_EXIT transition
 * here leading to SUB_ENTRANCE on the parent floor.
 *
 * No mobs are spawned.
 */
public class AtticLevel extends Level implements WorldAndDropHook {

	{
		color1 = 0x5A3A24;
		color2 = 0xB8824C;

		viewDistance = 6;
	}

	private static final int MIN_ROOM = 4; // BSP leaf must be at least this big

	private final ArrayList<Rect> rooms = new ArrayList<>();
	private final ArrayList<Integer> doors = new ArrayList<>();

	/** Chest spawn cell (or -1 if not yet placed / no valid cell). */
	public int relicChest = -1;
	public RelicOffer relicOffer = null;

	/** Cells whose rummage crate has already been searched. */
	private final ArrayList<Integer> rummaged = new ArrayList<>();

	/** Cell the hero was last sent to interact with; a second interaction in reach acts on it. */
	private int pendingCell = -1;

	private static final String RELIC_CHEST = "relic_chest";
	private static final String RELIC_OFFER = "relic_offer";
	private static final String RUMMAGED    = "rummaged";

	/** The resolved parent floor branch. */
	public int parentBranch() {
		int cb = Dungeon.chapterOneBranch();
		int ctx = (cb != -1) ? cb : 0;
		return Dungeon.resolveBranch(Dungeon.depth, ctx);
	}

	@Override
	public String tilesTex() {
		return "environment/tiles_attic.png";
	}

	@Override
	public String waterTex() {
		return "environment/water4.png";
	}

	@Override
	public void playLevelMusic() {
		Music.INSTANCE.play("music/attic_1.ogg", true);
	}

	@Override
	protected boolean build() {
		int w = Random.IntRange(19, 23);
		int h = Random.IntRange(14, 17);

		setSize(w, h);
		for (int i = 0; i < length(); i++) map[i] = Terrain.WALL;
		rooms.clear();
		doors.clear();

		// Rect right and bottom are exclusive (see the carving loops), so starting at 1 and ending
		// at w-1 and h-1 keeps a one-cell wall ring around the map.
		split(new Rect(1, 1, w - 1, h - 1), 0);

		// Carve each leaf as EMPTY.
		for (Rect r : rooms) {
			for (int y = r.top; y < r.bottom; y++)
				for (int x = r.left; x < r.right; x++)
					map[x + y * w] = Terrain.EMPTY;
		}
		// Open every doorway.
		for (int d : doors) {
			// Only accept doors whose two sides are both EMPTY (sanity check).
			boolean hzSplit = map[d - 1] == Terrain.EMPTY && map[d + 1] == Terrain.EMPTY;
			// A door joins two leaves either left/right (±1) or above/below (±w). A child split
			// that puts its own wall across the doorway fails both checks.
			boolean vtSplit = map[d - w] == Terrain.EMPTY && map[d + w] == Terrain.EMPTY;
			if (!hzSplit && !vtSplit) return false; // degenerate split, regenerate
			map[d] = Terrain.DOOR;
		}

		// Exit hatch in one room, clear of any doorway.
		int hatch = pickHatch();
		if (hatch == -1) return false;
		map[hatch] = Terrain.EXIT;
		// Checked after the exit is set because the exit is the BFS start and counts as walkable.
		if (!allReachable(hatch)) return false;

		transitions.add(new LevelTransition(this, hatch, LevelTransition.Type.SUB_EXIT,
				Dungeon.depth, parentBranch(), LevelTransition.Type.SUB_ENTRANCE));

		// Cosmetic clutter in each room so it does not read hollow.
		for (Rect r : rooms) decorate(r, hatch);

		return true;
	}

	/** Recursive binary split of r; appends finished leaves to rooms. */
	private void split(Rect r, int depth) {
		int rw = r.width();
		int rh = r.height();

		// Width 9 is the smallest that splits: two leaves of 4 plus a one-cell wall. With rw = 9,
		// x can only be left+4.
		boolean canV = rw >= MIN_ROOM * 2 + 1;
		boolean canH = rh >= MIN_ROOM * 2 + 1;
		// Depth 3 always stops, so there are at most 8 leaves. From depth 2 onward, one split in
		// three ends early.
		boolean stop = (!canV && !canH)
				|| (depth >= 2 && Random.Int(3) == 0)
				|| depth >= 3;
		if (stop) {
			rooms.add(r);
			return;
		}

		// Three times in four the cut goes across the longer side, which keeps leaves closer to
		// square.
		boolean vertical = canV && (!canH || (rw > rh
				? Random.Int(4) != 0
				: Random.Int(4) == 0));

		// Door positions are stored as flat indices, so this must match the width passed to
		// setSize.
		final int W = width();

		if (vertical) {
			// Split with a vertical wall at x = split.
			int x = Random.IntRange(r.left + MIN_ROOM, r.right - MIN_ROOM - 1);
			split(new Rect(r.left,  r.top, x,        r.bottom), depth + 1);
			split(new Rect(x + 1,   r.top, r.right,  r.bottom), depth + 1);
			// Place the doorway at a random spot on the wall line.
			int y = Random.IntRange(r.top + 1, r.bottom - 2);
			doors.add(x + y * W);
		} else {
			// Split with a horizontal wall at y = split.
			int y = Random.IntRange(r.top + MIN_ROOM, r.bottom - MIN_ROOM - 1);
			split(new Rect(r.left, r.top,   r.right, y),        depth + 1);
			split(new Rect(r.left, y + 1,   r.right, r.bottom), depth + 1);
			int x = Random.IntRange(r.left + 1, r.right - 2);
			doors.add(x + y * W);
		}
	}

	private boolean nearDoor(int cell) {
		for (int d : doors) {
			// Chebyshev distance, so diagonal neighbours of a doorway also count as near.
			int dx = Math.abs(d % width() - cell % width());
			int dy = Math.abs(d / width() - cell / width());
			if (dx <= 1 && dy <= 1) return true;
		}
		return false;
	}

	/** A random floor tile in some room, not on or next to a doorway. */
	private int pickHatch() {
		ArrayList<Integer> cands = new ArrayList<>();

		for (Rect r : rooms) {
			// The hatch stays one cell in from the room's edge.
			for (int y = r.top + 1; y < r.bottom - 1; y++) {
				for (int x = r.left + 1; x < r.right - 1; x++) {
					int c = x + y * width();
					if (map[c] != Terrain.EMPTY) continue;
					if (nearDoor(c)) continue;
					cands.add(c);
				}
			}
		}
		return cands.isEmpty() ? -1 : Random.element(cands);
	}

	/** North-wall bookshelves + random clutter on non-doorway edge cells. */
	private void decorate(Rect r, int hatch) {
		final int W = width();

		// A room 7 wide gets 0 to 2 shelves. Rooms narrower than 3 still allow 0 or 1.
		int shelves = Random.IntRange(0, Math.max(1, r.width() / 3));
		{
			ArrayList<Integer> cands = new ArrayList<>();
			for (int x = r.left; x < r.right; x++) {
				// This is the wall row directly above the room. Only wall cells facing open floor
				// qualify.
				int c = x + (r.top - 1) * W;
				if (map[c] != Terrain.WALL) continue;
				if (map[c + W] != Terrain.EMPTY) continue;
				if (nearDoor(c)) continue;
				cands.add(c);
			}
			if (!cands.isEmpty() && shelves > 0) {
				int start = Random.Int(cands.size());
				for (int i = 0; i < shelves && (start + i) < cands.size(); i++) {
					// Consecutive cells from start.
					int c = cands.get(start + i);
					// Candidates are in x order, so a gap means a door or non-wall cell lies
					// between. The run stops there to stay contiguous.
					if (i > 0 && c != cands.get(start + i - 1) + 1) break;
					map[c] = Terrain.BOOKSHELF;
				}
			}
		}

		// Light clutter on the room's edge cells, up to (1..2 + area/12).
		ArrayList<Integer> edge = new ArrayList<>();
		for (int y = r.top; y < r.bottom; y++)
			for (int x = r.left; x < r.right; x++) {
				boolean onWall = (x == r.left || x == r.right - 1
						|| y == r.top || y == r.bottom - 1);
				int c = x + y * W;
				if (onWall && map[c] == Terrain.EMPTY && !nearDoor(c) && c != hatch)
					edge.add(c);
			}
		Random.shuffle(edge);
		// A 6×5 room has area 30, so the count is 1 to 2 + 30/12 = 4, capped by the number of edge
		// cells.
		int clutter = Math.min(edge.size(), Random.IntRange(1, 2 + r.square() / 12));
		for (int i = 0; i < clutter; i++) {
			int c = edge.get(i);
			// STATUE is the rummage crate tile, STATUE_SP plain clutter
			int t = Random.Int(3) == 0 ? Terrain.STATUE_SP : Terrain.STATUE;
			map[c] = t;
			// Revert if this would cut off part of the floor.
			if (!allReachable(hatch)) map[c] = Terrain.EMPTY;
		}
	}

	/** True if every walkable tile is reachable from `from` (passability BFS). */
	private boolean allReachable(int from) {
		boolean[] seen = new boolean[length()];
		LinkedList<Integer> q = new LinkedList<>();
		q.add(from);
		seen[from] = true;
		final int W = width();
		while (!q.isEmpty()) {
			int c = q.poll();
			for (int o : new int[]{1, -1, W, -W}) {
				int n = c + o;
				if (n < 0 || n >= length() || seen[n]) continue;
				if (!walkable(map[n])) continue;
				seen[n] = true;
				q.add(n);
			}
		}
		for (int i = 0; i < length(); i++)
			if (walkable(map[i]) && !seen[i]) return false;
		return true;
	}

	private static boolean walkable(int t) {
		// Only these three tiles are passable for the reachability test. Shelves, crates and
		// clutter all block.
		return t == Terrain.EMPTY || t == Terrain.DOOR || t == Terrain.EXIT;
	}

	@Override
	public Mob createMob() {
		// No mobs, none placed at build, and no respawner.
		return null;
	}

	@Override
	protected void createMobs() {}

	@Override
	public Actor addRespawner() {
		return null;
	}

	@Override
	protected void createItems() {
		// A single locked chest on a cell far from the hatch, so
		// reaching it is a real (short) walk.
		int cell = pickChestCell();
		if (cell == -1) return;
		Heap h = null;
		// One or two random items inside the chest, gold if none came out.
		int n = Random.IntRange(1, 2);
		for (int i = 0; i < n; i++) {
			Item it = Generator.random();
			// h keeps the heap from the last successful drop. Both items land on the same cell.
			if (it != null) h = drop(it, cell);
		}
		// This guarantees a heap exists before it is turned into a chest.
		if (h == null) h = drop(new Gold().random(), cell);
		h.type = Heap.Type.CHEST;
		relicChest = cell;
		relicOffer = RelicOffer.roll("attic", 2, Dungeon.hero);
	}

	/** A random free floor cell within 2 of the farthest distance from the hatch, not near a doorway. */
	private int pickChestCell() {
		int hatch = -1;
		// With no exit on the map every distance is 0, so any free floor cell qualifies.
		for (int i = 0; i < length(); i++) if (map[i] == Terrain.EXIT) { hatch = i; break; }

		ArrayList<Integer> cands = new ArrayList<>();
		int best = -1;
		for (int i = 0; i < length(); i++) {
			if (map[i] != Terrain.EMPTY) continue;
			if (nearDoor(i)) continue;
			// Cells that already hold a heap are skipped, so a placed chest never merges with
			// other items.
			if (heaps.get(i) != null) continue;
			int d = (hatch == -1) ? 0 : distance(i, hatch);
			// A farther cell resets the list, so only cells within 2 of the running best are kept.
			if (d > best) { best = d; cands.clear(); }
			if (d >= best - 2) cands.add(i);
		}
		ArrayList<Integer> out = new ArrayList<>();
		for (int c : cands)
			if (hatch == -1 || distance(c, hatch) >= best - 2) out.add(c);
		return out.isEmpty() ? -1 : Random.element(out);
	}

	/** True if this attic cell's rummage crate has already been searched. */
	public boolean isRummaged(int cell) {
		return rummaged.contains(cell);
	}

	/** Crate cells that have not been searched yet. */
	public ArrayList<Integer> unrummagedCrates() {
		ArrayList<Integer> out = new ArrayList<>();
		for (int i = 0; i < length(); i++)
			if (map[i] == Terrain.STATUE && !rummaged.contains(i)) out.add(i);
		return out;
	}

	/** Marks every crate as unsearched again and refreshes their tiles. */
	public void resetCrates() {
		// The list is copied first because the tiles must be redrawn after the cells stop counting
		// as searched.
		ArrayList<Integer> was = new ArrayList<>(rummaged);
		rummaged.clear();
		for (int c : was) GameScene.updateMap(c);
	}

	/** The sub-floor hatch transition (SUB_EXIT), or null if none. */
	public LevelTransition hatchTransition() {
		for (LevelTransition t : transitions)
			if (t.type == LevelTransition.Type.SUB_EXIT) return t;
		return null;
	}

	/**
	 * Restore the relic chest -- pick a cell if none was placed, respawn its
	 * heap if it is gone -- and roll a fresh relic offer. Returns the chest
	 * cell (-1 if none).
	 */
	public int resetRelicChest(Hero hero) {
		if (relicChest == -1) relicChest = pickChestCell();
		if (relicChest == -1) return -1;
		Heap heap = heaps.get(relicChest);
		if (heap == null) {
			// The heap is gone after opening, so a gold heap stands in as the new chest.
			heap = drop(new Gold().random(), relicChest);
		}
		heap.type = Heap.Type.CHEST;
		if (heap.sprite != null) heap.sprite.view(heap);   // redraw as a chest
		relicOffer = RelicOffer.roll("attic", 2, hero);
		// A stale target from before the reset must be clicked again.
		pendingCell = -1;
		return relicChest;
	}

	@Override
	public boolean onTileInteract(Hero hero, int cell) {
		// The bounds check comes before the map index.
		if (this != Dungeon.level || cell < 0 || cell >= length()) return false;
		// Once the offer is taken, the cell stops counting as the chest.
		boolean chest = cell == relicChest && relicOffer != null && !relicOffer.taken;
		boolean crate = map[cell] == Terrain.STATUE;   // rummage crate tile
		if (!chest && !crate) return false;
		boolean inReach = distance(cell, hero.pos) <= 1;
		// The first click only records the target and walks there. A second click at the target,
		// while adjacent, acts on it.
		if (inReach && pendingCell == cell) {
			pendingCell = -1;
			if (chest) openRelicChest(hero); else rummage(hero, cell);
			return true;
		}
		pendingCell = cell;
		hero.curAction = new HeroAction.InteractTile(cell);   // walk to it
		return true;
	}

	/** Open the locked chest: popup choosing 1 of the offered relics. */
	private void openRelicChest(final Hero hero) {
		// The offer is captured now, so the window shows this offer even if the field is later
		// re-rolled.
		final RelicOffer offer = relicOffer;
		Game.runOnRenderThread(new Callback() {
			@Override public void call() {
				GameScene.show(new WndChooseRelic(offer,
						new WndChooseRelic.Listener() {
							@Override public void onTaken(Relic taken) {
								Heap h = heaps.get(relicChest);
								if (h != null && h.type == Heap.Type.CHEST) {
									Sample.INSTANCE.play(
											"sounds/unlock.mp3");
									h.open(hero);
								}
								// The turn is spent only when a relic is taken.
								hero.spendAndNext(1f);
							}
						}));
			}
		});
	}

	/** Search one attic crate: sometimes a small consumable or a few coins. */
	private void rummage(Hero hero, int cell) {
		if (rummaged.contains(cell)) {
			GLog.i(Messages.get(AtticLevel.class, "rummaged_already"));
			return;
		}
		// The cell is marked before loot is rolled, so a repeat search reports it as already
		// searched whatever came out.
		rummaged.add(cell);
		GameScene.updateMap(cell);
		hero.busy();
		// Noise may draw nearby enemies; searching takes 2 turns.
		Sample.INSTANCE.play(
				"sounds/trample.mp3", 1f, 0.8f);
		if (hero.sprite != null) hero.sprite.operate(cell);
		// This loops over a snapshot array of mobs. Each enemy within range has a 1 in 2 chance to
		// be drawn toward the hero.
		for (Mob mob : mobs.toArray(
				new Mob[0])) {
			if (mob.alignment == Char.Alignment.ENEMY
					&& distance(mob.pos, cell) <= RUMMAGE_NOISE_RANGE
					&& Random.Int(2) == 0)
				mob.beckon(hero.pos);
		}
		Item loot = (Random.Float() < RUMMAGE_LOOT_CHANCE) ? rummageLoot() : null;
		if (loot != null) {
			// The find drops visibly at the hero's feet.
			Heap h = drop(loot, hero.pos);
			if (h != null && h.sprite != null) h.sprite.drop();
			GLog.p(Messages.get(AtticLevel.class, "rummage_found", loot.name()));
		} else {
			GLog.i(Messages.get(AtticLevel.class, "rummage_nothing"));
		}
		hero.spend(RUMMAGE_TIME);
	}

	/** Small consumable or a few coins. */
	private Item rummageLoot() {
		switch (Random.Int(6)) {
			// Random.Int(6) never gives another value. At depth 5 the gold is 10 to 35.
			case 0: default:
				return new Gold(Random.IntRange(10, 20 + 3 * Dungeon.depth));
			case 1: return Generator.random(Generator.Category.POTION);
			case 2: return Generator.random(Generator.Category.SCROLL);
			case 3: return Generator.random(Generator.Category.SEED);
			case 4: return Generator.random(Generator.Category.STONE);
			case 5: return Generator.random(Generator.Category.FOOD);
		}
	}

	// Rummage tuning.
	public static final int RUMMAGE_TIME            = 2;
	public static final float RUMMAGE_LOOT_CHANCE   = 0.35f;
	public static final int RUMMAGE_NOISE_RANGE     = 6;

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(RELIC_CHEST, relicChest);
		// The offer key is written only when an offer exists. On restore, a missing key reads back
		// as null.
		if (relicOffer != null) bundle.put(RELIC_OFFER, relicOffer);
		int[] arr = new int[rummaged.size()];
		for (int i = 0; i < arr.length; i++) arr[i] = rummaged.get(i);
		bundle.put(RUMMAGED, arr);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// A restored weather block from another region is replaced by indoor weather.
		if (weather().region != BiomeWeatherTable.Region.INDOOR) {
			setWeather(FloorWeather.generate(BiomeWeatherTable.Region.INDOOR,
					FloorWeather.clockNow()));
		}
		// A missing key restores the "no chest" value of -1.
		relicChest = bundle.contains(RELIC_CHEST) ? bundle.getInt(RELIC_CHEST) : -1;
		relicOffer = bundle.contains(RELIC_OFFER)
				? (RelicOffer) bundle.get(RELIC_OFFER) : null;
		rummaged.clear();
		if (bundle.contains(RUMMAGED))
			for (int c : bundle.getIntArray(RUMMAGED)) rummaged.add(c);
	}
}
