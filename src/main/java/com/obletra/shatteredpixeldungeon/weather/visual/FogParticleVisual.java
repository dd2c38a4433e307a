package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.FloatBuffer;

/**
 * Foggy weather atmosphere: small mist wisps that spawn on mist-walkable
 * floor near the camera, drift and bob, and fade in and out over their life.
 *
 * The static ground layer is {@link FogGroundVisual}; these particles add
 * the moving mist above it. Colours are tinted by the visual's rm, gm, bm
 * and am multipliers.
 */
public class FogParticleVisual extends Visual {

	public static final int MAX_WISPS = 75;
	private static final int STRIDE = 8; // x, y, u=0, v=0, r, g, b, a
	/**
	 * 75 × 4 = 300 quads, or 38400 bytes. Each wisp adds at most two quads, so the cap is never
	 * reached.
	 */
	private static final int MAX_QUADS = MAX_WISPS * 4;

	/** A floating patch of mist; type (0-5) selects its quad shape. */
	public static class Wisp {
		public float x, y, vx, vy, age, life;
		public int type;
		public float maxAlpha;
		public float phase, bobSpeed;
	}

	/**
	 * wisps[0..activeCount) are live. Slots past that are a pool that spawning reuses, and
	 * retire() swaps entries to keep the live part contiguous.
	 */
	private final Wisp[] wisps = new Wisp[MAX_WISPS];
	private FloatBuffer vertices;
	private final float[] quadData = new float[MAX_QUADS * STRIDE * 4];
	private int quadCount = 0;

	// Intensity maps to target spawn count + per-particle brightness.
	private float intensity = 0.5f;
	private int activeCount = 0;
	private int targetCount = 0;

	// Spawns wisps gradually until activeCount reaches targetCount.
	private final WeatherSpawnBudget budget = new WeatherSpawnBudget(35f, 2);

	private float time = 0f;
	private final float[] matrix = new float[16];

