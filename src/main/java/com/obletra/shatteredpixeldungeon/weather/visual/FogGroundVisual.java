package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Visual;

import java.nio.FloatBuffer;

/**
 * Rolling ground mist — a STATIC quad mesh that hugs the current level's
 * mist-walkable floor.
 *
 * Like {@link SnowGroundVisual}, the position of every mist patch is a pure
 * function of (x, y) in noise space — never of elapsed time or the camera
 * scroll. The mesh is rebuilt per level and drawn with the world camera, so
 * the mist only ever moves with the map.
 *
 * Each tile is sampled at {@link #SUB_GRID} rows/columns of the shared noise
 * field. Isolated samples are dropped, and the rest are emitted as horizontal
 * runs in a light or mid palette; at higher intensity a dark wisp layer fills
 * the fringe, and a sparse deterministic sparkle is added per dry floor tile.
 */
public class FogGroundVisual extends Visual {

	/** Noise samples per tile edge. */
	public static final int SUB_GRID = 16;
	public static final float SUB_PIXEL_SIZE = 1f;

	/** Per vertex: x, y, u, v, then r, g, b, a floats. */
	private static final int STRIDE = 8;
	private static final int INITIAL_MAX_QUADS = 16384;

	private FloatBuffer vertices;
	private Vertexbuffer vbo;
	private int quadCount = 0;
	private int maxQuads = INITIAL_MAX_QUADS;

	// Mist weather intensity 0..1 (baked at rebuild), and fade-out alpha.
	public float targetIntensity = 0.5f;
	public float fade = 1f;

	// Rebuild bookkeeping: the level the mesh was built for.
	private float builtIntensity = -1f;
	private int builtWidth = 0;
	private int builtHeight = 0;
	private com.obletra.shatteredpixeldungeon.levels.Level builtLevel = null;
	// Set by markDirty(); the level pointer comparison in draw() also
	// catches level changes.
	private volatile boolean dirty = true;

	private float time = 0f;
	private final float[] matrix = new float[16];

	// Reusable per-tile scratch for the mesh rebuild.
	private final float[][] tileNoise = new float[SUB_GRID][SUB_GRID];
	private final boolean[][] rawFog = new boolean[SUB_GRID][SUB_GRID];
	private final boolean[][] cleanFog = new boolean[SUB_GRID][SUB_GRID];
	// Row→quad ranges for view-frustum culling at draw time (rebuilt with mesh).
	private int[] rowStartQuad;
	private int[] rowEndQuad;

	public FogGroundVisual() {
		super(0, 0, 0, 0);
		// 16384 quads × 4 vertices × 8 floats × 4 bytes = 2 MiB.
		java.nio.ByteBuffer vbb = java.nio.ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4);
		vbb.order(java.nio.ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();
	}

	/** Draws in world space through the main camera. */
	@Override
	public com.watabou.noosa.Camera camera() {
		return com.watabou.noosa.Camera.main != null ? com.watabou.noosa.Camera.main : super.camera();
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/** Force a mesh rebuild on the next frame. */
	public void markDirty() {
		dirty = true;
	}

	// ---- Mesh builder ----

	private void ensureCapacity(int quads) {
		// Grows to at least double, or to the need plus 2048 spare quads. It copies the quads
		// already written, and the new buffer's position ends after them so later puts append.
		if (quadCount + quads > maxQuads) {
			maxQuads = Math.max(maxQuads * 2, quadCount + quads + 2048);
			java.nio.ByteBuffer vbb = java.nio.ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4);
			vbb.order(java.nio.ByteOrder.nativeOrder());
			FloatBuffer newVertices = vbb.asFloatBuffer();
			if (vertices != null) {
				vertices.position(0);
				vertices.limit(quadCount * 4 * STRIDE);
				newVertices.put(vertices);
			}
			vertices = newVertices;
		}
	}

	private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
		ensureCapacity(1);
		float x0 = x, y0 = y;
		float x1 = x + w, y1 = y;
		float x2 = x + w, y2 = y + h;
		float x3 = x, y3 = y + h;

