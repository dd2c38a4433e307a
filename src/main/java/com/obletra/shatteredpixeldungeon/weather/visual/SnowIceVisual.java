package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renders a subtle ice + snow overlay on water tiles once they are fully frozen,
 * by generating world-space quad geometry directly.
 */
public class SnowIceVisual extends Visual {

	// World size of one tile.
	private static final float TILE = 16f;

	// 16×16 sub-tile grid for ice cracks and snow coverage.
	private static final int   SUB_GRID       = 16;
	private static final float SUB_PIXEL_SIZE = TILE / SUB_GRID; // 1.0 world unit per cell

	/*
	 * Per-vertex attribute layout:
	 *   float2  position
	 *   float2  texCoords
	 *   float4  colour (rgba)
	 */
	private static final int STRIDE = 2 + 2 + 4;

	private static final int INITIAL_MAX_QUADS = 16384;

	private FloatBuffer vertices;
	private Vertexbuffer vbo;
	private int quadCount = 0;
	private int maxQuads  = INITIAL_MAX_QUADS;

	private float accumulation = 0f;

	// Level snapshot so we can detect level-change and rebuild only when needed.
	private Level builtLevel;
	private int   builtWidth, builtHeight;
	private volatile boolean dirty = true;

	private final float[] matrix = new float[16];

	private int[] rowStartQuad;
	private int[] rowEndQuad;

	public SnowIceVisual() {
		super(0, 0, 0, 0);
		// 4 vertices × 8 floats × 4 bytes per quad; 16384 quads take 2,097,152 bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4);
		vbb.order(java.nio.ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();
	}

	@Override public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override public boolean isVisible() {
		return visible;
	}

	// ── API ───────────────────────────────────────────────────────────────────

	/**
	 * Updates the freeze level and marks the mesh dirty so it is rebuilt on the next draw() call.
	 */
	public void setAccumulation(float acc) {
		accumulation = acc;
		dirty = true;
		// When fully frozen, rebuild immediately so the guard in draw() passes.
		if (accumulation >= 0.98f) rebuildLevelMesh();
	}

	/** True when all water tiles are frozen. */
	public boolean isFrozen() { return accumulation >= 0.98f; }

	/** Forces a mesh rebuild on the next draw(). */
	public void markDirty() { dirty = true; }

	// ── Mesh helpers ──────────────────────────────────────────────────────────

	private void ensureCapacity(int additionalQuads) {
		if (quadCount + additionalQuads <= maxQuads) {
			return;
		}
		// Grows to at least double, or to the need plus 2048 quads of headroom. With the default,
		// 16384 quads become 32768.
		maxQuads = Math.max(maxQuads * 2, quadCount + additionalQuads + 2048);
		ByteBuffer vbb = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4);
		vbb.order(java.nio.ByteOrder.nativeOrder());
		FloatBuffer newVertices = vbb.asFloatBuffer();
		if (vertices != null) {
			vertices.position(0);
			vertices.limit(quadCount * 4 * STRIDE);
			// Copies only the quads written so far, leaving newVertices positioned at their end so
			// the next put appends.
			newVertices.put(vertices);
		}
		vertices = newVertices;
	}

	private void addQuad(float x, float y, float w, float h,
	                     float r, float g, float b, float a) {
		ensureCapacity(1);
		float x0 = x,     y0 = y;
		float x1 = x + w, y1 = y;
		float x2 = x + w, y2 = y + h;
		float x3 = x,     y3 = y + h;

		// Corners go around the quad with texture coordinates 0/1 matching each corner.
		vertices.put(x0).put(y0).put(0f).put(0f).put(r).put(g).put(b).put(a);
		vertices.put(x1).put(y1).put(1f).put(0f).put(r).put(g).put(b).put(a);
		vertices.put(x2).put(y2).put(1f).put(1f).put(r).put(g).put(b).put(a);
		vertices.put(x3).put(y3).put(0f).put(1f).put(r).put(g).put(b).put(a);

		quadCount++;
	}

	private void emitRunQuad(float tileOriginX, float py, int startGx, int endGx, int type) {
		// Empty runs and type 0 produce no geometry.
		if (startGx >= endGx || type == 0) {
			return;
		}
		float px = tileOriginX + startGx * SUB_PIXEL_SIZE;
		float w = (endGx - startGx) * SUB_PIXEL_SIZE;
		float h = SUB_PIXEL_SIZE;
		float r,g,b,a;
		switch (type) {
			case 1: r=0.22f; g=0.32f; b=0.40f; a=0.92f; break;
			case 2: r=0.28f; g=0.39f; b=0.48f; a=0.90f; break;
			case 3: r=0.36f; g=0.49f; b=0.59f; a=0.88f; break;
			case 4: r=0.11f; g=0.16f; b=0.22f; a=0.88f; break;
			case 5: r=0.58f; g=0.72f; b=0.82f; a=0.84f; break;
			default:
				return;
		}
		addQuad(px, py, w, h, r, g, b, a);
	}