	public FogParticleVisual() {
		super(0, 0, 0, 0);
		// MAX_QUADS quads × 4 vertices × STRIDE floats × 4 bytes
		java.nio.ByteBuffer vbb = java.nio.ByteBuffer.allocateDirect(38400);
		vbb.order(java.nio.ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();

		for (int i = 0; i < MAX_WISPS; i++) {
			wisps[i] = new Wisp();
			initWisp(wisps[i], true);
		}
		setIntensity(intensity);
	}

	// Particles are placed in world space, so use the main camera.
	@Override
	public com.watabou.noosa.Camera camera() {
		return com.watabou.noosa.Camera.main != null
			? com.watabou.noosa.Camera.main : super.camera();
	}

	// Return the raw flag: this visual has no size, so the inherited
	// camera-bounds check would wrongly hide it.
	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * intensity is clamped to 0.1..1, but the envelope gets the raw value. Example: 0.5 gives
	 * round(45.5) = 46 before the envelope. The count is at most 73, so the MAX_WISPS cap never
	 * applies.
	 */
	public void setIntensity(float val) {
		intensity = Math.max(0.1f, Math.min(1.0f, val));
		targetCount = Math.round(Math.min(MAX_WISPS, Math.round(18f + intensity * 55f))
			* WeatherSpawnBudget.envelope(val));
	}

	private void initWisp(Wisp w, boolean randomAge) {
		com.obletra.shatteredpixeldungeon.levels.Level level =
			com.obletra.shatteredpixeldungeon.Dungeon.level;
		com.watabou.noosa.Camera cam = camera();
		// Returns without touching the wisp, which keeps its previous or default fields.
		if (level == null || cam == null) return;

		int mapW = level.width();
		int totalCells = level.length();

		// Rejection-sample a mist-walkable floor cell near the camera view.
		float minX = cam.scroll.x - 20f, maxX = cam.scroll.x + cam.width + 20f;
		float minY = cam.scroll.y - 20f, maxY = cam.scroll.y + cam.height + 20f;
		boolean positioned = false;
		// At most 16 tries. A try succeeds only on mist-walkable floor inside the view plus a 20
		// px margin. The 1..15 jitter keeps the point inside its 16 px tile.
		for (int attempt = 0; attempt < 16 && !positioned; attempt++) {
			int cell = Random.Int(totalCells);
			if (!com.obletra.shatteredpixeldungeon.weather.visual.FogCloudVisual.isMistWalkable(level, cell)) continue;
			int tx = cell % mapW, ty = cell / mapW;
			float wx = tx * DungeonTilemap.SIZE + Random.Float(1f, 15f);
			float wy = ty * DungeonTilemap.SIZE + Random.Float(1f, 15f);
			if (wx < minX || wx > maxX || wy < minY || wy > maxY) continue;
			w.x = wx;
			w.y = wy;
			positioned = true;
		}
		// A fallback point that lands off mist floor fails the ground check in update() and is
		// respawned.
		if (!positioned) {
			// Fallback: around the hero's tile, or the camera centre.
			if (com.obletra.shatteredpixeldungeon.Dungeon.hero != null) {
				int hCell = com.obletra.shatteredpixeldungeon.Dungeon.hero.pos;
				w.x = (hCell % mapW) * DungeonTilemap.SIZE + Random.Float(-20f, 20f);
				w.y = (hCell / mapW) * DungeonTilemap.SIZE + Random.Float(-20f, 20f);
			} else {
				w.x = cam.scroll.x + (cam.width * 0.5f);
				w.y = cam.scroll.y + (cam.height * 0.5f);
			}
		}

		w.vx = Random.Float(-8f, 8f);
		w.vy = Random.Float(-1.5f, 1.5f); // drift slightly on the floor
		w.life = Random.Float(3.5f, 7.5f);
		// Random ages spread the first wisps across their lives so they do not all fade in
		// together.
		w.age = randomAge ? Random.Float(0f, w.life) : 0f;
		w.type = Random.Int(6); // 0-3 small shapes, 4 = dense sheet, 5 = vertical column
		// At intensity 1 the factor is 1.15, so maxAlpha can reach 0.5175.
		w.maxAlpha = Random.Float(0.28f, 0.45f) * (0.6f + intensity * 0.55f);
		w.phase = Random.Float(0f, 6.28f);
		w.bobSpeed = Random.Float(1.0f, 2.0f);
	}

	private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
		if (quadCount >= MAX_QUADS) return;
		float x0 = x, y0 = y;
		float x1 = x + w, y1 = y;
		float x2 = x + w, y2 = y + h;
		float x3 = x, y3 = y + h;

		// Tint by the visual's colour multipliers.
		r *= rm; g *= gm; b *= bm; a *= am;

		int o = quadCount * STRIDE * 4;

		// Vertex 0: top-left
		quadData[o + 0] = x0;  quadData[o + 1] = y0;
		quadData[o + 2] = 0f;  quadData[o + 3] = 0f;
		quadData[o + 4] = r;   quadData[o + 5] = g;   quadData[o + 6] = b;   quadData[o + 7] = a;

		// Vertex 1: top-right
		quadData[o + 8] = x1;  quadData[o + 9] = y1;
		quadData[o + 10] = 1f; quadData[o + 11] = 0f;
		quadData[o + 12] = r;  quadData[o + 13] = g;  quadData[o + 14] = b;  quadData[o + 15] = a;

		// Vertex 2: bottom-right
		quadData[o + 16] = x2; quadData[o + 17] = y2;
		quadData[o + 18] = 1f; quadData[o + 19] = 1f;
		quadData[o + 20] = r;  quadData[o + 21] = g;  quadData[o + 22] = b;  quadData[o + 23] = a;

		// Vertex 3: bottom-left
		quadData[o + 24] = x3; quadData[o + 25] = y3;
		quadData[o + 26] = 0f; quadData[o + 27] = 1f;
		quadData[o + 28] = r;  quadData[o + 29] = g;  quadData[o + 30] = b;  quadData[o + 31] = a;

		quadCount++;
	}

	/**
	 * Retires only while above target; false tells the caller to respawn the wisp instead. The
	 * last live wisp is swapped into slot i, so the caller must visit i again.
	 */
	private boolean retire(int i) {
		if (activeCount <= targetCount) return false;
		int last = --activeCount;
		Wisp tmp = wisps[i]; wisps[i] = wisps[last]; wisps[last] = tmp;
		return true;
	}

	public boolean isDrained() {
		return activeCount <= 0;
	}

	@Override
	public void update() {
		super.update();
		float elapsed = com.watabou.noosa.Game.elapsed;
		// A paused or zero-length frame neither ages nor spawns wisps.
		if (elapsed <= 0) return;

		time += elapsed;
		com.obletra.shatteredpixeldungeon.levels.Level level =
			com.obletra.shatteredpixeldungeon.Dungeon.level;
		com.watabou.noosa.Camera cam = camera();
		if (level == null || cam == null) return;

		int mapW = level.width();
		float minX = cam.scroll.x - 30f, maxX = cam.scroll.x + cam.width + 30f;
		float minY = cam.scroll.y - 30f, maxY = cam.scroll.y + cam.height + 30f;

		int spawn = budget.take(elapsed, activeCount, targetCount);
		for (int k = 0; k < spawn; k++) {
			initWisp(wisps[activeCount], false);
			activeCount++;
		}

		for (int i = 0; i < activeCount; i++) {
			Wisp w = wisps[i];
			w.age += elapsed;

			// A wisp that has expired, left the camera area or drifted off
			// mist-walkable floor is retired if above target, else respawned.
			int tx = (int) (w.x / DungeonTilemap.SIZE);
			int ty = (int) (w.y / DungeonTilemap.SIZE);
			int cell = ty * mapW + tx;
			boolean inGround = com.obletra.shatteredpixeldungeon.weather.visual.FogCloudVisual.isMistWalkable(level, cell);
			// The 30 px kill margin is wider than the 20 px spawn margin, so a new wisp is not
			// culled at once and can drift about 10 px off-view first.
			if (w.age >= w.life || w.x < minX || w.x > maxX || w.y < minY || w.y > maxY || !inGround) {
				if (retire(i)) { i--; } else { initWisp(w, false); }
				continue;
			}

			// bob is added to velocity, so it sways the wisp by ±2.5 px/s rather than offsetting
			// its position.
			float bob = (float) Math.sin(w.phase + time * w.bobSpeed) * 2.5f;
			w.x += w.vx * elapsed;
			w.y += (w.vy + bob) * elapsed;
		}
	}