		vertices.put(x0).put(y0).put(0f).put(0f).put(r).put(g).put(b).put(a);
		vertices.put(x1).put(y1).put(1f).put(0f).put(r).put(g).put(b).put(a);
		vertices.put(x2).put(y2).put(1f).put(1f).put(r).put(g).put(b).put(a);
		vertices.put(x3).put(y3).put(0f).put(1f).put(r).put(g).put(b).put(a);

		quadCount++;
	}

	// Run styles: each row of a tile emits one quad per run of equal style.
	private static final int PALETTE_LIGHT = 1;
	private static final int PALETTE_MID = 2;
	private static final int PALETTE_WISP = 3;
	private static final int PALETTE_SPARKLE = 4;

	private void emitRunQuad(float tileOriginX, float py, int startGx, int endGx, int type) {
		if (startGx >= endGx || type == 0) return;

		float px = tileOriginX + startGx * SUB_PIXEL_SIZE;
		float w = (endGx - startGx) * SUB_PIXEL_SIZE;
		float h = SUB_PIXEL_SIZE;
		float r, g, b, a;
		switch (type) {
			case PALETTE_LIGHT:
				r = 0.88f; g = 0.94f; b = 0.98f;
				// At intensity 0.5, light alpha is 0.46, mid is 0.27 and wisp is 0.275.
				a = 0.32f + builtIntensity * 0.28f;
				break;
			case PALETTE_MID:
				r = 0.78f; g = 0.86f; b = 0.94f;
				a = 0.18f + builtIntensity * 0.18f;
				break;
			case PALETTE_WISP:
				r = 0.10f; g = 0.16f; b = 0.24f;
				a = 0.20f + builtIntensity * 0.15f;
				break;
			case PALETTE_SPARKLE:
				r = 0.95f; g = 0.98f; b = 1f;
				a = 0.90f;
				break;
			default:
				return;
		}

		addQuad(px, py, w, h, r, g, b, a);
	}

	private static float sampleNoiseDirect(float[] noise, int noiseW, int noiseH, int ix, int iy) {
		// Outside the cached field, or with no cache, this falls back to the procedural noise, so
		// samples beyond the map edge still count as neighbours.
		if (noise == null || ix < 0 || ix >= noiseW || iy < 0 || iy >= noiseH) {
			return SnowGroundVisual.sampleSnowNoise(ix, iy);
		}
		return noise[iy * noiseW + ix];
	}

	// ---- Mesh build ----

	/**
	 * Rebuild the ground mist mesh for the current level.
	 */
	public void rebuildLevelMesh(float intensity) {
		com.obletra.shatteredpixeldungeon.levels.Level level =
			com.obletra.shatteredpixeldungeon.Dungeon.level;
		// With no level, the old mesh and flags stay as they are, and draw() tries again next
		// frame.
		if (level == null) return;

		// Cleared before building, so a markDirty() that arrives during the rebuild still forces
		// another one.
		dirty = false;
		builtLevel = level;
		builtWidth = level.width();
		builtHeight = level.height();
		// Set before the loop because emitRunQuad reads builtIntensity for its alphas, and draw()
		// compares it with targetIntensity.
		builtIntensity = intensity;

		vertices.clear();
		quadCount = 0;

		// Shared per-level noise field from SnowGroundVisual.
		com.obletra.shatteredpixeldungeon.levels.Level snowLevel = level;
		SnowGroundVisual.ensureNoiseCache(snowLevel);
		float[] noise = SnowGroundVisual.noiseCacheRef(snowLevel);
		int mapW = builtWidth;
		int mapH = builtHeight;
		int noiseW = mapW * SUB_GRID;
		int noiseH = mapH * SUB_GRID;

		// eff is clamped to 0.35..1, so the threshold spans 0.45..0.58, and intensity 0.5 gives
		// 0.48. Samples below it are fog, so a higher threshold means more mist.
		float eff = Math.max(0.35f, Math.min(1f, intensity));
		float basinThresh = 0.38f + eff * 0.20f;
		if (rowStartQuad == null || rowStartQuad.length < mapH) {
			rowStartQuad = new int[mapH];
			rowEndQuad = new int[mapH];
		}

		for (int y = 0; y < mapH; y++) {
			// Quads are appended in strict tile-row order, so rows minRow..maxRow in draw() map to
			// one contiguous quad range. A row with no mist gets a start equal to its end.
			rowStartQuad[y] = quadCount;
			int basePy = y * SUB_GRID;
			for (int x = 0; x < mapW; x++) {
				int cell = y * mapW + x;
				int tile = level.map[cell];
				if (!com.obletra.shatteredpixeldungeon.weather.visual.FogCloudVisual.isMistWalkable(level, cell)) continue;

				// Tile ids: 29 water, 5 door, 6 open door.
				boolean isWater = (tile == Terrain.WATER) || (level.water != null && level.water[cell]);
				boolean isDoor = (tile == Terrain.DOOR) || (tile == Terrain.OPEN_DOOR);
				int basePx = x * SUB_GRID;

				float tileOriginX = basePx;
				float tileOriginY = basePy;

				// Water gets a threshold 0.04 higher, so it carries more mist.
				float effectiveThresh = isWater ? basinThresh + 0.04f : basinThresh;

				for (int gy = 0; gy < SUB_GRID; gy++) {
					int pyi = basePy + gy;
					int rowOff = pyi * noiseW;
					for (int gx = 0; gx < SUB_GRID; gx++) {
						int pxi = basePx + gx;
						float n = (noise != null && pxi < noiseW && pyi < noiseH) ? noise[rowOff + pxi] : SnowGroundVisual.sampleSnowNoise(pxi, pyi);
						tileNoise[gy][gx] = n;
						rawFog[gy][gx] = n < effectiveThresh;
					}
				}

				// Keep only fog samples with at least two fog neighbours.
				for (int gy = 0; gy < SUB_GRID; gy++) {
					int pyi = basePy + gy;
					for (int gx = 0; gx < SUB_GRID; gx++) {
						if (!rawFog[gy][gx]) {
							cleanFog[gy][gx] = false;
							continue;
						}
						int pxi = basePx + gx;
						// Edge samples read their neighbour straight from the noise field with
						// this tile's threshold, not from the adjacent tile's rawFog. The result
						// is the same whether that tile is walkable, water or neither.
						int nb = 0;
						if (gy > 0) { if (rawFog[gy - 1][gx]) nb++; }
						else if (sampleNoiseDirect(noise, noiseW, noiseH, pxi, pyi - 1) < effectiveThresh) nb++;
						if (gy < SUB_GRID - 1) { if (rawFog[gy + 1][gx]) nb++; }
						else if (sampleNoiseDirect(noise, noiseW, noiseH, pxi, pyi + 1) < effectiveThresh) nb++;
						if (gx > 0) { if (rawFog[gy][gx - 1]) nb++; }
						else if (sampleNoiseDirect(noise, noiseW, noiseH, pxi - 1, pyi) < effectiveThresh) nb++;
						if (gx < SUB_GRID - 1) { if (rawFog[gy][gx + 1]) nb++; }
						else if (sampleNoiseDirect(noise, noiseW, noiseH, pxi + 1, pyi) < effectiveThresh) nb++;
						cleanFog[gy][gx] = nb >= 2;
					}
				}

				// Build each row as bands of equal style rather than one quad
				// per sample.
				for (int gy = 0; gy < SUB_GRID; gy++) {
					float py = tileOriginY + gy * SUB_PIXEL_SIZE;
					int runStart = -1;
					int runType = 0;
					for (int gx = 0; gx < SUB_GRID; gx++) {
						float n = tileNoise[gy][gx];
						int type = 0;
						if (cleanFog[gy][gx]) {
							// Samples at least 0.08 below the threshold, deeper in the basin, are
							// light; the rest of the kept fog is mid.
							if (n < effectiveThresh - 0.08f) {
								type = PALETTE_LIGHT;
							} else {
								type = PALETTE_MID;
							}
						} else if (!isWater && !isDoor && intensity >= 0.6f) {
							if (n < effectiveThresh + 0.05f) {
								type = PALETTE_WISP;
							}
						}

						// A change of style closes the current run. Style 0 runs are closed too
						// but emitRunQuad drops them, so a row L L M M 0 L gives three quads.
						if (runStart == -1 || runType != type) {
							if (runStart != -1) {
								emitRunQuad(tileOriginX, py, runStart, gx, runType);
							}
							runStart = gx;
							runType = type;
						}
					}
					if (runStart != -1) {
						emitRunQuad(tileOriginX, py, runStart, SUB_GRID, runType);
					}
				}

				if (!isWater && !isDoor && intensity >= 0.30f) {
					// Hashed from tile coordinates only, so every rebuild puts sparkles on the
					// same tiles. abs keeps a negative remainder within 0..99. The chance is 18 +
					// intensity × 30 percent, which is 33 at 0.5.
					int dewHash = (int) ((x * 15823L) ^ (y * 26501L));
					if (Math.abs(dewHash % 100) < 18 + (int) (intensity * 30)) {
						// Offsets fall in 1..14, keeping the sparkle off the tile's outer samples.
						// dewGy is added as pixels, which equals sample rows while SUB_PIXEL_SIZE
						// is 1.
						int dewGx = Math.abs((dewHash >> 3) % (SUB_GRID - 2)) + 1;
						int dewGy = Math.abs((dewHash >> 7) % (SUB_GRID - 2)) + 1;
						emitRunQuad(tileOriginX, tileOriginY + dewGy, dewGx, dewGx + 1, PALETTE_SPARKLE);
					}
				}
			}
			rowEndQuad[y] = quadCount;
		}

		vertices.limit(quadCount * 4 * STRIDE);
		vertices.position(0);

		// The first upload happens when draw() creates the buffer, and later rebuilds replace its
		// contents here. An empty mesh is not uploaded, and draw() returns before using it.
		if (vbo != null && quadCount > 0) {
			vbo.updateVertices(vertices);
		}
	}

	// ---- Frame ----

	@Override
	public void update() {
		super.update();
		time += com.watabou.noosa.Game.elapsed;
	}

	@Override
	public void draw() {
		if (!visible) return;

		int curW = com.obletra.shatteredpixeldungeon.Dungeon.level != null ? com.obletra.shatteredpixeldungeon.Dungeon.level.width() : 0;
		int curH = com.obletra.shatteredpixeldungeon.Dungeon.level != null ? com.obletra.shatteredpixeldungeon.Dungeon.level.height() : 0;
		// Any change of targetIntensity, however small, causes a full rebuild because the float is
		// compared exactly.
		if (dirty || builtLevel != com.obletra.shatteredpixeldungeon.Dungeon.level
				|| builtWidth != curW || builtHeight != curH
				|| builtIntensity != targetIntensity) {
			dirty = false;
			rebuildLevelMesh(targetIntensity);
		}

		if (quadCount <= 0 || fade <= 0.005f) return;

		if (vbo == null) {
			vbo = new Vertexbuffer(vertices);
		}

		com.watabou.noosa.Camera cam = camera();
		if (cam == null) return;

		// View-frustum culling: draw only the quads of visible tile rows,
		// with one row of margin on each side.
		int minRow = Math.max(0, (int) Math.floor(cam.scroll.y / DungeonTilemap.SIZE) - 1);
		int maxRow = Math.min(builtHeight - 1,
			(int) Math.ceil((cam.scroll.y + cam.height) / DungeonTilemap.SIZE) + 1);
		if (minRow > maxRow || rowStartQuad == null) return;
		int firstQuad = rowStartQuad[minRow];
		int visibleQuads = rowEndQuad[maxRow] - firstQuad;
		if (visibleQuads <= 0) return;

		SnowScript script = SnowScript.get();
		script.camera(cam);
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		// Colour multipliers and fade go in as a uniform, not into the vertices, so changing them
		// needs no rebuild.
		script.lighting(rm, gm, bm, am * fade, 0, 0, 0, 0);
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
		vertices = null;
		quadCount = 0;
	}
}
