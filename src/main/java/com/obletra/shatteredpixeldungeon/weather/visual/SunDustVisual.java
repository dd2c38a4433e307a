/*
 * Keeps a pool of dust motes over visible floor tiles near the camera and draws them as tiny quads
 * in light blend mode. Slots below activeCount are live. Each update() first grows that range
 * through the spawn budget. It then ages and moves each mote, and retires or respawns it in place
 * when it expires, leaves the camera margin, or drifts off a visible walkable cell. setIntensity()
 * sets targetCount, the floor that retirement cannot shrink the pool below, and draw() rebuilds
 * the whole vertex buffer every frame and submits it with one drawQuadSet call.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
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
 * Sparse dust motes for sun weather. They drift upward with a slight sway over
 * floor cells the hero can see.
 */
public class SunDustVisual extends Visual {

	public static final int MAX_MOTES = 120;
	/**
	 * Floats per vertex: position x,y, texture u,v and colour r,g,b,a, in the order addQuad writes
	 * them.
	 */
	private static final int STRIDE = 8;
	/**
	 * Upper bound on quads per frame; a pollen mote uses two quads, so even 120 pollen motes need
	 * only 240.
	 */
	private static final int MAX_QUADS = 480;

	public static class Mote {
		public boolean active = false;
		public float x, y;
		public float vx, vy;
		public float age, life;
		public int type; // 0=single, 1=horizontal dust pair, 2=vertical dust pair, 3=pollen sparkle
		public float maxAlpha;
		public float phase;
		public float swaySpeed;
		public float twinkleSpeed;
	}

	/**
	 * Live motes occupy indices below activeCount; retire() swaps finished ones past that boundary
	 * so the live range stays contiguous.
	 */
	private final Mote[] motes = new Mote[MAX_MOTES];
	private FloatBuffer vertices;
	private int quadCount = 0;

	private float intensity = 0.5f;
	private int activeCount = 0;
	private int targetCount = 0;
	private final WeatherSpawnBudget budget = new WeatherSpawnBudget(40f, 2);
	private float time = 0f;
	private final float[] matrix = new float[16];

