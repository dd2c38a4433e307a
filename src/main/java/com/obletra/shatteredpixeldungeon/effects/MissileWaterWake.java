/*
 * Draws short-lived wakes where missiles cross water. addWake fills a fixed pool of wake nodes,
 * update ages them and moves their spray drops, and draw rebuilds a buffer of one-pixel quads each
 * frame and submits it through SnowScript. The colours come from an average of the level's water
 * texture, which syncWaterPalette recomputes only when that texture object changes. While
 * WeatherManager reports frozen water, addWake refuses new wakes and update deactivates every
 * node. destroy releases the vertex buffer.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.GameMath;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Lightweight water wake drawn as single-pixel quads, tinted from the level's water texture.
 */
public class MissileWaterWake extends Visual {

	/**
	 * Size of the node pool; when every node is active, a new wake overwrites the slot at nextIdx.
	 */
	private static final int MAX_WAKES = 140;
	/**
	 * Floats per vertex: x, y, u, v, r, g, b, a.
	 */
	private static final int STRIDE = 8;
	/**
	 * Quad budget of 28 per wake. One wake emits at most 20 quads (six crest pixels, two trough
	 * pixels, ten ring points and two drops), so 140 wakes need at most 2800 of these 3920.
	 */
	private static final int MAX_QUADS = MAX_WAKES * 28;

	/**
	 * Pool entry that is reused in place; age and life are in seconds, and the drop fields hold up
	 * to two spray droplets, with dropCount saying how many are live.
	 */
	private static class WakeNode {
		boolean active;
		float x;
		float y;
		float dirX;
		float dirY;
		float normX;
		float normY;
		float age;
		float life;
		boolean hasRing;
		int dropCount;
		float drop1X;
		float drop1Y;
		float drop1Vx;
		float drop1Vy;
		float drop1Life;
		float drop2X;
		float drop2Y;
		float drop2Vx;
		float drop2Vy;
		float drop2Life;
	}

	private final WakeNode[] nodes = new WakeNode[MAX_WAKES];
	/**
	 * Slot where the next search for a free node starts; it is set to the slot after the most
	 * recently spawned node.
	 */
	private int nextIdx = 0;

	private FloatBuffer vertices;
	private int quadCount = 0;
	private final float[] matrix = new float[16];
	/**
	 * Water texture key that the crest, ring and trough colours were last derived from; it is
	 * compared by identity.
	 */
	private Object cachedWaterTex = null;
	/**
	 * Crest, ring and trough colours start at these bluish defaults and are replaced once a level
	 * water texture can be sampled.
	 */
	private float crestR = 0.84f;
	private float crestG = 0.94f;
	private float crestB = 0.96f;
	private float ringR = 0.62f;
	private float ringG = 0.8f;
	private float ringB = 0.86f;
	private float troughR = 0.12f;
	private float troughG = 0.24f;
	private float troughB = 0.22f;

