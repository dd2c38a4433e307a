/*
 * Keeps a pool of short-lived, stationary glints on visible water tiles near the camera and draws
 * each as a single pixel or a five-pixel cross. Live glints sit below activeCount. Each update()
 * spawns through the budget, then ages each glint and retires or respawns it in place when it
 * expires, falls outside the camera margin, or its tile stops being visible water. setIntensity()
 * sets targetCount, the floor for retirement, and also raises the share of crosses, while draw()
 * rebuilds the vertex buffer each frame and submits it with one drawQuadSet call.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Sparkling points of light on water during sun weather.
 * Reuses SnowScript for camera setup and drawing.
 */
public class SunGlintVisual extends Visual {

	public static final int MAX_GLINTS = 96;
	private static final int STRIDE = 8;
	/**
	 * A cross uses five quads, so 96 glints that are all crosses fill exactly 480.
	 */
	private static final int MAX_QUADS = 480;

	public static class Glint {
		public boolean active = false;
		public float x, y;
		public float age, life;
		public float maxAlpha;
		public boolean isCross;
	}

	/**
	 * Live glints occupy indices below activeCount; retire() swaps finished ones past that
	 * boundary.
	 */
	private final Glint[] glints = new Glint[MAX_GLINTS];
	private FloatBuffer vertices;
	private int quadCount = 0;

	private float intensity = 0.5f;
	private int activeCount = 0;
	private int targetCount = 0;
	private final WeatherSpawnBudget budget = new WeatherSpawnBudget(60f, 3);
	private float time = 0f;
	private final float[] matrix = new float[16];

	public SunGlintVisual() {
		super(0, 0, 0, 0);
		// 480 quads × 4 vertices × 8 floats × 4 bytes = 61,440 bytes of native-order direct
		// memory.
		ByteBuffer vbb = ByteBuffer.allocateDirect(MAX_QUADS * 4 * STRIDE * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();
		for (int i = 0; i < MAX_GLINTS; i++) {
			glints[i] = new Glint();
			initGlint(glints[i], true);
		}
		setIntensity(intensity);
	}

	@Override
	public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setIntensity(float val) {
		intensity = Math.max(0.1f, Math.min(1f, val));
		// At intensity 0.5 the base is round(12+42)=54, and at 1.0 it reaches 96, the pool size,
		// before the envelope of the raw val scales it.
		targetCount = Math.round(Math.min(MAX_GLINTS, Math.round(12 + intensity * 84)) * WeatherSpawnBudget.envelope(val));
	}

	private void initGlint(Glint g, boolean randomAge) {
		Level level = Dungeon.level;
		Camera cam = camera();
		if (level == null || cam == null) return;

		int mapW = level.width();
		int totalCells = level.length();
		float margin = 10f;
		float minX = cam.scroll.x - margin;
		float maxX = cam.scroll.x + cam.width + margin;
		float minY = cam.scroll.y - margin;
		float maxY = cam.scroll.y + cam.height + margin;

		// Try to place on a hero-visible water cell within the camera bounds
		boolean positioned = false;
		// Up to 32 uniform picks across the whole map. A pick fails on the border ring, on an
		// unseen cell, on non-water terrain, or at a point beyond the 10-pixel camera margin, and
		// if every pick fails the glint stays inactive.
		for (int attempt = 0; attempt < 32; attempt++) {
			int cell = Random.Int(totalCells);
			int tx = cell % mapW;
			int ty = cell / mapW;
			if (tx < 1 || ty < 1 || tx >= mapW - 1 || ty >= level.height() - 1) continue;
			if (!level.heroFOV[cell]) continue;

			int tile = level.map[cell];
			boolean isWater = tile == Terrain.WATER
				|| (level.water != null && level.water[cell]);
			if (isWater) {
				float wx = tx * DungeonTilemap.SIZE + Random.Float(1, 15);
				float wy = ty * DungeonTilemap.SIZE + Random.Float(1, 15);
				if (wx < minX || wx > maxX || wy < minY || wy > maxY) continue;
				g.x = wx;
				g.y = wy;
				positioned = true;
				break;
			}
		}
		if (!positioned) { g.active = false; return; }

		// Lives of 0.6 to 1.4 seconds make glints flash briefly in place.
		g.life = Random.Float(0.6f, 1.4f);
		g.age = randomAge ? Random.Float(0, g.life) : 0f;
		// The cross chance is 0.295 at intensity 0.1 and 0.70 at 1.0.
		g.isCross = Random.Float() < (0.25f + intensity * 0.45f);
		g.maxAlpha = Random.Float(0.55f, 0.95f);
		g.active = true;
	}

	private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
		// Quads past MAX_QUADS are silently dropped; colours are first multiplied by the Visual's
		// tints.
		if (quadCount >= MAX_QUADS) return;
		float x0=x, y0=y, x1=x+w, y1=y, x2=x+w, y2=y+h, x3=x, y3=y+h;
		r*=rm; g*=gm; b*=bm; a*=am;
		vertices.put(x0).put(y0).put(0f).put(0f).put(r).put(g).put(b).put(a);
		vertices.put(x1).put(y1).put(1f).put(0f).put(r).put(g).put(b).put(a);
		vertices.put(x2).put(y2).put(1f).put(1f).put(r).put(g).put(b).put(a);
		vertices.put(x3).put(y3).put(0f).put(1f).put(r).put(g).put(b).put(a);
		quadCount++;
	}