	public SunDustVisual() {
		super(0, 0, 0, 0);
		// 480 quads × 4 vertices × 8 floats × 4 bytes = 61,440 bytes of native-order direct memory
		// for the GL upload.
		ByteBuffer vbb = ByteBuffer.allocateDirect(MAX_QUADS * 4 * STRIDE * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();
		for (int i = 0; i < MAX_MOTES; i++) {
			motes[i] = new Mote();
			initMote(motes[i], true);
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
		// The raw val, not the clamped value, feeds the envelope. At intensity 0.5 the base is
		// round(20+50)=70, and at 1.0 it reaches 120, the pool size, before the envelope factor
		// scales it.
		targetCount = Math.round(Math.min(MAX_MOTES, Math.round(20 + intensity * 100)) * WeatherSpawnBudget.envelope(val));
	}

	private void initMote(Mote m, boolean randomAge) {
		Level level = Dungeon.level;
		Camera cam = camera();
		if (level == null || cam == null) return;

		int mapW = level.width();
		float margin = 20f;
		float minX = cam.scroll.x - margin;
		float maxX = cam.scroll.x + cam.width + margin;
		float minY = cam.scroll.y - margin;
		float maxY = cam.scroll.y + cam.height + margin;

		// Place the mote on a floor cell the hero can see.
		boolean positioned = false;
		int targetCell = SunbeamVisual.findVisibleFloorCell(level, cam);
		if (targetCell >= 0) {
			int tx = targetCell % mapW;
			int ty = targetCell / mapW;
			m.x = tx * DungeonTilemap.SIZE + Random.Float(1, 15);
			m.y = ty * DungeonTilemap.SIZE + Random.Float(1, 15);
			positioned = true;
		}
		// An unplaced mote is flagged inactive so that update() retires or retries it on the next
		// frame.
		if (!positioned) { m.active = false; return; }

		m.vx = Random.Float(-1.2f, 1.2f);
		// Negative vy moves the mote up the screen; speeds are pixels per second because update()
		// scales them by elapsed.
		m.vy = Random.Float(-3.2f, -0.8f);
		m.life = Random.Float(4f, 8.5f);
		m.age = randomAge ? Random.Float(0, m.life) : 0f;
		m.type = Random.Int(4);
		// The intensity factor runs from 0.655 at intensity 0.1 to 1.15 at 1.0, so peak alpha
		// spans roughly 0.23 to 0.75.
		m.maxAlpha = Random.Float(0.35f, 0.65f) * (0.6f + intensity * 0.55f);
		m.phase = Random.Float(0, 6.28f);
		m.swaySpeed = Random.Float(1.2f, 2.4f);
		m.twinkleSpeed = Random.Float(2.5f, 5.0f);
		m.active = true;
	}

	private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
		// Quads past MAX_QUADS are silently dropped; colours are first multiplied by the Visual's
		// rm, gm, bm and am tints.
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
		// Never shrinks the pool below targetCount, and the caller respawns in place instead. On
		// success the last live mote moves into slot i, so the caller must revisit i.
		if (activeCount <= targetCount) return false;
		int last = --activeCount;
		Mote tmp = motes[i];
		motes[i] = motes[last];
		motes[last] = tmp;
		return true;
	}

	public boolean isDrained() {
		// Retirement stops at targetCount, so this can become true only while targetCount is 0.
		return activeCount <= 0;
	}

	@Override
	public void update() {
		super.update();
		float elapsed = Game.elapsed;
		// A paused or zero-length frame neither ages, moves nor spawns motes.
		if (elapsed <= 0) return;
		time += elapsed;

		Level level = Dungeon.level;
		Camera cam = camera();
		if (level == null || cam == null) return;
		int mapW = level.width();
		float margin = 30f;
		float minX = cam.scroll.x - margin;
		float maxX = cam.scroll.x + cam.width + margin;
		float minY = cam.scroll.y - margin;
		float maxY = cam.scroll.y + cam.height + margin;

		// Each spawned mote takes the first free slot, at activeCount.
		int spawn = budget.take(elapsed, activeCount, targetCount);
		for (int k = 0; k < spawn; k++) {
			initMote(motes[activeCount], false);
			activeCount++;
		}

		for (int i = 0; i < activeCount; i++) {
			Mote m = motes[i];
			if (!m.active) {
				if (retire(i)) {
					i--;
				} else {
					initMote(m, false);
				}
				continue;
			}

			m.age += elapsed;
			int tx = (int)(m.x / DungeonTilemap.SIZE), ty = (int)(m.y / DungeonTilemap.SIZE), cell = ty * mapW + tx;
			// Re-check each update that the mote is still over a hero-visible walkable cell.
			boolean inGround = tx >= 1 && ty >= 1 && tx < mapW - 1 && ty < level.height() - 1
				&& cell >= 0 && cell < level.length()
				&& level.heroFOV[cell]
				&& FogCloudVisual.isMistWalkable(level, cell);

			// The 30-pixel camera margin lets motes live slightly off screen before they are
			// recycled.
			if (m.age >= m.life || m.x < minX || m.x > maxX || m.y < minY || m.y > maxY || !inGround) {
				if (retire(i)) {
					i--;
				} else {
					initMote(m, false);
				}
				continue;
			}

			// Sway adds up to ±1.5 px/s to the horizontal drift, and each mote's own phase and
			// swaySpeed keep the motes out of step.
			float sway = (float)Math.sin(m.phase + time * m.swaySpeed) * 1.5f;
			m.x += (m.vx + sway) * elapsed;
			m.y += m.vy * elapsed;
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

		// clear() rewinds the buffer so this frame's quads overwrite the last frame's; position(0)
		// below rewinds it again for the upload.
		vertices.clear();
		quadCount = 0;
		// Warm dust colour.
		float r = 1f, g = 0.92f, b = 0.62f;

		for (int i = 0; i < activeCount; i++) {
			Mote m = motes[i];
			if (!m.active) continue;
			float progress = m.age / m.life;
			// Fades in and out over the life: 0 at birth and at death, 1 at half life, so a mote
			// at progress 0.25 gets about 0.71.
			float lifeAlpha = (float)Math.sin(progress * Math.PI);
			if (lifeAlpha <= 0.01f) continue;
			// Twinkle oscillates alpha between 78% and 100%.
			float twinkle = 0.78f + 0.22f * (float)Math.sin(m.phase + time * m.twinkleSpeed);
			float a = m.maxAlpha * lifeAlpha * twinkle;
			if (a <= 0.01f) continue;

			int px = (int)m.x, py = (int)m.y;
			int tx = px / DungeonTilemap.SIZE, ty = py / DungeonTilemap.SIZE, cell = ty * mapW + tx;
			// Motes over unseen or undiscovered cells or the border ring are skipped for this
			// frame only; update() decides when they retire.
			if (tx < 1 || ty < 1 || tx >= mapW - 1 || ty >= level.height() - 1
				|| cell < 0 || cell >= level.length() || !level.heroFOV[cell] || !level.discoverable[cell]) {
				continue;
			}

			if (m.type == 0) {
				addQuad(px, py, 1, 1, r, g, b, a);
			} else if (m.type == 1) {
				addQuad(px, py, 2, 1, r, g, b, a);
			} else if (m.type == 2) {
				addQuad(px, py, 1, 2, r, g, b, a);
			} else {
				// Pollen sparkle: a softer 2x2 quad with a brighter one-pixel core.
				addQuad(px, py, 2, 2, r, g, b, a * 0.70f);
				addQuad(px, py, 1, 1, 1f, 0.98f, 0.85f, a);
			}
		}

		if (quadCount > 0) {
			vertices.position(0);
			script.drawQuadSet(vertices, quadCount);
		}

		// Restores normal blending so that later visuals are not drawn in light mode.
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