	public MissileWaterWake() {
		super(0, 0, 0, 0);
		// Four vertices per quad, eight floats per vertex and four bytes per float: 3920 quads
		// take 501760 bytes in a native-order direct buffer.
		ByteBuffer vbb = ByteBuffer.allocateDirect(MAX_QUADS * 4 * STRIDE * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();

		for (int i = 0; i < MAX_WAKES; i++) {
			nodes[i] = new WakeNode();
		}
	}

	@Override
	public Camera camera() {
		Camera cam = super.camera();
		// Falls back to the main camera when no camera is inherited.
		return cam != null ? cam : Camera.main;
	}

	@Override
	public boolean isVisible() {
		// Visibility depends only on this object's own flag.
		return visible;
	}

	private void syncWaterPalette() {
		if (Dungeon.level == null) {
			return;
		}
		Object waterTex = Dungeon.level.waterTex();
		if (waterTex == null || waterTex == cachedWaterTex) {
			return;
		}

		SmartTexture tx = TextureCache.get(waterTex);
		if (tx == null || tx.bitmap == null) {
			return;
		}

		Pixmap pm = tx.bitmap;
		int w = pm.getWidth();
		int h = pm.getHeight();
		// Samples roughly a 16 by 16 grid: a 64-pixel-wide texture is read every 4 pixels, while
		// one narrower than 16 pixels is read at every pixel.
		int stepX = Math.max(1, w / 16);
		int stepY = Math.max(1, h / 16);

		double sumR = 0;
		double sumG = 0;
		double sumB = 0;
		int count = 0;

		for (int y = 0; y < h; y += stepY) {
			for (int x = 0; x < w; x += stepX) {
				int col = pm.getPixel(x, y);
				// Pixel values are unpacked as RGBA with red in the top byte; alpha is ignored.
				int r = (col >>> 24) & 0xFF;
				int g = (col >>> 16) & 0xFF;
				int b = (col >>> 8) & 0xFF;
				sumR += r / 255d;
				sumG += g / 255d;
				sumB += b / 255d;
				count++;
			}
		}

		if (count <= 0) {
			return;
		}

		float wr = (float) (sumR / count);
		float wg = (float) (sumG / count);
		float wb = (float) (sumB / count);

		// Strongly red averages count as lava. For an average of 0.6, 0.2, 0.1 all three tests
		// pass (0.6 > 0.44, 0.6 > 0.25, 0.6 > 0.35), so the warm palette is used and crestR
		// becomes 0.88.
		boolean lavaLike = (wr > wg * 2.2f && wr > wb * 2.5f && wr > 0.35f);
		if (lavaLike) {
			crestR = GameMath.gate(0f, 0.7f + wr * 0.3f, 1f);
			crestG = GameMath.gate(0f, 0.56f + wg * 0.3f, 1f);
			crestB = GameMath.gate(0f, 0.18f + wb * 0.3f, 1f);
			ringR = GameMath.gate(0f, 0.38f + wr * 0.6f, 1f);
			ringG = GameMath.gate(0f, 0.24f + wg * 0.6f, 1f);
			ringB = GameMath.gate(0f, 0.06f + wb * 0.6f, 1f);
		} else {
			// Averages lie in 0..1, so these water colours stay in range without clamping; crest
			// peaks at 0.97 per channel and ring at 0.98.
			crestR = 0.72f + wr * 0.25f;
			crestG = 0.74f + wg * 0.25f;
			crestB = 0.75f + wb * 0.25f;
			ringR = 0.44f + wr * 0.48f;
			ringG = 0.48f + wg * 0.48f;
			ringB = 0.50f + wb * 0.48f;
		}

		// The trough is a darkened copy of the water average, drawn just behind the leading crest
		// pixel.
		troughR = wr * 0.58f;
		troughG = wg * 0.58f;
		troughB = wb * 0.58f;
		// The texture is cached only after a successful sample, so a missing bitmap is retried on
		// the next draw.
		cachedWaterTex = waterTex;
	}

	public void addWake(float x, float y, float dirX, float dirY, boolean hasRing, boolean spawnDrops) {
		if (WeatherManager.isWaterFrozen()) {
			return;
		}

		// Searches circularly from nextIdx for a free node, so slots are handed out round-robin.
		for (int attempt = 0; attempt < MAX_WAKES; attempt++) {
			int idx = (nextIdx + attempt) % MAX_WAKES;
			WakeNode node = nodes[idx];
			if (!node.active) {
				spawnIntoNode(node, idx, x, y, dirX, dirY, hasRing, spawnDrops);
				return;
			}
		}

		// When all nodes are busy, the slot at nextIdx is overwritten; it is the one after the
		// last spawned node.
		WakeNode oldest = nodes[nextIdx];
		spawnIntoNode(oldest, nextIdx, x, y, dirX, dirY, hasRing, spawnDrops);
	}

	private void spawnIntoNode(WakeNode node,
							   int idx,
							   float x,
							   float y,
							   float dirX,
							   float dirY,
							   boolean hasRing,
							   boolean spawnDrops) {
		nextIdx = (idx + 1) % MAX_WAKES;

		// Normalises the direction; a near-zero vector falls back to +x so the wake still has an
		// orientation.
		float len = (float) Math.hypot(dirX, dirY);
		if (len < 0.0001f) {
			dirX = 1f;
			dirY = 0f;
		} else {
			dirX /= len;
			dirY /= len;
		}

		node.active = true;
		node.x = x;
		node.y = y;
		node.dirX = dirX;
		node.dirY = dirY;
		// The normal is the direction turned a quarter turn; it offsets the wake wings and the
		// drops sideways.
		node.normX = -dirY;
		node.normY = dirX;
		node.age = 0f;
		node.life = Random.Float(0.36f, 0.46f);
		node.hasRing = hasRing;
		node.dropCount = 0;

		if (spawnDrops) {
			// Two drops 45 percent of the time, otherwise one; the first goes to a random side and
			// the second mirrors it.
			node.dropCount = (Random.Float() < 0.45f) ? 2 : 1;
			float side = (Random.Int(2) == 0) ? 1f : -1f;
			float spd1 = Random.Float(11f, 20f);

			node.drop1X = x + node.normX * side * 1.2f;
			node.drop1Y = y + node.normY * side * 1.2f;
			// Drop velocity mixes a sideways part (0.85) and a backward part (0.45), scaled by
			// speed, plus an extra 6 to 12 toward -y. update then adds 58 per second to the y
			// velocity, so the drop arcs back.
			node.drop1Vx = (node.normX * side * 0.85f - dirX * 0.45f) * spd1;
			node.drop1Vy = (node.normY * side * 0.85f - dirY * 0.45f) * spd1 - Random.Float(6f, 12f);
			// Drop lives (about 0.15 to 0.24 s) are shorter than the wake's 0.36 to 0.46 s, so
			// drops vanish first.
			node.drop1Life = Random.Float(0.16f, 0.24f);

			if (node.dropCount >= 2) {
				float spd2 = Random.Float(10f, 18f);
				node.drop2X = x - node.normX * side * 1.2f;
				node.drop2Y = y - node.normY * side * 1.2f;
				node.drop2Vx = (-node.normX * side * 0.85f - dirX * 0.45f) * spd2;
				node.drop2Vy = (-node.normY * side * 0.85f - dirY * 0.45f) * spd2 - Random.Float(6f, 12f);
				node.drop2Life = Random.Float(0.15f, 0.22f);
			}
		}
	}

	@Override
	public void update() {
		super.update();
		// Frozen water cancels every live wake at once.
		if (WeatherManager.isWaterFrozen()) {
			for (int i = 0; i < MAX_WAKES; i++) {
				nodes[i].active = false;
			}
			return;
		}
		float dt = Game.elapsed;

		for (int i = 0; i < MAX_WAKES; i++) {
			WakeNode node = nodes[i];
			if (!node.active) {
				continue;
			}
			node.age += dt;
			// Deactivating the node here frees its slot for addWake.
			if (node.age >= node.life) {
				node.active = false;
				continue;
			}

			// A drop stops moving once its own life is spent; draw also stops showing it then.
			if (node.dropCount >= 1 && node.age < node.drop1Life) {
				node.drop1X += node.drop1Vx * dt;
				node.drop1Y += node.drop1Vy * dt;
				node.drop1Vy += 58f * dt;
			}
			if (node.dropCount >= 2 && node.age < node.drop2Life) {
				node.drop2X += node.drop2Vx * dt;
				node.drop2Y += node.drop2Vy * dt;
				node.drop2Vy += 58f * dt;
			}
		}
	}

	private void addPixel(float px, float py, float r, float g, float b, float a) {
		// Quads past the budget and nearly transparent pixels (alpha 0.015 or less) are skipped.
		if (quadCount >= MAX_QUADS || a <= 0.015f) {
			return;
		}

		// Snaps to whole pixels so each point covers exactly one 1x1 quad.
		float x0 = Math.round(px);
		float y0 = Math.round(py);
		float x1 = x0 + 1f;
		float y1 = y0 + 1f;

		// Applies this Visual's colour and alpha multipliers.
		r *= rm;
		g *= gm;
		b *= bm;
		a *= am;

		vertices.put(x0).put(y0).put(0f).put(0f).put(r).put(g).put(b).put(a);
		vertices.put(x1).put(y0).put(1f).put(0f).put(r).put(g).put(b).put(a);
		vertices.put(x1).put(y1).put(1f).put(1f).put(r).put(g).put(b).put(a);
		vertices.put(x0).put(y1).put(0f).put(1f).put(r).put(g).put(b).put(a);
		quadCount++;
	}

	/**
	 * Tells whether a world position lies on a non-ice water cell of the current level; an
	 * out-of-bounds position or a missing level counts as not water.
	 */
	private boolean isWaterPixel(float wx, float wy) {
		if (Dungeon.level == null) {
			return false;
		}
		// tiles are 16 world pixels wide
		int tx = (int) Math.floor(wx / DungeonTilemap.SIZE);
		int ty = (int) Math.floor(wy / DungeonTilemap.SIZE);
		if (tx < 0 || tx >= Dungeon.level.width() || ty < 0 || ty >= Dungeon.level.height()) {
			return false;
		}
		int cell = tx + ty * Dungeon.level.width();
		if (Char.isIceCell(cell)) {
			return false;
		}
		return Dungeon.level.water[cell] || Dungeon.level.map[cell] == Terrain.WATER;
	}

	@Override
	public void draw() {
		if (!visible || Dungeon.level == null) {
			return;
		}

		// Refreshes the colours before building quads; this is cheap when the water texture is
		// unchanged.
		syncWaterPalette();
		Camera cam = camera();
		SnowScript script = SnowScript.get();
		script.camera(cam);
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		script.lighting(
				1f, 1f, 1f, 1f,
				0f, 0f, 0f, 0f
		);

		Blending.enable();
		Blending.setNormalMode();
		// The buffer is rebuilt from scratch every frame.
		vertices.clear();
		quadCount = 0;

		for (int i = 0; i < MAX_WAKES; i++) {
			WakeNode node = nodes[i];
			if (!node.active) {
				continue;
			}

			// p runs from 0 to just under 1; at p 0.5 the fade is 0.5 and wakeAlpha is 0.18.
			float p = node.age / node.life;
			float fade = 1f - p;
			float wakeAlpha = fade * fade * 0.72f;

			// Wings widen and trail further back with age. At p 0 the spread is 1.0, so only k 0
			// passes the 0.2 lateral cutoff; at p 0.5 it is 3.2, and all three pixels (lateral
			// 3.2, 2.1 and 1.0) are drawn.
			float spread = 1.0f + p * 4.4f;
			float back = 0.5f + p * 1.8f;

			for (int wing = -1; wing <= 1; wing += 2) {
				for (int k = 0; k < 3; k++) {
					float lat = spread - k * 1.1f;
					if (lat < 0.2f) {
						continue;
					}
					float lag = back + k * 1.05f;
					float px = node.x - node.dirX * lag + node.normX * (wing * lat);
					float py = node.y - node.dirY * lag + node.normY * (wing * lat);
					float segFade = (k == 0) ? 1f : (k == 1 ? 0.78f : 0.48f);
					addPixel(px, py, crestR, crestG, crestB, wakeAlpha * segFade);

					// Dark trough pixel one step behind the leading crest pixel, drawn only for
					// the first 65 percent of the wake's life.
					if (k == 0 && p < 0.65f) {
						addPixel(px - node.dirX, py - node.dirY,
								troughR, troughG, troughB, wakeAlpha * 0.42f);
					}
				}
			}

			if (node.hasRing) {
				// The ring grows from 1.4 to 5.2 pixels in radius and is flattened to 0.62 of that
				// in height. It uses 8 points until p passes about 0.32 (rx 2.6), then 10.
				float rx = 1.4f + p * 3.8f;
				float ry = rx * 0.62f;
				float ringAlpha = fade * 0.52f;

				int steps = (rx < 2.6f) ? 8 : 10;
				for (int s = 0; s < steps; s++) {
					double ang = 2.0 * Math.PI * s / steps;
					float ex = node.x + (float) Math.cos(ang) * rx;
					float ey = node.y + (float) Math.sin(ang) * ry;
					addPixel(ex, ey, ringR, ringG, ringB, ringAlpha);
				}
			}

			// Drops are shown only while over water, so spray that lands on floor disappears.
			if (node.dropCount >= 1 && node.age < node.drop1Life && isWaterPixel(node.drop1X, node.drop1Y)) {
				float da = (1f - node.age / node.drop1Life) * 0.85f;
				addPixel(node.drop1X, node.drop1Y, crestR, crestG, crestB, da);
			}
			if (node.dropCount >= 2 && node.age < node.drop2Life && isWaterPixel(node.drop2X, node.drop2Y)) {
				float da = (1f - node.age / node.drop2Life) * 0.8f;
				addPixel(node.drop2X, node.drop2Y, crestR, crestG, crestB, da);
			}
		}

		// Nothing is submitted when no quad was added.
		if (quadCount > 0) {
			vertices.position(0);
			script.drawQuadSet(vertices, quadCount);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		vertices = null;
		quadCount = 0;
	}
}
