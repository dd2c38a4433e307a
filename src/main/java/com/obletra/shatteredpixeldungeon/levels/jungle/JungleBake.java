package com.obletra.shatteredpixeldungeon.levels.jungle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.BufferUtils;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Layered jungle ground rendering on a chunked byte-tile map.
 *
 * <p>A level is split into 16x16-cell CHUNKS (256x256 px). Each chunk owns one
 * texture + {@link Image} per compositing layer, parented to the layer
 * {@link Group}. The layers are DRAWN only if their chunk is on-screen, and edits
 * upload only the DIRTY sub-rectangle of the touched chunks.
 *
 * <p>The composition order per pixel matches {@link JungleRaster}
 * (ground → lowWall → grassBack → canopyDoor → canopy → grassFront), so a dig or
 * wall break re-composites only that small rect.
 *
 * <p>Chunk textures stay resident for the whole floor; {@link #destroyCurrent}
 * releases them via {@code TextureCache}.
 */
public class JungleBake {

	/** Compositing layers. */
	public static final int BASE          = 0;  // ground | lowWall | grassBack
	public static final int CANOPY_DOOR   = 1;  // door panel
	public static final int TOP           = 2;  // canopy | grassFront
	public static final int LAYER_COUNT   = 3;

	/** Chunk edge in cells (16x16 cells = 256x256 px). */
	public static final int CHUNK_TILES = 16;
	/** Chunk edge in pixels. */
	public static final int CHUNK_PX    = CHUNK_TILES * 16;

	private static JungleBake current;
	public static boolean active()                { return Dungeon.level instanceof JungleLevel || Dungeon.level instanceof JungleBossLevel; }
	public static boolean isJungleLevel(Level l)  { return l instanceof JungleLevel || l instanceof JungleBossLevel; }

	// --- Worker-thread prebake handoff ----------------------------------------

	private static Level prebakedLevel;
	private static JungleRaster prebakedRaster;
	private static int prebakedSeed;
	private static final Object PREBAKE_LOCK = new Object();

	public static void prebake(Level level) {
		if (!isJungleLevel(level)) return;
		int tw = level.width(), th = level.height();
		// Skips the prebake when the map is not yet sized for the level, so kindOf never indexes
		// past level.map.
		if (tw <= 0 || th <= 0 || level.map == null || level.map.length < tw * th) return;
		byte[] k = new byte[tw * th];
		for (int i = 0; i < k.length; i++) k[i] = kindOf(level, i);
		// Folds the 64-bit depth seed into 32 bits by XORing its high and low halves. The
		// constructor derives the seed the same way, and a prebake is only reused when the two
		// seeds match.
		int s = (int) (Dungeon.seedCurDepth() ^ (Dungeon.seedCurDepth() >>> 32));
		JungleRaster r = new JungleRaster(tw, th, k, s);
		r.bakeAll();
		// Publishes all three fields together under the lock, because the prebake can finish on a
		// worker thread while the main thread constructs the bake.
		synchronized (PREBAKE_LOCK) { prebakedLevel = level; prebakedRaster = r; prebakedSeed = s; }
	}

	private static JungleRaster consumePrebaked(Level level, int expectedSeed) {
		synchronized (PREBAKE_LOCK) {
			// Any mismatch still clears the slot, so a stale raster is never kept for a later
			// level.
			if (prebakedLevel != level || prebakedRaster == null || prebakedSeed != expectedSeed) {
				prebakedLevel = null; prebakedRaster = null; return null;
			}
			JungleRaster r = prebakedRaster;
			prebakedLevel = null; prebakedRaster = null;
			return r;
		}
	}

	public static JungleBake create(Level level) {
		destroyCurrent();
		current = new JungleBake(level);
		return current;
	}
	public static JungleBake current() { return current; }
	/** Release all chunk and icon textures. Safe to call when none exist. */
	public static void destroyCurrent() {
		if (current != null) {
			for (int i = 0; i < current.chunks.length; i++)
				for (int l = 0; l < LAYER_COUNT; l++)
					if (current.chunks[i].tex[l] != null) {
						TextureCache.remove(current.chunkKey(l, i));
						current.chunks[i].tex[l] = null;
					}
			for (String k : current.iconKeys) TextureCache.remove(k);
			current.iconKeys.clear();
			current = null;
		}
	}
	/** A terrain cell changed; a negative cell marks the whole map dirty. */
	public static void onTerrainChanged(int cell) {
		JungleBake b = current;
		if (b == null || Dungeon.level != b.level) return;
		synchronized (b.dirty) {
			if (cell < 0) b.dirtyAll = true; else b.dirty.add(cell);
		}
	}

	// --- Instance (bound to current level) ------------------------------------

	/** One compositing layer: a Group whose chunk Images exist where baked. */
	public static class Layer extends com.watabou.noosa.Group {
		private final JungleBake bake;
		private final int layerIndex;
		Layer(JungleBake bake, int layerIndex) { this.bake = bake; this.layerIndex = layerIndex; }

		/** The BASE layer pumps pending re-bakes. */
		@Override
		public void update() {
			super.update();
			// Only one layer pumps edits, and only while this bake is still current, so a stale
			// Layer left in the scene does not rebake.
			if (layerIndex == BASE && current == bake) bake.flush();
		}

		/** Draw only the chunks intersecting the camera, plus a padding band. */
		@Override
		public void draw() {
			Camera cam = camera();
			if (cam == null) cam = Camera.main;
			if (cam == null) return;
			// The 16 px pad is one cell. With scroll.x=300 and width 480, vx0=284 and vx1=796,
			// which gives chunk columns 1..3.
			final float pad = 16f;
			float vx0 = cam.scroll.x - pad, vy0 = cam.scroll.y - pad;
			float vx1 = cam.scroll.x + cam.width + pad, vy1 = cam.scroll.y + cam.height + pad;
			// Floor is applied before the clamp, so a negative scroll yields -1 and clamps to 0
			// rather than truncating toward 0.
			int cx0 = Math.max(0, (int) Math.floor(vx0 / CHUNK_PX));
			int cy0 = Math.max(0, (int) Math.floor(vy0 / CHUNK_PX));
			int cx1 = Math.min(bake.chunksX - 1, (int) Math.floor(vx1 / CHUNK_PX));
			int cy1 = Math.min(bake.chunksY - 1, (int) Math.floor(vy1 / CHUNK_PX));
			if (cx1 < cx0 || cy1 < cy0) return;
			// BASE is drawn with blending off, so its alpha is ignored. Blending must be turned
			// back on for the layers drawn after it.
			if (layerIndex == BASE) Blending.disable();
			for (int cy = cy0; cy <= cy1; cy++) {
				int row = cy * bake.chunksX;
				for (int cx = cx0; cx <= cx1; cx++) {
					Image img = bake.chunks[row + cx].img[layerIndex];
					if (img != null && img.visible) img.draw();
				}
			}
			if (layerIndex == BASE) Blending.enable();
		}

		@Override
		public void destroy() {
			// Only this layer's Images are destroyed; the chunk textures stay until
			// destroyCurrent.
			for (Chunk c : bake.chunks) if (c.img[layerIndex] != null) { c.img[layerIndex].destroy(); c.img[layerIndex] = null; }
			super.destroy();
		}
	}

	// --- Chunks ----------------------------------------------------------------

	/** One 16x16-cell window: a host buffer (sized to the VISIBLE cells, so edge
	 *  chunks of non-multiple-of-16 maps lose no pixels), a texture, and a
	 *  positioned Image per layer with content. Textures exist only while the
	 *  layer has non-transparent pixels. */
	static final class Chunk {
		final int idx;          // cx + cy * chunksX
		final int px0, py0;     // top-left pixel in level space
		final int cw, ch;       // pixel size actually used (≤ CHUNK_PX) — texture region
		/** Host composite per layer (BASE/CANOPY_DOOR/TOP). */
		final int[][] comp = new int[LAYER_COUNT][];
		final int[] nonZero = new int[LAYER_COUNT]; // non-transparent pixels per layer
		final SmartTexture[] tex = new SmartTexture[LAYER_COUNT];
		final Image[] img = new Image[LAYER_COUNT];

		Chunk(int idx, int px0, int py0, int cw, int ch) {
			this.idx = idx; this.px0 = px0; this.py0 = py0;
			this.cw = cw; this.ch = ch;
			int size = cw * ch;
			for (int l = 0; l < LAYER_COUNT; l++) comp[l] = new int[size];
		}
	}

	private final Level level;
	private final JungleRaster raster;
	private final int chunksX, chunksY;
	private final Chunk[] chunks;
	private final Layer[] layers = new Layer[LAYER_COUNT];
	private final String keyBase; // unique per instance
	private final HashSet<Integer> dirty = new HashSet<>();
	private boolean dirtyAll = false;
	/** Process-global instance counter — makes {@link #keyBase} unique across instances. */
	private static int serial = 0;
	/** Raster seed derived from the depth seed; must match the prebake's to reuse it. */
	private final int seed;

	// Wall changes rebake the whole raster off-thread; the result is copied in on the next flush.
	private Thread wallJob;
	private volatile JungleRaster wallResult;
	private byte[] wallSnapshot;
	private boolean wallPending = false;
	/** Rebake boxes carried from one frame to the next. */
	private final ArrayList<int[]> pendingBoxes = new ArrayList<>();
	/** Per-frame bake cost budget for draining {@link #pendingBoxes}. */
	private static final int FRAME_BUDGET = 36864;
	/** Tiny ring of recent cell-icon keys — bounds the extra GL textures
	 *  repeated icon requests could otherwise leave resident. */
	private final ArrayList<String> iconKeys = new ArrayList<>();
	private static final int ICON_CAP = 4;
	private int iconSerial = 0;

	/** Scratch for strided uploads in {@link #push}. Single-threaded (GL/main only). */
	private static ByteBuffer uploadScratch;

	private JungleBake(Level level) {
		this.level = level;
		// The serial keeps texture keys apart between the bake being destroyed and the one
		// replacing it.
		this.keyBase = "jungle_bake_" + (serial++) + "_";
		int tw = level.width(), th = level.height();
		this.seed = (int) (Dungeon.seedCurDepth() ^ (Dungeon.seedCurDepth() >>> 32));
		JungleRaster pre = consumePrebaked(level, seed);
		// A prebake made before the level was resized is discarded and baked afresh here.
		if (pre != null && pre.tw == tw && pre.th == th) {
			this.raster = pre;
		} else {
			byte[] k = new byte[tw * th];
			for (int i = 0; i < k.length; i++) k[i] = kindOf(level, i);
			this.raster = new JungleRaster(tw, th, k, seed);
			raster.bakeAll();
		}

		chunksX = chunkCount(raster.w);
		chunksY = chunkCount(raster.h);
		chunks = new Chunk[chunksX * chunksY];
		// Layers must exist before chunks are composed, since allocChunkTexture parents each new
		// Image to layers[layer].
		for (int i = 0; i < LAYER_COUNT; i++) layers[i] = new Layer(this, i);

		// Compose every chunk; textures are created only for layers with content.
		for (int cy = 0; cy < chunksY; cy++) {
			int py0 = cy * CHUNK_PX, ch = Math.min(CHUNK_PX, raster.h - py0);
			for (int cx = 0; cx < chunksX; cx++) {
				int px0 = cx * CHUNK_PX, cw = Math.min(CHUNK_PX, raster.w - px0);
				int idx = cx + cy * chunksX;
				Chunk c = new Chunk(idx, px0, py0, cw, ch);
				chunks[idx] = c;
				// comp starts all zero and nonZero at 0, so this first sync diffs against
				// transparency. A layer with no visible pixels in a chunk never gets a texture.
				for (int l = 0; l < LAYER_COUNT; l++) syncChunkRect(c, l, 0, 0, cw, ch);
			}
		}
	}

	/**
	 * Ceiling division, so a partial chunk still counts. For example, 600 px gives (600+255)/256 =
	 * 3 chunks, the last 88 px wide.
	 */
	static int chunkCount(int totalPixels) { return (totalPixels + CHUNK_PX - 1) / CHUNK_PX; }

	private String chunkKey(int layer, int chunkIdx) { return keyBase + layer + "_" + chunkIdx; }

	public Layer layer(int i) { return layers[i]; }
	public JungleRaster raster() { return raster; }

	// --- Classification --------------------------------------------------------

	static byte kindOf(Level level, int cell) {
		int t = level.map[cell];
		// BOOKSHELF is tested before wallStitcheable, and wallStitcheable before the switch, so
		// earlier tests win for any id matching several.
		if (t == Terrain.BOOKSHELF) {
			if (cell == level.subEntrance && level.subEntranceFound) return 14;
			return 2;
		}
		if (DungeonTileSheet.wallStitcheable(t))
					   return 1;
		switch (t) {
			case Terrain.CHASM:
				return 5;
			case Terrain.GRASS:
				return 8;
			case Terrain.DOOR:
			case Terrain.OPEN_DOOR:
			case Terrain.LOCKED_DOOR:
			case Terrain.CRYSTAL_DOOR:
				return 3;
			case Terrain.EMBERS:
				return 6;
			case Terrain.EMPTY_SP:
					   return bridge(level, cell) ? (byte) 7 : (byte) 12;
			case Terrain.HIGH_GRASS:
					   return 9;
			case Terrain.EMPTY_DECO:
					   return 11;
			case Terrain.WATER:
					   // The result depends on weather as well as terrain. A flood change is only
					   // picked up when the cell is reported through onTerrainChanged.
					   return isFloodedWater(level, cell) ? (byte) 13 : (byte) 4;
			case Terrain.FURROWED_GRASS:
					   return 10;
			default:
				return 0;
		}
	}

	/** Whether the level's weather currently floods this cell. */
	private static boolean isFloodedWater(Level level, int cell) {
		if (level == null) return false;
		FloorWeather fw = level.weather();
		return fw != null && fw.isCellFlooded(cell);
	}

	/** An EMPTY_SP cell is a bridge if any neighbour is CHASM, or if its
	 *  horizontal or vertical run is bounded by natural liquid on both ends. */
	static boolean bridge(Level level, int cell) {
		int w = level.width(), n = level.length();
		for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
			int c = cell + dx + dy * w;
			// The column test drops neighbours that wrapped onto the opposite edge of an adjacent
			// row.
			if (c < 0 || c >= n || Math.abs(c % w - cell % w) > 1) continue;
			if (level.map[c] == Terrain.CHASM) return true;
		}
		return liquidEnds(level, cell, 1) || liquidEnds(level, cell, w);
	}

	/** Whether the same-axis run of EMPTY_SP containing {@code cell} is bounded
	 *  on both ends by natural liquid. */
	private static boolean liquidEnds(Level level, int cell, int step) {
		int w = level.width(), n = level.length(), a = cell, b = cell;
		while (inLine(a, a - step, w, n) && level.map[a - step] == Terrain.EMPTY_SP) a -= step;
		while (inLine(b, b + step, w, n) && level.map[b + step] == Terrain.EMPTY_SP) b += step;
		return inLine(a, a - step, w, n) && inLine(b, b + step, w, n)
				&& naturalLiquid(level, a - step) && naturalLiquid(level, b + step);
	}
	private static boolean inLine(int from, int to, int w, int n) {
		// A step of ±1 must stay in the same row. Vertical steps only need bounds.
		return to >= 0 && to < n && (Math.abs(to - from) != 1 || to / w == from / w);
	}
	private static boolean naturalLiquid(Level level, int cell) {
		int t = level.map[cell];
		// Water that weather has flooded does not count as natural liquid.
		return t == Terrain.CHASM || (t == Terrain.WATER && !isFloodedWater(level, cell));
	}

	// --- Live bake -------------------------------------------------------------

	/** Apply finished async work, reclassify changed cells, rebake urgent ones now
	 *  and drain deferred boxes within the frame budget. */
	private void flush() {
		applyWallResult();
		Integer[] cells; boolean all;
		synchronized (dirty) {
			if (dirty.isEmpty() && !dirtyAll) { cells = null; all = false; }
			else { cells = dirty.toArray(new Integer[0]); dirty.clear(); all = dirtyAll; dirtyAll = false; }
		}
		if (cells != null) {
			boolean walls = false;
			ArrayList<Integer> urgent = new ArrayList<>(), deferred = new ArrayList<>();
			// A full-map mark rescans every cell, and the listed cells are then ignored.
			if (all) for (int i = 0; i < raster.kind.length; i++) walls |= markChanged(i, urgent, deferred);
			else for (int c : cells) if (c >= 0 && c < raster.kind.length) walls |= markChanged(c, urgent, deferred);
			// Any wall-affecting change triggers a full async rebake. The kinds are already
			// written into raster.kind, so its snapshot carries this whole batch.
			if (walls) startWallJob();
			else {
				// At most 6 urgent cells are rebaked this frame; any more join the deferred queue.
				if (urgent.size() <= 6) for (int[] b : mergeBoxes(urgent, null)) rebakeRect(b[0], b[1], b[2], b[3]);
				else deferred.addAll(urgent);
				if (!deferred.isEmpty()) {
					ArrayList<int[]> merged = mergeBoxes(deferred, pendingBoxes);
					pendingBoxes.clear(); pendingBoxes.addAll(merged);
				}
			}
		}
		drainPending();
	}
	private boolean markChanged(int c, ArrayList<Integer> urgent, ArrayList<Integer> deferred) {
		byte nk = kindOf(level, c), ok = raster.kind[c];
		if (nk == ok) return false;
		// The kind is stored before queuing, so later rebakes and wall snapshots see the new
		// value.
		raster.setKind(c, nk);
		boolean liquid = JungleRaster.isAnyWater(nk) || JungleRaster.isAnyWater(ok)
				|| nk == 5 || ok == 5;
		(liquid ? urgent : deferred).add(c);
		return affectsWalls(nk) || affectsWalls(ok);
	}
	private void drainPending() {
		int spent = 0;
		while (!pendingBoxes.isEmpty()) {
			int[] b = pendingBoxes.get(0);
			int cost = bakeCost(b);
			// The first box always runs even if it exceeds the budget, so a large box cannot stall
			// the queue forever.
			if (spent > 0 && spent + cost > FRAME_BUDGET) break;
			pendingBoxes.remove(0); rebakeRect(b[0], b[1], b[2], b[3]); spent += cost;
		}
	}
	/**
	 * A single-cell box costs 5*5*256 = 6400, so FRAME_BUDGET (36864) drains five of them per
	 * frame.
	 */
	private static int bakeCost(int[] b) { return (b[2]-b[0]+5) * (b[3]-b[1]+5) * 256; }
	private ArrayList<int[]> mergeBoxes(ArrayList<Integer> cellList, ArrayList<int[]> existing) {
		ArrayList<int[]> boxes = new ArrayList<>(); if (existing != null) boxes.addAll(existing);
		if (cellList.isEmpty() && boxes.isEmpty()) return boxes;
		int tw = raster.tw; HashMap<Integer, int[]> buckets = new HashMap<>();
		for (int c : cellList) {
			// Buckets cells into 4x4-cell blocks. The row stride is (tw>>2)+1 so that widths not
			// divisible by 4 cannot collide. For example, tw=30 gives x>>2 up to 7, with stride 8.
			int x = c % tw, y = c / tw, key = (x >> 2) + (y >> 2) * ((tw >> 2) + 1), b[];
			if ((b = buckets.get(key)) == null) { boxes.add(b = new int[]{x, y, x, y}); buckets.put(key, b); }
			else { b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y); }
		}
		for (boolean changed = true; changed; ) { changed = false; outer:
			for (int i = 0; i < boxes.size(); i++) for (int j = i + 1; j < boxes.size(); j++) {
				int[] m = {Math.min(boxes.get(i)[0], boxes.get(j)[0]), Math.min(boxes.get(i)[1], boxes.get(j)[1]),
						Math.max(boxes.get(i)[2], boxes.get(j)[2]), Math.max(boxes.get(i)[3], boxes.get(j)[3])};
				// Two boxes merge when their union costs no more than both apart. The scan
				// restarts after each merge, and it ends because every merge removes a box.
				if (bakeCost(m) <= bakeCost(boxes.get(i)) + bakeCost(boxes.get(j))) {
					boxes.set(i, m); boxes.remove(j); changed = true; break outer; }
			}
		}
		return boxes;
	}
	/** Rebake the raster cells in the box and recomposite the BASE and TOP layers of the touched chunks. */
	private void rebakeRect(int cx0, int cy0, int cx1, int cy1) {
		int[] r = raster.rebakeCells(cx0, cy0, cx1, cy1);
		syncMapRect(BASE, r[0], r[1], r[2], r[3]);
		syncMapRect(TOP, r[0], r[1], r[2], r[3]);
	}
	private synchronized void startWallJob() {
		// While a job runs, further wall edits only set a flag. Another job starts once this
		// result is applied.
		if (wallJob != null) { wallPending = true; return; }
		// The job bakes from a copy, so the main thread may keep editing raster.kind. The copy is
		// later diffed to find those edits.
		byte[] snap = wallSnapshot = raster.kind.clone(); int tw = raster.tw, th = raster.th;
		wallJob = new Thread(() -> { JungleRaster r = new JungleRaster(tw, th, snap, seed); r.bakeAll(); wallResult = r; }, "jungle-wall-bake");
		wallJob.setDaemon(true); wallJob.start();
	}

	private void applyWallResult() {
		// Clearing wallJob lets startWallJob launch again.
		JungleRaster r = wallResult; if (r == null) return; wallResult = null; wallJob = null;
		// Copy into the existing arrays so the raster instance is preserved.
		int[][] dst = {raster.ground, raster.wallLow, raster.grassBack, raster.canopyDoor, raster.canopy, raster.grassFront};
		int[][] src = {r.ground, r.wallLow, r.grassBack, r.canopyDoor, r.canopy, r.grassFront};
		for (int i = 0; i < 6; i++) System.arraycopy(src[i], 0, dst[i], 0, dst[i].length);
		// Queued boxes predate the snapshot or show up in the diff below, so the full rebake
		// supersedes them.
		pendingBoxes.clear(); boolean wallsAgain = wallPending; wallPending = false;
		if (wallSnapshot != null) {
			ArrayList<Integer> dirtyAfter = new ArrayList<>();
			for (int i = 0; i < raster.kind.length; i++) {
				byte a = wallSnapshot[i], b = raster.kind[i];
				if (a != b) { if (affectsWalls(a) || affectsWalls(b)) wallsAgain = true; dirtyAfter.add(i); }
			}
			wallSnapshot = null;
			// Cells edited while the job ran are rebaked over its result. If any of them affected
			// walls, another job is queued.
			for (int[] b : mergeBoxes(dirtyAfter, null)) raster.rebakeCells(b[0], b[1], b[2], b[3]);
		}
		// Resyncs every chunk and every layer, including CANOPY_DOOR.
		for (Chunk c : chunks) for (int l = 0; l < LAYER_COUNT; l++) syncChunkRect(c, l, 0, 0, c.cw, c.ch);
		if (wallsAgain) startWallJob();
	}
	private void syncMapRect(int layer, int px0, int py0, int px1, int py1) {
		if (px1 <= px0 || py1 <= py0) return;
		int x0 = Math.max(0, px0), y0 = Math.max(0, py0), x1 = Math.min(raster.w, px1), y1 = Math.min(raster.h, py1);
		if (x1 <= x0 || y1 <= y0) return;
		// Ends are exclusive, hence x1-1 and y1-1 when finding the last chunk.
		int cx0 = x0 / CHUNK_PX, cy0 = y0 / CHUNK_PX, cx1 = (x1 - 1) / CHUNK_PX, cy1 = (y1 - 1) / CHUNK_PX;
		for (int cy = cy0; cy <= cy1; cy++) {
			int row = cy * chunksX;
			for (int cx = cx0; cx <= cx1; cx++) {
				Chunk c = chunks[row + cx];
				syncChunkRect(c, layer, Math.max(0, x0 - c.px0), Math.max(0, y0 - c.py0),
						Math.min(c.cw, x1 - c.px0), Math.min(c.ch, y1 - c.py0));
			}
		}
	}
	private void syncChunkRect(Chunk c, int layer, int lx0, int ly0, int lx1, int ly1) {
		// A one-element array serves as the in/out counter for composeAndDiffChunk.
		int[] countRef = { c.nonZero[layer] };
		int[] dirtyBox = composeAndDiffChunk(c.comp[layer], c.cw, c.px0, c.py0, raster, layer, lx0, ly0, lx1, ly1, countRef);
		c.nonZero[layer] = countRef[0]; if (dirtyBox == null) return;
		// A layer that became fully transparent loses its texture and Image. A later edit with
		// content allocates them again.
		if (c.nonZero[layer] == 0) { dropChunkTexture(c, layer); return; }
		// A fresh texture uploads the whole chunk, not just the dirty box.
		if (c.tex[layer] == null) allocChunkTexture(c, layer);
		else { uploadBox(c.tex[layer].bitmap, c.comp[layer], c.cw, dirtyBox[0], dirtyBox[1], dirtyBox[2], dirtyBox[3]);
			push(c.tex[layer], dirtyBox[0], dirtyBox[1], dirtyBox[2], dirtyBox[3]); }
	}
	private void allocChunkTexture(Chunk c, int layer) {
		SmartTexture t = TextureCache.create(chunkKey(layer, c.idx), c.cw, c.ch);
		t.filter(Texture.NEAREST, Texture.NEAREST); c.tex[layer] = t;
		Image im = new Image(t); im.x = c.px0; im.y = c.py0; im.parent = layers[layer]; c.img[layer] = im;
		uploadBox(t.bitmap, c.comp[layer], c.cw, 0, 0, c.cw, c.ch); push(t, 0, 0, c.cw, c.ch);
	}
	private void dropChunkTexture(Chunk c, int layer) {
		if (c.img[layer] != null) { c.img[layer].destroy(); c.img[layer] = null; }
		if (c.tex[layer] != null) { TextureCache.remove(chunkKey(layer, c.idx)); c.tex[layer] = null; }
	}

	static int[] composeAndDiffChunk(int[] comp, int cw, int cpx0, int cpy0, JungleRaster r, int layer, int lx0, int ly0, int lx1, int ly1, int[] countRef) {
		if (lx1 <= lx0 || ly1 <= ly0) return null; int w = r.w, nonZero = countRef[0];
		// The box starts inverted and stays so if nothing changed, which returns null.
		int dx0 = lx1, dy0 = ly1, dx1 = -1, dy1 = -1;
		for (int ly = ly0; ly < ly1; ly++) {
			int mapRow = (cpy0 + ly) * w + cpx0, chunkRow = ly * cw;
			for (int lx = lx0; lx < lx1; lx++) {
				int mi = mapRow + lx, ci = chunkRow + lx, px = (layer == BASE) ? composeBasePixel(r.ground[mi], r.wallLow[mi], r.grassBack[mi])
						: (layer == CANOPY_DOOR) ? r.canopyDoor[mi] : composeTopPixel(r.canopy[mi], r.grassFront[mi]), prev = comp[ci];
				if (px == prev) continue;
				// Alpha is the low byte of an RGBA8888 int.
				if ((prev & 0xFF) != 0) nonZero--; if ((px & 0xFF) != 0) nonZero++; comp[ci] = px;
				if (lx < dx0) dx0 = lx; if (lx + 1 > dx1) dx1 = lx + 1; if (ly < dy0) dy0 = ly; if (ly + 1 > dy1) dy1 = ly + 1;
			}
		}
		countRef[0] = nonZero; return dx1 > dx0 ? new int[]{dx0, dy0, dx1, dy1} : null;
	}
	static int composeBasePixel(int ground, int wallLow, int grassBack) { return overStraight(overStraight(ground, wallLow), grassBack); }
	static int composeTopPixel(int canopy, int grassFront) { return overStraight(canopy, grassFront); }
	/** Straight-alpha "src over dst" on RGBA8888 ints; fully-opaque sources stay
	 *  fully opaque. */
	static int overStraight(int dst, int src) {
		int sa = src & 0xFF; if (sa == 0) return dst;
		// A transparent dst returns src as is, so dst's colour never leaks into the result.
		int da = dst & 0xFF; if (sa == 0xFF || da == 0) return src;
		float sA = sa / 255f, dA = da / 255f;
		float oA = sA + dA * (1 - sA), dW = dA * (1 - sA);
		float inv = 1f / oA;
		// For example, src (255,0,0, alpha 128) over opaque black gives oA=1, alpha 255 and red
		// 128.
		int r = Math.min(255, Math.round(((src >>> 24 & 0xFF) * sA + (dst >>> 24 & 0xFF) * dW) * inv));
		int g = Math.min(255, Math.round(((src >>> 16 & 0xFF) * sA + (dst >>> 16 & 0xFF) * dW) * inv));
		int b = Math.min(255, Math.round(((src >>> 8 & 0xFF) * sA + (dst >>> 8 & 0xFF) * dW) * inv));
		return r << 24 | g << 16 | b << 8 | Math.min(255, Math.round(oA * 255));
	}

	private static boolean affectsWalls(byte k) {
		return JungleRaster.wallish(k);
	}

	/** Copies a box of the host composite into the pixmap's pixel buffer. */
	private static void uploadBox(Pixmap pm, int[] comp, int cw, int x0, int y0, int x1, int y1) {
		ByteBuffer bb = pm.getPixels();
		for (int y = y0; y < y1; y++) {
			// Each row is repositioned because the box is strided within the chunk-wide buffer.
			bb.position((y * cw + x0) * 4);
			for (int x = x0; x < x1; x++) {
				int p = comp[x + y * cw];
				bb.put((byte) (p >>> 24)).put((byte) (p >>> 16)).put((byte) (p >>> 8)).put((byte) p);
			}
		}
		// Rewound so later whole-bitmap uploads start at the beginning.
		bb.position(0);
	}

	/** Push only the changed sub-rectangle of a chunk to its GL texture. If the
	 *  texture has no GL id yet, binding it is enough. */
	private static void push(SmartTexture t, int x0, int y0, int x1, int y1) {
		if (y1 <= y0 || x1 <= x0) return;
		if (t.id == -1) { t.bind(); return; }
		t.bind();
		Pixmap pm = t.bitmap;
		int pw = pm.getWidth();
		ByteBuffer src = pm.getPixels();
		int rw = x1 - x0, rows = y1 - y0;
		ByteBuffer bb;
		if (x0 == 0 && rw == pw) {
			// Contiguous rows — upload straight out of the pixmap buffer, no copy.
			src.position(y0 * pw * 4);
			bb = src;
		} else {
			// The region is strided in the bitmap, so repack it into a growable
			// direct scratch buffer — still only the changed bytes.
			int need = rw * rows * 4;
			if (uploadScratch == null || uploadScratch.capacity() < need)
				uploadScratch = BufferUtils.newByteBuffer(Math.max(need, 64 * 1024));
			// The duplicate lets limit and position move without touching the pixmap buffer's own
			// markers.
			ByteBuffer dup = src.duplicate();
			uploadScratch.clear();
			for (int y = y0; y < y1; y++) {
				// Limit is set before position, because the previous row's limit lies before this
				// row's start and setting position first would throw.
				dup.limit((y * pw + x1) * 4);
				dup.position((y * pw + x0) * 4);
				uploadScratch.put(dup);
			}
			uploadScratch.flip();
			bb = uploadScratch;
		}
		// The buffers are tightly packed rows with no padding.
		Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
		Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, x0, y0, rw, rows,
				pm.getGLFormat(), pm.getGLType(), bb);
		src.position(0); // restore so later whole-bitmap uploads stay valid
	}

	// --- In-game cell icon -----------------------------------------------------

	/** An unscaled, opaque view of ONE map cell as the jungle composites it,
	 *  optionally with a 16x16 tile of the level atlas drawn between the lower
	 *  and upper layers. */
	public Image cellIcon(int cell, int flatVisual) {
		int x0 = cell % raster.tw * 16, y0 = cell / raster.tw * 16;
		int[] px = new int[16 * 16];
		// ground, low walls and back grass first;
		final int[][] under = {raster.ground, raster.wallLow, raster.grassBack};
		// then the door panel, canopy and front grass on top of the flat visual.
		final int[][] over = {raster.canopyDoor, raster.canopy, raster.grassFront};
		for (int[] b : under) blendCell(px, b, x0, y0);
		if (flatVisual >= 0) {
			Pixmap atlas = TextureCache.get(level.tilesTex()).bitmap;
			// Assumes the atlas is 16 tiles wide. Tiles outside the bitmap are skipped.
			int ax = flatVisual % 16 * 16, ay = flatVisual / 16 * 16;
			if (atlas != null && ax + 16 <= atlas.getWidth() && ay + 16 <= atlas.getHeight()) {
				for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
					px[x + y * 16] = overOpaque(px[x + y * 16], atlas.getPixel(ax + x, ay + y));
			}
		}
		for (int[] b : over) blendCell(px, b, x0, y0);

		String key = keyBase + "icon" + (iconSerial++);
		SmartTexture t = TextureCache.create(key, 16, 16);
		iconKeys.add(key);
		while (iconKeys.size() > ICON_CAP) TextureCache.remove(iconKeys.remove(0));
		t.filter(Texture.NEAREST, Texture.NEAREST);
		ByteBuffer bb = t.bitmap.getPixels();
		bb.position(0);
		for (int c : px)
			bb.put((byte)(c >>> 24)).put((byte)(c >>> 16)).put((byte)(c >>> 8)).put((byte)0xFF);
		bb.position(0);
		push(t, 0, 0, 16, 16);
		return new Image(t);
	}
	private void blendCell(int[] px, int[] src, int x0, int y0) {
		int w = raster.w;
		for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
			px[x + y * 16] = overOpaque(px[x + y * 16], src[(x0 + x) + (y0 + y) * w]);
	}
	private static int overOpaque(int dst, int src) {
		int sa = src & 0xFF;
		if (sa == 0) return dst; if (sa == 0xFF) return src;
		float a = sa / 255f;
		// Truncating casts, whereas overStraight rounds. Results for partial alpha may differ by
		// one.
		int r = (int)((src >>> 24 & 0xFF) * a + (dst >>> 24 & 0xFF) * (1 - a));
		int g = (int)((src >>> 16 & 0xFF) * a + (dst >>> 16 & 0xFF) * (1 - a));
		int b = (int)((src >>> 8 & 0xFF) * a + (dst >>> 8 & 0xFF) * (1 - a));
		return r << 24 | g << 16 | b << 8 | 0xFF;
	}
}