	@Override
	public void draw() {
		if (!visible || activeCount <= 0) return;

		com.obletra.shatteredpixeldungeon.levels.Level level =
			com.obletra.shatteredpixeldungeon.Dungeon.level;
		com.watabou.noosa.Camera cam = camera();
		if (level == null || cam == null) return;

		SnowScript script = SnowScript.get();
		script.camera(cam);
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		// Lighting is neutral because addQuad already multiplies rm, gm, bm and am into the vertex
		// colours.
		script.lighting(1, 1, 1, 1, 0, 0, 0, 0);
		Blending.enable();
		Blending.setNormalMode();

		vertices.clear();
		quadCount = 0;
		int mapW = level.width();
		int mapH = level.height();
		int totalCells = level.length();

		// Hero tile centre, for thinning mist close to the player.
		float heroX = com.obletra.shatteredpixeldungeon.Dungeon.hero != null
			? (com.obletra.shatteredpixeldungeon.Dungeon.hero.pos % mapW) * DungeonTilemap.SIZE + 8f : -9999f;
		float heroY = com.obletra.shatteredpixeldungeon.Dungeon.hero != null
			? (com.obletra.shatteredpixeldungeon.Dungeon.hero.pos / mapW) * DungeonTilemap.SIZE + 8f : -9999f;

		// Skip wisps outside the camera, and wisps on map cells the hero
		// neither sees, has visited nor has mapped.
		float camMinX = cam.scroll.x - 8f, camMaxX = cam.scroll.x + cam.width + 8f;
		float camMinY = cam.scroll.y - 8f, camMaxY = cam.scroll.y + cam.height + 8f;

		float r = 0.82f;
		float g = 0.90f;
		float b = 0.96f;

		for (int i = 0; i < activeCount; i++) {
			Wisp w = wisps[i];
			if (w.x < camMinX || w.x > camMaxX || w.y < camMinY || w.y > camMaxY) continue;

			int tx = (int) (w.x / DungeonTilemap.SIZE), ty = (int) (w.y / DungeonTilemap.SIZE);
			// Wisps outside the map skip the explored-cell test and are drawn.
			if (tx >= 0 && tx < mapW && ty >= 0 && ty < mapH) {
				int cell = ty * mapW + tx;
				if (cell >= 0 && cell < totalCells
					&& !level.heroFOV[cell] && !level.visited[cell] && !level.mapped[cell]) continue;
			}

			float progress = w.age / w.life;
			// Fade in and out over the wisp's life
			float a = (float) Math.sin(progress * Math.PI) * w.maxAlpha;
			if (a <= 0.01f) continue;

			// Fade mist within 24px of the hero
			float distToHero = (float) Math.hypot(w.x - heroX, w.y - heroY);
			// Thinning bottoms out at 0.35 below 8.4 px; at 12 px the alpha is halved.
			if (distToHero < 24f) a *= Math.max(0.35f, distToHero / 24f);

			int px = (int) w.x, py = (int) w.y;
			if (w.type == 0) {
				addQuad(px, py, 1, 1, r, g, b, a);
			} else if (w.type == 1) {
				addQuad(px, py, 2, 1, r, g, b, a);
			} else if (w.type == 2) {
				addQuad(px, py, 1, 2, r, g, b, a);
			} else if (w.type == 3) {
				addQuad(px, py, 2, 2, r, g, b, a * 0.85f);
				addQuad(px, py, 1, 1, 1f, 1f, 1f, a);
			} else if (w.type == 4) {
				// Dense Sheet: large, overlapping soft mist core
				addQuad(px, py, 3, 2, r, g, b, a * 0.70f);
				addQuad(px + 1, py, 1, 2, 1f, 1f, 1f, a);
			} else {
				// Vertical Column: tall rising mist wisp
				addQuad(px, py, 2, 3, r, g, b, a * 0.70f);
				addQuad(px, py + 1, 2, 1, 1f, 1f, 1f, a);
			}
		}

		if (quadCount > 0) {
			script.drawQuadSet(quadData, vertices, quadCount);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		vertices = null;
		quadCount = 0;
	}
}
