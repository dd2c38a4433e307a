package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBake;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Rain puddles on the ground: a quad mesh of horizontal pixel runs, classified
 * per level pixel against the snow visual's cached noise, drawn with SnowScript.
 * <p>
 * The mesh is built only when its inputs change (level, size or intensity).
 * Near water and flooded cells the puddle coverage is raised and tapered, and
 * at higher intensity a damp margin is drawn around each pool.
 * <p>
 * Vertex positions are absolute level pixel coordinates. Quads are emitted
 * level row by level row, so the rows in view form one contiguous quad range.
 */
public class RainGroundVisual extends Visual {
	
	public static final int SUB_GRID = 16;
	public static final float SUB_PIXEL_SIZE = 1f;
	/**
	 * Floats per vertex: x, y, texture u, v, then r, g, b, a.
	 */
	private static final int STRIDE = 8;
	private static final int INITIAL_MAX_QUADS = 16384;
	
	private FloatBuffer vertices;
	private Vertexbuffer vbo;
	private int quadCount = 0;
	private int maxQuads = INITIAL_MAX_QUADS;

	
	// Staging buffer for incremental (smooth) rebuilds.
	private FloatBuffer  stagingVertices;
	private int          stagingQuadCount    = 0;
	private int          stagingMaxQuads     = INITIAL_MAX_QUADS;
	private int[]        stagingRowStart;
	private int[]        stagingRowEnd;
	private boolean      stagingInProgress   = false;
	private int          stagingNextRow      = 0;
	private Level        stagingLevel        = null;
	private int          stagingWidth        = 0;
	private int          stagingHeight       = 0;
	private float        stagingIntensity    = 0f;
	
	// true while buildRow is writing into stagingVertices (addQuad redirects there)
	private boolean writingStaging = false;

	public float targetIntensity = 0.5f;

	private float   builtIntensity = -1f;
	private int     builtWidth = 0;
	private int     builtHeight = 0;
	private Level   builtLevel = null;
	private volatile boolean dirty = true;
	private final float[] matrix = new float[16];
	// First and one-past-last quad index emitted for each level row. Level
	// rows are contiguous quad bands, so a viewport slice is one draw range.
	private int[] rowStartQuad;
	private int[] rowEndQuad;
	// Persistent per-level scratch (allocated once, reused across rebuilds).
	private float[]   cachedFloodField;
	private float[]   cachedGroundField;
	private boolean[] cachedFloodedMask;
	private boolean[] cachedPuddleGround;
	
	// Per-cell scratch: pixel classifications of the cell being built.
	private final boolean[][] rawWater   = new boolean[SUB_GRID][SUB_GRID];
	private final boolean[][] cleanWater = new boolean[SUB_GRID][SUB_GRID];
	private final boolean[][] dampWater  = new boolean[SUB_GRID][SUB_GRID];

	// Extra coverage fraction of the damp margin drawn around pools.
	private static final float DAMP_MARGIN = 0.06f;

	// 1 for water or flooded cells, 0 elsewhere.
	private float[]   floodField;
	private int       floodW, floodH;

	// 1 for water or puddle-capable cells, 0 elsewhere.
	private float[]   groundField;

	private float     curThreshold;
	private float     curDampThreshold;
	private float      curCover;     // intended puddle coverage fraction
	private float[]    curNoise;     // SnowGroundVisual's cached level noise
	private int        curNoiseW, curNoiseH;
	// True while building a cell whose 3x3 neighbourhood is plain puddle
	// ground without water, so every pixel uses the base thresholds.
	private boolean    fastCell;
	
	// Weight of the extra coverage added to pixels near water.
	private static final float SHORE_POOLING = 0.35f;
	// Coverage ceiling for puddle ground as a fraction of its level pixels,
	// at full intensity.
	public static final float MAX_PUDDLE_COVER = 0.45f;
	
	// Pixel count (of 256 per cell) used as the order statistic for flood keys.
	public static final int FLOOD_PIXELS = 224;
	
	private static float[] floodKeys;
	private static float[] floodKeysNoise;
	
	public RainGroundVisual() {
		super(0, 0, 0, 0);
		
		// Bytes = quads * 4 vertices * STRIDE floats * 4 bytes; 16384 quads take 2,097,152 bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();
	}
	