	private boolean retire(int i) {
		// Never shrinks the pool below targetCount. On success the last live glint moves into slot
		// i, so the caller must revisit i.
		if (activeCount <= targetCount) return false;
		int last = --activeCount;
		Glint tmp = glints[i];
		glints[i] = glints[last];
		glints[last] = tmp;
		return true;
	}

	public boolean isDrained() {
		return activeCount <= 0;
	}

	@Override
	public void update() {
		super.update();
		float elapsed = Game.elapsed;
		// A paused or zero-length frame neither ages nor spawns glints.
		if (elapsed <= 0) return;
		time += elapsed;

		Level level = Dungeon.level;
		Camera cam = camera();
		if (level == null || cam == null) return;
		int mapW = level.width();
		float margin = 20f;
		float minX = cam.scroll.x - margin;
		float maxX = cam.scroll.x + cam.width + margin;
		float minY = cam.scroll.y - margin;
		float maxY = cam.scroll.y + cam.height + margin;

		int spawn = budget.take(elapsed, activeCount, targetCount);
		for (int k = 0; k < spawn; k++) {
			// Each spawned glint takes the first free slot, at activeCount.
			initGlint(glints[activeCount], false);
			activeCount++;
		}

		for (int i = 0; i < activeCount; i++) {
			Glint g = glints[i];
			if (!g.active) {
				if (retire(i)) {
					i--;
				} else {
					initGlint(g, false);
				}
				continue;
			}
			// Glints never move, so only age, camera scroll, or a change in the cell's visibility
			// or water state ends them.
			g.age += elapsed;
			int tx = (int)(g.x / DungeonTilemap.SIZE);
			int ty = (int)(g.y / DungeonTilemap.SIZE);
			int cell = ty * mapW + tx;
			boolean isWater = tx >= 1 && ty >= 1 && tx < mapW - 1 && ty < level.height() - 1
				&& cell >= 0 && cell < level.length()
				&& level.heroFOV[cell]
				&& (level.map[cell] == Terrain.WATER || (level.water != null && level.water[cell]));
			// This 20-pixel margin is wider than initGlint's 10, so a glint survives a little
			// camera scroll before it is recycled.
			if (g.age >= g.life || g.x < minX || g.x > maxX || g.y < minY || g.y > maxY || !isWater) {
				if (retire(i)) {
					i--;
				} else {
					initGlint(g, false);
				}
			}
		}
	}

	@Override
	public void draw() {
		if (!visible || activeCount <= 0 || vertices == null) return;

		Level level = Dungeon.level;
		Camera cam = camera();
		if (level == null || cam == null) return;
		int mapW = level.width();

		SnowScript script = SnowScript.get();
		script.camera(cam);
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		script.lighting(1f, 1f, 1f, 1f, 0, 0, 0, 0);

		Blending.enable();
		Blending.setLightMode();

		vertices.clear();
		quadCount = 0;
		float cr = 1f, cg = 0.96f, cb = 0.80f;

		for (int i = 0; i < activeCount; i++) {
			Glint g = glints[i];
			if (!g.active) continue;
			// Only on cells the hero can see
			int px = (int)g.x, py = (int)g.y;
			int cell = py / DungeonTilemap.SIZE * mapW + px / DungeonTilemap.SIZE;
			// Unseen glints are skipped for this frame; update() handles their retirement.
			if (cell < 0 || cell >= level.length() || !level.heroFOV[cell]) continue;

			float progress = g.age / g.life;
			// Sine fade over the life: for example, a glint at progress 0.5 with maxAlpha 0.8
			// draws at 0.8, and the faintest values are culled.
			float a = (float)Math.sin(progress * Math.PI) * g.maxAlpha;
			if (a <= 0.02f) continue;

			if (g.isCross) {
				// Center + 4 wings
				addQuad(px, py, 1, 1, 1f, 1f, 0.95f, a);
				// Wings at half alpha sit one pixel left, right, above and below the near-white
				// centre.
				float wingA = a * 0.5f;
				addQuad(px - 1, py, 1, 1, cr, cg, cb, wingA);
				addQuad(px + 1, py, 1, 1, cr, cg, cb, wingA);
				addQuad(px, py - 1, 1, 1, cr, cg, cb, wingA);
				addQuad(px, py + 1, 1, 1, cr, cg, cb, wingA);
			} else {
				// A non-cross glint is a single warm pixel at the full faded alpha.
				addQuad(px, py, 1, 1, cr, cg, cb, a);
			}
		}

		if (quadCount > 0) {
			vertices.position(0);
			script.drawQuadSet(vertices, quadCount);
		}

		// Restores normal blending for the visuals drawn after this one.
		Blending.setNormalMode();
	}

	@Override
	public void destroy() {
		super.destroy();
		// With vertices null, draw() returns at its first check.
		vertices = null;
		quadCount = 0;
	}
}