	private static int hash(int value, int salt) {
		// The sum is XORed as a whole, since + binds tighter than ^. The mask keeps the result
		// non-negative, so "% n" yields 0..n-1 and each cell gets the same pattern on every
		// rebuild.
		long h = value * 1664525L + salt * 1013904223L ^ 0x5DEECE66DL;
		h = (h ^ (h >>> 16)) * 0x45d9f3bL;
		return (int)((h ^ (h >>> 15)) & 0x7fffffffL);
	}

	private static boolean isWater(Level level, int x, int y, int mapW, int mapH) {
		if (level == null || x < 0 || x >= mapW || y < 0 || y >= mapH) {
			return false;
		}
		int cell = x + mapW * y;
		return level.map[cell] == Terrain.WATER
				|| (level.water != null && level.water[cell]);
	}

	// ── Mesh rebuild ──────────────────────────────────────────────────────────

	/** Rebuilds the full-level ice crack + snow overlay mesh. */
	public void rebuildLevelMesh() {
		Level level = Dungeon.level;
		if (level == null) {
			return;
		}
		// Cleared before building, so a markDirty() arriving mid-rebuild leaves the flag set for
		// the next draw(). A null level returns above without clearing it, so draw() retries.
		dirty = false;
		builtLevel  = level;
		builtWidth  = level.width();
		builtHeight = level.height();
		vertices.clear();
		quadCount = 0;

		int mapW = builtWidth;
		int mapH = builtHeight;
		level.length();

		SnowGroundVisual.ensureNoiseCache(level);

		// Temporary per-tile state masks reused each iteration to save allocations.
		int[] crackMask  = new int[SUB_GRID];
		int[] shadowMask = new int[SUB_GRID];

		if (rowStartQuad == null || rowStartQuad.length < mapH) {
			rowStartQuad = new int[mapH];
			rowEndQuad = new int[mapH];
		}

		for (int y = 0; y < mapH; y++) {
			// Quads are emitted strictly row by row, so each map row owns the contiguous range
			// [rowStartQuad, rowEndQuad). Rows without water get an empty range. draw() culls by
			// slicing this range.
			rowStartQuad[y] = quadCount;
			for (int x = 0; x < mapW; x++) {
				int cell = x + mapW * y;
				if (!(level.map[cell] == Terrain.WATER
						|| (level.water != null && level.water[cell]))) {
					continue;
				}

				float tileOriginX = x * TILE;
				float tileOriginY = y * TILE;

				// Clear masks for this tile.
				for (int i = 0; i < SUB_GRID; i++) {
					crackMask[i] = 0;
					shadowMask[i] = 0;
				}

				// ── A. Ice Cracks ───────────────────────────────────────────────────
				// 1 in 5 ice tiles should have a major fracture.
				if (hash(cell, 101) % 5 == 0) {
					// Start values fall in 2..6 and end values in 9..14, keeping the line inside
					// the 16-cell grid.
					int startX = 2 + hash(cell, 11) % 5;
					int startY = 2 + hash(cell, 13) % 5;
					int endX = 9 + hash(cell, 17) % 6;
					int endY = 9 + hash(cell, 19) % 6;
					
					// Half of the cracks run upwards instead of downwards
					if (hash(cell, 23) % 2 == 0) {
						startY = 9 + hash(cell, 13) % 6;
						endY = 2 + hash(cell, 19) % 5;
					}

					// Bresenham-style line rasterization
					int x0 = startX, y0 = startY, x1 = endX, y1 = endY;
					int dx = Math.abs(x1 - x0);
					int sx = x0 < x1 ? 1 : -1;
					int dy = -Math.abs(y1 - y0);
					int sy = y0 < y1 ? 1 : -1;
					int err = dx + dy;
					while (true) {
						if (x0 >= 0 && x0 < SUB_GRID && y0 >= 0 && y0 < SUB_GRID) {
							// Each mask row is a bitmask with bit gx set for sub-cell gx; 16 cells
							// fit in an int.
							crackMask[y0] |= (1 << x0);
							// Add shadow below the crack
							if (y0 + 1 < SUB_GRID) shadowMask[y0 + 1] |= (1 << x0);
						}
						if (x0 == x1 && y0 == y1) break;
						int e2 = 2 * err;
						if (e2 >= dy) { err += dy; x0 += sx; }
						if (e2 <= dx) { err += dx; y0 += sy; }
					}
				}

				// ── B. Snow/Ice Patches ───────────────────────────────────────────
				for (int gy = 0; gy < SUB_GRID; gy++) {
					float py = tileOriginY + gy * SUB_PIXEL_SIZE;
					int runStart = -1;
					int runType = 0;
					for (int gx = 0; gx < SUB_GRID; gx++) {
						float px = tileOriginX + gx * SUB_PIXEL_SIZE;
						boolean isCrack = (crackMask[gy] & (1 << gx)) != 0;
						// A crack cell overrides a shadow landing on it from the row above.
						boolean isShadow = (shadowMask[gy] & (1 << gx)) != 0 && !isCrack;

						int type;
						if (isCrack) type = 5;
						else if (isShadow) type = 4;
						else {
							// Flat ice with subtle noise-driven snow patches
							float noise = SnowGroundVisual.sampleSnowNoise(px * 1.5f + 128f, py * 1.5f + 128f);
							if (noise > 0.62f) type = 3; // Bright snow patches
							else if (noise > 0.38f) type = 2; // Grey snow dust
							else type = 1; // Clean blue ice
						}

						// Run-length merge: adjacent sub-cells of the same type share one quad, so
						// a uniform row costs a single quad instead of 16.
						if (runStart == -1 || runType != type) {
							if (runStart != -1) {
								emitRunQuad(tileOriginX, py, runStart, gx, runType);
							}
							runStart = gx;
							runType = type;
						}
					}
					if (runStart != -1) {
						// Flushes the last run, which reaches the right edge of the tile.
						emitRunQuad(tileOriginX, py, runStart, SUB_GRID, runType);
					}
				}
			}
			rowEndQuad[y] = quadCount;
		}

		// Limit and position frame exactly the written vertices for upload; clear() on the next
		// rebuild restores full capacity.
		vertices.limit(quadCount * 4 * STRIDE);
		vertices.position(0);

		if (vbo != null && quadCount > 0) {
			vbo.updateVertices(vertices);
		}
	}