	@Override
	public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}
	
	@Override
	public boolean isVisible() {
		return visible;
	}
	
	public void markDirty() {
		dirty = true;
	}
	
	public boolean consumeDirty() {
		// Test-and-clear: this reports a pending markDirty and resets the flag.
		if (dirty) {
			dirty = false;
			return true;
		}
		return false;
	}
	
	public void setPuddleProgress(float progress) {
		// Progress is clamped to [0,1] and drives alpha. Below 0.01 the visual hides, which skips
		// drawing and rebuilding.
		float p = Math.max(0f, Math.min(1f, progress));
		alpha(p);
		visible = p > 0.01f;
	}
	
	private void ensureCapacity(int additionalQuads) {
		if (writingStaging) {
			if (stagingVertices == null) {
				// The staging buffer is created lazily, no smaller than the live buffer.
				stagingMaxQuads = Math.max(INITIAL_MAX_QUADS, maxQuads);
				ByteBuffer vbb = ByteBuffer.allocateDirect(stagingMaxQuads * 4 * STRIDE * 4);
				vbb.order(ByteOrder.nativeOrder());
				stagingVertices = vbb.asFloatBuffer();
			}
			if (stagingQuadCount + additionalQuads > stagingMaxQuads) {
				// The buffer grows to double its size or to the need plus 2048 quads, whichever is
				// larger. Only the quads written so far are copied, and the copy leaves the new
				// buffer positioned after them.
				stagingMaxQuads = Math.max(stagingMaxQuads * 2, stagingQuadCount + additionalQuads + 2048);
				ByteBuffer vbb = ByteBuffer.allocateDirect(stagingMaxQuads * 4 * STRIDE * 4);
				vbb.order(ByteOrder.nativeOrder());
				FloatBuffer newVertices = vbb.asFloatBuffer();
				stagingVertices.position(0);
				stagingVertices.limit(stagingQuadCount * 4 * STRIDE);
				newVertices.put(stagingVertices);
				stagingVertices = newVertices;
			}
			return;
		}
		if (quadCount + additionalQuads > maxQuads) {
			maxQuads = Math.max(maxQuads * 2, quadCount + additionalQuads + 2048);
			ByteBuffer vbb = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4);
			vbb.order(ByteOrder.nativeOrder());
			FloatBuffer newVertices = vbb.asFloatBuffer();
			if (vertices != null) {
				vertices.position(0);
				vertices.limit(quadCount * 4 * STRIDE);
				newVertices.put(vertices);
			}
			vertices = newVertices;
		}
	}

	private void addQuad(float x, float y, float w, float h,
	                     float r, float g, float b, float a) {
		ensureCapacity(1);
		
		float x0 = x, y0 = y;
		float x1 = x + w, y1 = y;
		float x2 = x + w, y2 = y + h;
		float x3 = x, y3 = y + h;
		
		// Redirect to staging buffer when building incrementally
		FloatBuffer target = writingStaging ? stagingVertices : vertices;
		
		// Corners are (x,y), (x+w,y), (x+w,y+h), (x,y+h), with texture coordinates spanning 0..1
		// and one colour for all four.
		target.put(x0).put(y0).put(0).put(0).put(r).put(g).put(b).put(a);
		target.put(x1).put(y1).put(1).put(0).put(r).put(g).put(b).put(a);
		target.put(x2).put(y2).put(1).put(1).put(r).put(g).put(b).put(a);
		target.put(x3).put(y3).put(0).put(1).put(r).put(g).put(b).put(a);
		
		if (writingStaging) {
			stagingQuadCount++;
		} else {
			quadCount++;
		}
	}
	
	/**
	 * Emits one horizontally merged run [startGx, endGx) of pixel row py,
	 * colored by type: 1 pool pixel without water above, 2 pool pixel with
	 * water above, 3 damp margin. Type 0 (dry) emits nothing.
	 */
	private void emitRunQuad(float tileOriginX, float py, int startGx, int endGx, int type) {
		if (startGx >= endGx || type == 0) return;
		float px = tileOriginX + startGx * SUB_PIXEL_SIZE;
		float w = (endGx - startGx) * SUB_PIXEL_SIZE;
		float h = SUB_PIXEL_SIZE;
		float r, g, b, a;
		boolean jungle = JungleBake.active();
		switch (type) {
		case 1:  // pool pixel without water above
			// jungle: a green-tinted pool; default: blue
			if (jungle) { r = 0.56f; g = 0.76f; b = 0.72f; a = 0.34f; }
			else        { r = 0.58f; g = 0.76f; b = 0.90f; a = 0.42f; }
			break;
		case 2:  // pool pixel with water above
			if (jungle) { r = 0.18f; g = 0.34f; b = 0.36f; a = 0.48f; }
			else        { r = 0.22f; g = 0.36f; b = 0.48f; a = 0.52f; }
			break;
		case 3:  // damp margin around pools
			if (jungle) { r = 0.12f; g = 0.16f; b = 0.14f; a = 0.22f; }
			else        { r = 0.12f; g = 0.18f; b = 0.26f; a = 0.24f; }
			break;
		default:
			return;
		}
		addQuad(px, py, w, h, r, g, b, a);
	}

	/**
	 * Whether the 3x3 cell neighbourhood of (cx,cy) is all puddle ground
	 * without water, so the shore and ground factors are inert for every
	 * pixel of the cell.
	 */
	private boolean isSimpleNeighbourhood(int cx, int cy) {
		// Out-of-range neighbours clamp to the edge cell, so border cells are judged partly by
		// their own values.
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (fieldAt(groundField, cx + dx, cy + dy) < 1f) return false;
				if (fieldAt(floodField,  cx + dx, cy + dy) > 0f) return false;
			}
		}
		return true;
	}

	/**
	 * Whether rain puddles may form on a cell. Water and a set of excluded
	 * tile types never qualify; traps and stairs always do; otherwise the
	 * cell qualifies if it has puddle-capable ground under it or its terrain
	 * flags mark it passable without blocking flags.
	 */
	public static boolean isPuddleGround(Level level, int cell) {
		// Keep these tests in step with isPuddleGroundFast, which repeats them.
		int tile = level.map[cell];
		if (tile == Terrain.DOOR
				|| tile == Terrain.OPEN_DOOR
				|| tile == Terrain.LOCKED_DOOR
				|| tile == Terrain.CRYSTAL_DOOR) return false;
		if (tile == Terrain.HIGH_GRASS || tile == Terrain.FURROWED_GRASS) return false;

		if (tile == Terrain.CHASM || tile == Terrain.EMBERS) return false;
		if (tile == Terrain.WATER
				|| (level.water != null && level.water[cell])) return false;

		boolean isTrap = (tile == Terrain.TRAP || tile == Terrain.SECRET_TRAP
				|| tile == Terrain.INACTIVE_TRAP);
		boolean isStairs = (tile == Terrain.ENTRANCE || tile == Terrain.ENTRANCE_SP
				|| tile == Terrain.EXIT || tile == Terrain.UNLOCKED_EXIT
				|| tile == Terrain.LOCKED_EXIT);

		if (isTrap || isStairs) return true;
		if (WeatherSurfaces.groundUnder(level, cell)) return true;
		if (tile >= Terrain.flags.length) return false;
		int f = Terrain.flags[tile];
		return (f & 0x01) != 0
				&& (f & 0x12) == 0;
	}

	private float bilinear(float[] field, float px, float py) {
		// Fields hold one value per 16-pixel cell, sampled at cell centres. Example: px 8 gives fx
		// 0, exactly cell 0, and px 16 gives fx 0.5, halfway between cells 0 and 1.
		float fx = px / DungeonTilemap.SIZE - 0.5f;
		float fy = py / DungeonTilemap.SIZE - 0.5f;
		// The cast truncates toward zero, so negative positions are stepped down to get the floor.
		int x0 = (int)fx; if (fx < x0) x0--;
		int y0 = (int)fy; if (fy < y0) y0--;
		float tx = fx - x0;
		float ty = fy - y0;
		int x1 = x0 + 1, y1 = y0 + 1;
		// Indices clamp to the border, so positions past the edge repeat the edge cell.
		if (x0 < 0) x0 = 0; else if (x0 >= floodW) x0 = floodW - 1;
		if (x1 < 0) x1 = 0; else if (x1 >= floodW) x1 = floodW - 1;
		if (y0 < 0) y0 = 0; else if (y0 >= floodH) y0 = floodH - 1;
		if (y1 < 0) y1 = 0; else if (y1 >= floodH) y1 = floodH - 1;
		int row0 = y0 * floodW;
		int row1 = y1 * floodW;
		float a = field[row0 + x0];
		float b = field[row0 + x1];
		float c = field[row1 + x0];
		float d = field[row1 + x1];
		return (a + (b - a) * tx) * (1 - ty) + (c + (d - c) * tx) * ty;
	}
	
	// Clamped exact cell value of a per-cell field.
	private float fieldAt(float[] field, int cx, int cy) {
		if (cx < 0) cx = 0; else if (cx >= floodW) cx = floodW - 1;
		if (cy < 0) cy = 0; else if (cy >= floodH) cy = floodH - 1;
		return field[cy * floodW + cx];
	}

	// Ground gate in [0,1] from the bilinear ground field: exactly 1 on fully
	// puddle-capable ground, smoothstepped towards 0 near other terrain.
	private float groundFactor(float px, float py) {
		if (groundField == null) return 1f;
		float g = bilinear(groundField, px, py);
		// Values at or near 1 snap to exactly 1, so fully puddle-capable ground hits the g >= 1
		// shortcut despite interpolation rounding. Example: g 0.575 maps to 0.5, which smoothsteps
		// to 0.5.
		if (g >= 0.999f) return 1f;
		g = Math.max(0f, Math.min(1f, (g - 0.15f) / 0.85f));
		return g * g * (3f - 2f * g);
	}

	// Clamped flood field cell lookup.
	private float floodAt(int cx, int cy) {
		if (cx < 0) cx = 0; else if (cx >= floodW) cx = floodW - 1;
		if (cy < 0) cy = 0; else if (cy >= floodH) cy = floodH - 1;
		return floodField[cy * floodW + cx];
	}

	// Smoothed water coverage at a pixel position: bilinear over 16px cells,
	// then smoothstepped.
	private float floodWeight(float px, float py) {
		if (floodField == null) return 0f;
		float fx = px / DungeonTilemap.SIZE - 0.5f;
		float fy = py / DungeonTilemap.SIZE - 0.5f;
		int x0 = (int)Math.floor(fx), y0 = (int)Math.floor(fy);
		float tx = fx - x0, ty = fy - y0;
		float a = floodAt(x0, y0),     b = floodAt(x0 + 1, y0);
		float c = floodAt(x0, y0 + 1), d = floodAt(x0 + 1, y0 + 1);
		if (a == 0 && b == 0 && c == 0 && d == 0) return 0f;
		float w = (a + (b - a) * tx) * (1 - ty) + (c + (d - c) * tx) * ty;
		w = Math.max(0f, Math.min(1f, (w - 0.25f) * 2f));
		return w * w * (3f - 2f * w);
	}

	/**
	 * Per-pixel shore taper: 1 away from water, easing to 0 as the bilinear
	 * flood field rises from 0.12 to 0.40.
	 */
	private float shoreFactor(float px, float py) {
		if (floodField == null) return 1f;
		float w = bilinear(floodField, px, py);
		if (w <= 0.12f) return 1f;
		float t = Math.min(1f, (w - 0.12f) / 0.28f);
		t = t * t * (3f - 2f * t);
		return 1f - t;
	}

	/**
	 * Noise threshold below which the pixel at (px,py) counts as water, with
	 * extraCover added to the intended coverage.
	 */
	private float effectiveThreshold(float px, float py, float extraCover) {
		// In a fast cell the ground and shore factors are inert, so only the two precomputed
		// thresholds apply. Any non-zero extraCover takes the damp threshold.
		if (fastCell) {
			return extraCover == 0f ? curThreshold : curDampThreshold;
		}
		float wRaw = floodField != null ? bilinear(floodField, px, py) : 0f;
		float w = 0f;
		float shore = 1f;
		if (wRaw > 0.12f) {
			if (wRaw > 0.25f) {
				float wt = Math.min(1f, (wRaw - 0.25f) * 2f);
				w = wt * wt * (3f - 2f * wt);
			}
			float st = Math.min(1f, (wRaw - 0.12f) / 0.28f);
			shore = 1f - st * st * (3f - 2f * st);
		}
		float gf = groundFactor(px, py);
		float g = gf * shore;
		// Nothing changes the base coverage here, so the cached threshold is reused.
		if (w <= 0f && extraCover == 0f && g >= 1f) {
			return curThreshold;
		}
		// Example: curCover 0.3, w 1 and g 1 give 0.3 + 0.7 * 0.35 = 0.545.
		float cover = (curCover + (1f - curCover) * w * SHORE_POOLING + extraCover) * g;
		// Coverage of 1 or more makes every noise value count as water.
		if (cover >= 1f) {
			return Float.MAX_VALUE;
		}
		return SnowGroundVisual.lowFractionThreshold(cover);
	}

	// Cached noise when in range, otherwise the noise function itself.
	private float sampleNoiseFast(int ix, int iy) {
		// Positions outside the cached grid fall back to the noise function, including negative
		// ones past the level edge.
		if (curNoise != null && ix >= 0 && ix < curNoiseW && iy >= 0 && iy < curNoiseH) {
			return curNoise[iy * curNoiseW + ix];
		}
		return SnowGroundVisual.sampleSnowNoise(ix, iy);
	}

	private boolean isWaterPixel(float px, float py) {
		return sampleNoiseFast((int) px, (int) py) < effectiveThreshold(px, py, 0f);
	}

	public static float getPuddleThreshold(float intensity) {
		// At intensity 0.04 or below there are no puddles, and the negative result stops
		// prepareFields. Example: intensity 1 gives cover 0.45, 0.5 gives 0.45 * 0.5^1.3 ≈ 0.183,
		// and 0.045 is raised to 0.05.
		if (intensity <= 0.04f) return -1f;
		float eff = Math.max(0.05f, Math.min(1f, intensity));
		float cover = MAX_PUDDLE_COVER * (float) Math.pow(eff, 1.3);
		return SnowGroundVisual.lowFractionThreshold(cover);
	}
	
	/**
	 * Cached per-cell flood keys: the noise value at the FLOOD_PIXELS-th
	 * lowest of the cell's pixels. Rebuilt only when the level noise cache
	 * changes. Null when the noise cache is not ready or the level is not
	 * the current one.
	 */
	public static synchronized float[] floodKeys(Level level) {
		SnowGroundVisual.ensureNoiseCache(level);
		float[] noise = SnowGroundVisual.noiseCacheRef(level);
		if (noise == null || Dungeon.level != level) return null;
		// The cache is keyed on the identity of the noise array and on the level size. Callers
		// receive the cached array itself.
		if (floodKeys != null && floodKeysNoise == noise
				&& floodKeys.length == level.length()) {
			return floodKeys;
		}
		int mapW = level.width();
		int gw = mapW * SUB_GRID;
		float[] keys = new float[level.length()];
		float[] samples = new float[SUB_GRID * SUB_GRID];
		for (int cell = 0; cell < keys.length; cell++) {
			int ox = (cell % mapW) * SUB_GRID, oy = (cell / mapW) * SUB_GRID;
			int k = 0;
			for (int gy = 0; gy < SUB_GRID; gy++) {
				int rowOff = (oy + gy) * gw + ox;
				// The noise cache is row-major with mapW * SUB_GRID pixels per row. Each copy
				// takes one 16-pixel row of this cell.
				System.arraycopy(noise, rowOff, samples, k, SUB_GRID);
				k += SUB_GRID;
			}
			Arrays.sort(samples);
			// After sorting, index FLOOD_PIXELS - 1 holds the 224th lowest value, so 224 of the
			// 256 pixels lie at or below the key.
			keys[cell] = samples[FLOOD_PIXELS - 1];
		}
		floodKeys = keys;
		floodKeysNoise = noise;
		return floodKeys;
	}

	/**
	 * Number of level pixels in a cell whose noise value lies below thresh,
	 * sampled straight from the noise function.
	 */
	public static int countPuddlePixels(Level level, int cell, float thresh) {
		// This uses the base threshold only, with no shore, ground or smoothing adjustment, and
		// reads the noise function rather than the cache.
		int mapW = level.width();
		int x = cell % mapW, y = cell / mapW;
		float tileOriginX = x * SUB_GRID * SUB_PIXEL_SIZE;
		float tileOriginY = y * SUB_GRID * SUB_PIXEL_SIZE;
		int waterPixels = 0;
		for (int gy = 0; gy < SUB_GRID; gy++) {
			float py = tileOriginY + gy * SUB_PIXEL_SIZE;
			for (int gx = 0; gx < SUB_GRID; gx++) {
				float px = tileOriginX + gx * SUB_PIXEL_SIZE;
				float n = SnowGroundVisual.sampleSnowNoise(px, py);
				if (n < thresh) waterPixels++;
			}
		}
		return waterPixels;
	}

	/**
	 * This mirrors isPuddleGround, with the per-cell groundUnder query replaced by a lookup in a
	 * precomputed mask. Cells beyond the mask length count as not marked.
	 */
	private static boolean isPuddleGroundFast(Level level, int cell, boolean[] underMask) {
		int tile = level.map[cell];
		if (tile == Terrain.DOOR
				|| tile == Terrain.OPEN_DOOR
				|| tile == Terrain.LOCKED_DOOR
				|| tile == Terrain.CRYSTAL_DOOR) return false;
		if (tile == Terrain.HIGH_GRASS || tile == Terrain.FURROWED_GRASS) return false;
		if (tile == Terrain.CHASM || tile == Terrain.EMBERS) return false;
		if (tile == Terrain.WATER || (level.water != null && level.water[cell])) return false;
		boolean isTrap   = tile == Terrain.TRAP || tile == Terrain.SECRET_TRAP
				         || tile == Terrain.INACTIVE_TRAP;
		boolean isStairs = tile == Terrain.ENTRANCE || tile == Terrain.ENTRANCE_SP
				         || tile == Terrain.EXIT || tile == Terrain.UNLOCKED_EXIT
				         || tile == Terrain.LOCKED_EXIT;
		if (isTrap || isStairs) return true;
		if (underMask != null && cell < underMask.length && underMask[cell]) return true;
		if (tile >= Terrain.flags.length) return false;
		int f = Terrain.flags[tile];
		return (f & 0x01) != 0 && (f & 0x12) == 0;
	}

	private boolean prepareFields(Level level, float intensity) {
		SnowGroundVisual.ensureNoiseCache(level);
		float puddleThresh = getPuddleThreshold(intensity);
		if (puddleThresh < 0f) {
			return false;
		}

		int mapW = level.width();
		int mapH = level.height();
		int totalCells = level.length();

		curThreshold = puddleThresh;
		// Coverage is recovered from the threshold, and the damp threshold adds DAMP_MARGIN to
		// that coverage.
		curCover     = SnowGroundVisual.uniformFraction(puddleThresh);
		curDampThreshold = SnowGroundVisual.lowFractionThreshold(curCover + DAMP_MARGIN);
		curNoise = SnowGroundVisual.noiseCacheRef(level);
		curNoiseW    = mapW * SUB_GRID;
		curNoiseH    = mapH * SUB_GRID;

		floodW = mapW;
		floodH = mapH;
		// The scratch arrays only grow and may be longer than the level, so every fill and loop
		// stops at totalCells.
		if (cachedFloodField == null || cachedFloodField.length < totalCells) {
			cachedFloodField  = new float[totalCells];
			cachedGroundField = new float[totalCells];
			cachedFloodedMask = new boolean[totalCells];
			cachedPuddleGround = new boolean[totalCells];
		}
		floodField  = cachedFloodField;
		groundField = cachedGroundField;

		FloorWeather fw = level.weather();
		if (fw != null) {
			fw.copyFloodedMask(cachedFloodedMask, totalCells);
		} else {
			Arrays.fill(cachedFloodedMask, 0, totalCells, false);
		}
		boolean[] underMask = WeatherSurfaces.groundUnderMask(level);
		for (int c = 0; c < totalCells; c++) {
			int t = level.map[c];
			// Flooded cells count as water: they raise nearby coverage and are never puddle
			// ground. groundField is 1 on both water and puddle ground, which leaves water edges
			// to the shore taper.
			boolean water = t == Terrain.WATER
					|| (level.water != null && level.water[c])
					|| cachedFloodedMask[c];
			boolean pg = !water && isPuddleGroundFast(level, c, underMask);
			cachedPuddleGround[c] = pg;
			floodField[c]  = water ? 1f : 0f;
			groundField[c] = (water || pg) ? 1f : 0f;
		}
		return true;
	}

	private void buildRow(int y, int mapW, boolean includeDamp) {
		final float S  = SUB_PIXEL_SIZE;
		float tileOriginY = y * SUB_GRID * S;

		for (int x = 0; x < mapW; x++) {
			int cell = y * mapW + x;
			// Water, flooded cells and cells that cannot hold puddles emit nothing. Their values
			// still shape neighbouring pixels through the bilinear fields.
			if (floodField[cell] > 0f || !cachedPuddleGround[cell]) continue;

			float tileOriginX = x * SUB_GRID * S;
			// fastCell also steers isWaterPixel during Passes B and C. It must be set before
			// classification and is valid only for this cell.
			fastCell = isSimpleNeighbourhood(x, y);

			// Pass A: classify every pixel into rawWater / dampWater tables.
			if (fastCell) {
				// No water neighbours -> base thresholds for every pixel in
				// this cell. One threshold compare, one noise read per pixel.
				for (int gy = 0; gy < SUB_GRID; gy++) {
					int pyi = y * SUB_GRID + gy;
					for (int gx = 0; gx < SUB_GRID; gx++) {
						int pxi = x * SUB_GRID + gx;
						float n = sampleNoiseFast(pxi, pyi);
						rawWater[gy][gx] = n < curThreshold;
						if (includeDamp) {
							dampWater[gy][gx] = n < curDampThreshold;
						}
					}
				}
			} else {
				for (int gy = 0; gy < SUB_GRID; gy++) {
					int pyi = y * SUB_GRID + gy;
					float py = tileOriginY + gy * S;
					for (int gx = 0; gx < SUB_GRID; gx++) {
						// Noise is indexed in whole level pixels using SUB_GRID alone, while the
						// field lookups use SUB_PIXEL_SIZE. The two agree only because
						// SUB_PIXEL_SIZE is 1.
						int pxi = x * SUB_GRID + gx;
						float px = tileOriginX + gx * S;
						float n = sampleNoiseFast(pxi, pyi);

						// Inline the shore taper and ground factor math so the
						// bilinear field reads happen once per pixel.
						float wRaw = bilinear(floodField, px, py);
						float w = 0f;
						float shore = 1f;
						if (wRaw > 0.12f) {
							if (wRaw > 0.25f) {
								float wt = Math.min(1f, (wRaw - 0.25f) * 2f);
								w = wt * wt * (3f - 2f * wt);
							}
							float st = Math.min(1f, (wRaw - 0.12f) / 0.28f);
							shore = 1f - st * st * (3f - 2f * st);
						}
						float gRaw = bilinear(groundField, px, py);
						float gf = 1f;
						if (gRaw < 0.999f) {
							float gg = Math.max(0f, Math.min(1f, (gRaw - 0.15f) / 0.85f));
							gf = gg * gg * (3f - 2f * gg);
						}
						float g = gf * shore;
						if (w <= 0f && g >= 1f) {
							// Both the water bleed and the ground factor are
							// inert, so the base thresholds apply.
							rawWater[gy][gx] = n < curThreshold;
							if (includeDamp) {
								dampWater[gy][gx] = n < curDampThreshold;
							}
						} else {
							float baseCover = (curCover
									+ (1f - curCover) * w * SHORE_POOLING) * g;
							float tWater = baseCover >= 1f ? Float.MAX_VALUE
									: SnowGroundVisual.lowFractionThreshold(baseCover);
							rawWater[gy][gx] = n < tWater;
							if (includeDamp) {
								// The damp margin is added before the ground and shore gate,
								// matching effectiveThreshold with extraCover.
								float dampCover = baseCover + DAMP_MARGIN * g;
								float tDamp = dampCover >= 1f ? Float.MAX_VALUE
										: SnowGroundVisual.lowFractionThreshold(dampCover);
								dampWater[gy][gx] = n < tDamp;
							}
						}
					}
				}
			}

			// Pass B: smoothing filter -- a water pixel survives iff at least
			// 2 of its 4-neighbours are also water. Neighbours outside the
			// cell are evaluated directly. The damp margin keeps its own raw
			// classification.
			for (int gy = 0; gy < SUB_GRID; gy++) {
				float py = tileOriginY + gy * S;
				for (int gx = 0; gx < SUB_GRID; gx++) {
					if (!rawWater[gy][gx]) {
						cleanWater[gy][gx] = false;
						continue;
					}
					int n = 0;
					if (gy > 0             ? rawWater[gy - 1][gx]
					                       : isWaterPixel(tileOriginX + gx * S,         py - S)) n++;
					if (gy < SUB_GRID - 1  ? rawWater[gy + 1][gx]
					                       : isWaterPixel(tileOriginX + gx * S,         py + S)) n++;
					if (gx > 0             ? rawWater[gy][gx - 1]
					                       : isWaterPixel(tileOriginX + gx * S - S,     py    )) n++;
					if (gx < SUB_GRID - 1  ? rawWater[gy][gx + 1]
					                       : isWaterPixel(tileOriginX + gx * S + S,     py    )) n++;
					cleanWater[gy][gx] = n >= 2;
				}
			}

			// Pass C: emit horizontal runs of equal pixel type.
			for (int gy = 0; gy < SUB_GRID; gy++) {
				float py = tileOriginY + gy * S;
				int runStart = -1;
				int runType  = 0; // current open run: 1 no water above, 2 water above, 3 damp, 0 dry
				for (int gx = 0; gx < SUB_GRID; gx++) {
					int type = 0; // dry
					if (cleanWater[gy][gx]) {
						// On the cell's top row, the pixel above is classified raw through
						// isWaterPixel, because the smoothed row above belongs to another cell.
						boolean hasUp = gy > 0
								? cleanWater[gy - 1][gx]
								: isWaterPixel(tileOriginX + gx * S, py - S);
						type = hasUp ? 2 : 1;
					} else if (includeDamp && dampWater[gy][gx]) {
						type = 3;
					}
					// Dry runs are tracked like any other type, so a change of type closes the
					// previous run. emitRunQuad discards type 0.
					if (runStart == -1 || runType != type) {
						if (runStart != -1) {
							emitRunQuad(tileOriginX, py, runStart, gx, runType);
						}
						runStart = gx;
						runType  = type;
					}
				}
				// This flushes the run still open at the cell's right edge; runs never continue
				// into the next cell.
				if (runStart != -1) {
					emitRunQuad(tileOriginX, py, runStart, SUB_GRID, runType);
				}
			}
		}
	}

	/**
	 * Allocate or reset the staging buffer and start filling it row-by-row
	 * via {@link #stepIncrementalRebuild} calls.  The current mesh remains
	 * visible throughout; it is swapped only when the build finishes.
	 * If the level or its size changes, the staged build is dropped and
	 * {@code draw()} does a synchronous full rebuild instead.
	 */
	public void scheduleRebuild(float intensity) {
		Level level = Dungeon.level;
		if (level == null) return;
		dirty = false;
		targetIntensity = intensity;

		// With no puddles, the live mesh is emptied at once and recorded as built. draw() then
		// neither draws stale quads nor starts a synchronous rebuild each frame.
		if (!prepareFields(level, intensity)) {
			stagingInProgress = false;
			builtLevel     = level;
			builtWidth     = level.width();
			builtHeight    = level.height();
			builtIntensity = intensity;
			vertices.clear();
			quadCount = 0;
			return;
		}

		int mapH = level.height();

		// Allocate (or re-use) the staging buffer
		if (stagingVertices == null) {
			stagingMaxQuads = Math.max(INITIAL_MAX_QUADS, maxQuads);
			ByteBuffer vbb = ByteBuffer.allocateDirect(stagingMaxQuads * 4 * STRIDE * 4);
			vbb.order(ByteOrder.nativeOrder());
			stagingVertices = vbb.asFloatBuffer();
		}
		stagingVertices.clear();
		stagingQuadCount = 0;

		// Staging row offset table
		if (stagingRowStart == null || stagingRowStart.length < mapH) {
			stagingRowStart = new int[mapH];
			stagingRowEnd   = new int[mapH];
		}

		stagingLevel     = level;
		stagingWidth     = level.width();
		stagingHeight    = mapH;
		stagingIntensity = intensity;
		stagingNextRow   = 0;
		stagingInProgress = true;
	}

	/**
	 * Process up to {@code budgetNanos} worth of row-fill work, swapping the
	 * fresh mesh in when the last row is done.  No-op when no rebuild is
	 * in progress.  Invalidates itself if level / dimensions change since
	 * scheduleRebuild was called.
	 */
	public void stepIncrementalRebuild(long budgetNanos) {
		if (!stagingInProgress) return;
		Level level = Dungeon.level;
		if (level == null || level != stagingLevel
				|| level.width() != stagingWidth || level.height() != stagingHeight) {
			// Level changed mid-build; the next draw() call will rebuild from scratch.
			stagingInProgress = false;
			return;
		}

		// Damp margins are drawn only at intensity 0.4 and above, the same rule as in
		// rebuildLevelMesh.
		boolean includeDamp = stagingIntensity >= 0.4f;
		writingStaging = true;
		long start = System.nanoTime();
		int rowsDone = 0;
		try {
			// Rows are built in increasing order, so each row's quads stay contiguous. The fields
			// and thresholds set by scheduleRebuild must survive until the last row.
			// rebuildLevelMesh clears them, but it cancels the staged build first.
			while (stagingNextRow < stagingHeight) {
				int y = stagingNextRow;
				stagingRowStart[y] = stagingQuadCount;
				buildRow(y, stagingWidth, includeDamp);
				stagingRowEnd[y] = stagingQuadCount;
				stagingNextRow++;
				// Always allow at least two rows before checking the budget so
				// progress is guaranteed.
				rowsDone++;
				// Example: with a 1 ms budget and 3 ms rows, each call still completes two rows.
				if (rowsDone >= 2 && System.nanoTime() - start >= budgetNanos) break;
			}
		} finally {
			writingStaging = false;
			fastCell = false;
		}

		if (stagingNextRow >= stagingHeight) {
			// All rows written -- swap staging into the live buffer.
			stagingVertices.limit(stagingQuadCount * 4 * STRIDE);
			stagingVertices.position(0);

			FloatBuffer   tmpBuf      = vertices;
			vertices        = stagingVertices;
			stagingVertices = tmpBuf;

			int tmpMax    = maxQuads;
			maxQuads        = stagingMaxQuads;
			stagingMaxQuads = tmpMax;

			// The row tables are swapped along with the buffer, so they always describe the live
			// mesh. On the first swap the staging tables become null, and scheduleRebuild
			// reallocates them.
			int[] tmpStart   = rowStartQuad;
			rowStartQuad     = stagingRowStart;
			stagingRowStart  = tmpStart;

			int[] tmpEnd     = rowEndQuad;
			rowEndQuad       = stagingRowEnd;
			stagingRowEnd    = tmpEnd;

			quadCount = stagingQuadCount;
			builtLevel     = stagingLevel;
			builtWidth     = stagingWidth;
			builtHeight    = stagingHeight;
			builtIntensity = stagingIntensity;
			stagingInProgress = false;

			// Clear large fields that the finished mesh no longer needs
			floodField  = null;
			groundField = null;
			curNoise    = null;

			// A zero-quad mesh is not uploaded; draw() returns before using the buffer object in
			// that case.
			if (vbo != null && quadCount > 0) {
				vbo.updateVertices(vertices);
			}
		}
	}

	/** Whether a staged background rebuild is in progress. */
	public boolean isRebuildingIncrementally() {
		return stagingInProgress;
	}

	public void rebuildLevelMesh(float intensity) {
		Level level = Dungeon.level;
		if (level == null) return;
		stagingInProgress = false; // cancel any in-progress background build

		dirty = false;
		// Built state is recorded before building, so a level without puddles also counts as
		// built.
		builtLevel = level;
		builtWidth = level.width();
		builtHeight = level.height();
		builtIntensity = intensity;
		vertices.clear();
		quadCount = 0;
		
		if (!prepareFields(level, intensity)) {
			return;
		}
		
		int mapW = builtWidth;
		int mapH = builtHeight;
		if (rowStartQuad == null || rowStartQuad.length < mapH) {
			rowStartQuad = new int[mapH];
			rowEndQuad   = new int[mapH];
		}

		boolean includeDamp = intensity >= 0.4f;

		writingStaging = false;
		for (int y = 0; y < mapH; y++) {
			rowStartQuad[y] = quadCount;
			buildRow(y, mapW, includeDamp);
			rowEndQuad[y] = quadCount;
		}

		// Release references to the per-level fields once the mesh is built.
		floodField = null;
		groundField = null;
		curNoise = null;
		fastCell = false;

		// Limit and position bound the upload to the quads actually written.
		vertices.limit(quadCount * 4 * STRIDE);
		vertices.position(0);
		
		// Immediate GPU upload when the buffer object already exists.
		if (vbo != null && quadCount > 0) {
			vbo.updateVertices(vertices);
		}
	}
	
	@Override
	public void draw() {
		// Hidden visuals skip rebuilds, leaving dirty pending until they are shown.
		if (!visible) return;
		int curW = Dungeon.level != null ? Dungeon.level.width() : 0;
		int curH = Dungeon.level != null ? Dungeon.level.height() : 0;
		// A level or size change rebuilds synchronously; a dirty mesh on the
		// same level starts an incremental rebuild.
		if (builtLevel != Dungeon.level || builtWidth != curW || builtHeight != curH) {
			dirty = false;
			rebuildLevelMesh(targetIntensity);
		} else if (dirty && !stagingInProgress) {
			dirty = false;
			scheduleRebuild(targetIntensity);
		}
		if (quadCount <= 0) return;

		// The buffer object is created on the first draw that has quads; later rebuilds upload
		// through updateVertices.
		if (vbo == null) {
			vbo = new Vertexbuffer(vertices);
		}

		Camera cam = camera();
		if (cam == null) return;

		// Draw only the level rows that intersect the viewport (one contiguous
		// quad range).
		int minRow = Math.max(0, (int)Math.floor(cam.scroll.y / SUB_GRID) - 1);
		int maxRow = Math.min(builtHeight - 1,
				(int)Math.ceil((cam.scroll.y + cam.height) / SUB_GRID) + 1);
		if (minRow > maxRow || rowStartQuad == null) return;

		// This holds only because quads were emitted row by row, making rows minRow..maxRow one
		// contiguous range.
		int firstQuad = rowStartQuad[minRow];
		int visibleQuads = rowEndQuad[maxRow] - firstQuad;
		if (visibleQuads <= 0) return;
		SnowScript script = SnowScript.get();
		script.camera(cam);
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		script.lighting(rm, gm, bm, am, 0, 0, 0, 0);
		Blending.enable();
		Blending.setNormalMode();
		script.drawQuadSet(vbo, visibleQuads, firstQuad);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		if (vbo != null) {
			vbo.delete();
			vbo = null;
		}
		stagingInProgress = false;
		vertices = null;
		stagingVertices = null;
		quadCount = 0;
		stagingQuadCount = 0;
	}
}