	// ── Render ────────────────────────────────────────────────────────────────

	@Override
	public void draw() {
		// The same 0.98 threshold as setAccumulation() and isFrozen(); below it nothing is drawn.
		if (!visible || accumulation < 0.98f || vertices == null) {
			return;
		}

		// Rebuild if dirty or level changed.
		int curW = Dungeon.level != null ? Dungeon.level.width()  : 0;
		int curH = Dungeon.level != null ? Dungeon.level.height() : 0;
		if (dirty || builtLevel != Dungeon.level
				|| builtWidth != curW || builtHeight != curH) {
			dirty = false;
			rebuildLevelMesh();
		}

		if (quadCount <= 0) {
			return;
		}
		if (vbo == null) {
			// Created on the first draw that has quads; later rebuilds push new data through
			// updateVertices().
			vbo = new Vertexbuffer(vertices);
		}

		Camera cam = camera();
		if (cam == null) {
			return;
		}

		// Camera-cull: only render quads overlapping the current viewport.
		int minRow = Math.max(0,           (int) Math.floor(cam.scroll.y / TILE) - 1);
		int maxRow = Math.min(builtHeight - 1, (int) Math.ceil((cam.scroll.y + cam.height) / TILE) + 1);

		if (minRow > maxRow || rowStartQuad == null) {
			return;
		}

		// Rows are contiguous, so the visible quads are one slice from minRow's start to maxRow's
		// end.
		int firstQuad = rowStartQuad[minRow];
		int visibleQuads = rowEndQuad[maxRow] - firstQuad;
		if (visibleQuads <= 0) {
			return;
		}

		SnowScript script = SnowScript.get();
		script.camera(cam);
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		script.lighting(rm, gm, bm, am, 0, 0, 0, 0);
		Blending.enable();
		Blending.setNormalMode();
		// Draw the complete visible row range in one call.
		script.drawQuadSet(vbo, visibleQuads, firstQuad);
	}

	@Override
	public void destroy() {
		super.destroy();
		if (vbo != null) {
			vbo.delete();
			vbo = null;
		}
		// A null buffer makes draw() return early after destruction.
		vertices  = null;
		quadCount = 0;
	}
}
