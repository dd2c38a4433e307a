/*
 * Draws drifting horizontal mist bands over the floor cells around the camera, built from a fixed
 * pool of MistStream objects. The slots [0, activeCount) are live; update advances them, spawns
 * new ones through a WeatherSpawnBudget toward the targetCount that setIntensity derives, and
 * retires or respawns expired ones by swapping slots. draw turns each visible live stream into a
 * 6-by-2 grid of gradient quads in quadData, using vx/vy/va as per-stream scratch, and sends the
 * whole frame to SnowScript in one call.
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
 * Ground-level mist that travels horizontally across the dungeon floor.
 */
public class FogCloudVisual extends Visual {

	/**
	 * Caps both the pool size and the targetCount computed in setIntensity.
	 */
	public static final int MAX_STREAMS = 50;

	/**
	 * Floats per vertex, in the order addGradQuad writes them: x, y, u, v, r, g, b, a. Each quad
	 * has four vertices.
	 */
	private static final int STRIDE = 8;
	private static final int NUM_COLS = 6;
	private static final int NUM_ROWS = 2;

	// Max quads we can draw this frame (safety cap)
	// 6 cols * 2 rows * 50 active streams = 600 quads theoretical max.
	private static final int MAX_QUADS = 600;

	/**
	 * Scratch vertex grid of 7 columns by 3 rows, refilled for each stream in draw: row 0 is the
	 * top edge, row 1 the centre line and row 2 the bottom edge.
	 */
	private final float[][] vx = new float[NUM_COLS+1][NUM_ROWS+1];
	private final float[][] vy = new float[NUM_COLS+1][NUM_ROWS+1];
	private final float[][] va = new float[NUM_COLS+1][NUM_ROWS+1];

	public static class MistStream {
		public boolean active = false;
		public float x;      // center x
		public float y;      // base y
		public float vx;     // horizontal velocity
		public float vy;     // slight y drift
		public float width;  // body width
		public int height;  // body height
		public float age;
		public float life;
		public float baseAlpha;
		public float phase;
		public float waveSpeed;
		public float waveAmp;
		public float waveFreq;
	}

	/**
	 * Slot order changes as retire swaps objects, so a slot index does not identify a stream over
	 * time.
	 */
	private final MistStream[] streams = new MistStream[MAX_STREAMS];

	private FloatBuffer vertices;
	/**
	 * 600 quads * 8 floats * 4 vertices = 19200 floats, rewritten from index 0 every frame.
	 */
	private final float[] quadData = new float[MAX_QUADS * STRIDE * 4];
	private int quadCount = 0;

	private float intensity = 0.5f;
	private int activeCount = 0;
	private int targetCount = 0;
	private final WeatherSpawnBudget budget = new WeatherSpawnBudget( 30f, 2 );

	private float time = 0f;
	private final float[] matrix = new float[16];

	public FogCloudVisual() {
		super(0, 0, 0, 0);

		// 4 bytes per float gives 76800 bytes, in native byte order for the GL draw.
		ByteBuffer vbb = ByteBuffer.allocateDirect( MAX_QUADS * STRIDE * 4 * 4 );
		vbb.order( ByteOrder.nativeOrder() );
		vertices = vbb.asFloatBuffer();

		// activeCount is still 0, so these streams sit outside the live range until update spawns
		// them, and a spawn reinitialises the slot with age 0.
		for (int i = 0; i < MAX_STREAMS; i++) {
			streams[i] = new MistStream();
			initStream(streams[i], true);
		}

		setIntensity( intensity );
	}

	@Override
	public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setIntensity( float val ) {
		// Clamped to 0.1..1. At 0.5, baseTarget = round(14 + 17) = 31; at 1 it is 48, so the
		// MAX_STREAMS cap of 50 is never reached. The envelope factor is taken from the unclamped
		// val.
		this.intensity = Math.max( 0.1f, Math.min( 1f, val ) );
		int baseTarget = Math.round( Math.min(MAX_STREAMS,
				14 + this.intensity * 34 ) );
		targetCount = Math.round( baseTarget * WeatherSpawnBudget.envelope( val ) );
	}
	/**
	 * Checks run in order, so a chasm is rejected first, and traps, water and doors are accepted
	 * even when their terrain flags mark them solid. An out-of-range cell or an unknown terrain id
	 * gives false.
	 */
	public static boolean isMistWalkable(Level level, int c) {
		if (level == null || c < 0 || c >= level.length()) return false;
		int t = level.map[c];

		// Never a valid mist spawn
		if (t == Terrain.CHASM) return false;

		// Guard against unknown terrain ids / flag bounds
		if (t >= Terrain.flags.length) return false;

		// Always allow these special tiles and trap cells as mist spawn
		if (t == Terrain.TRAP
			|| t == Terrain.SECRET_TRAP
			|| t == Terrain.INACTIVE_TRAP
			|| (level.traps != null && level.traps.get(c) != null)) {
			return true;
		}

		if (t == Terrain.WATER
			|| t == Terrain.DOOR
			|| t == Terrain.OPEN_DOOR
			|| (level.water != null && level.water[c])) {
			return true;
		}

		// Otherwise any tile that is not solid
		int flags = Terrain.flags[t];
		boolean solid         = (flags & Terrain.SOLID) != 0;


		return !solid;
	}
	private boolean isActionableArea(Level level, int c) {
		if (level == null || c < 0 || c >= level.length()) return false;

		// 1. Direct hit: is the center of the mist on a mist-walkable cell?
		if (isMistWalkable(level, c)) return true;

		// The x and y bounds checks keep the left and right neighbour tests from wrapping onto an
		// adjacent row.
		int w = level.width();
		int x = c % w;
		int y = c / w;

		// 2. Proximity check: is an adjacent cell mist-walkable?
		if (x > 0          && isMistWalkable(level, c - 1)) return true;
		if (x < w - 1      && isMistWalkable(level, c + 1)) return true;
		if (y > 0          && isMistWalkable(level, c - w)) return true;
		if (y < level.height() - 1 && isMistWalkable(level, c + w)) return true;

		return false;
	}

	private void initStream(MistStream s, boolean randomAge) {
		Level level = Dungeon.level;
		Camera cam = camera();
		// When there is no level or camera, the stream is left unchanged, including its active
		// flag.
		if (level == null || cam == null) return;

		int mapW = level.width();
		int size = level.length();

		float left = cam.scroll.x - 24;
		float right = cam.scroll.x + cam.width + 24;
		float top = cam.scroll.y - 24;
		float bottom = cam.scroll.y + cam.height + 24;

		float spawnX = 0;
		float spawnY = 0;
		boolean foundCell = false;

		// 1. Try to find a mist-walkable cell whose spawn point lies within the camera area
		for (int trial = 0; trial < 16; trial++) {
			int c = Random.Int(size);
			if (isMistWalkable(level, c)) {
				float px = (c % mapW) * DungeonTilemap.SIZE + Random.Float(-6, 14);
				float py = (c / mapW) * DungeonTilemap.SIZE + Random.Float(2, 14);
				// Only accept the point if it is currently near the camera view
				if (px >= left && px <= right && py >= top && py <= bottom) {
					spawnX = px;
					spawnY = py;
					foundCell = true;
					break;
				}
			}
		}

		// The fallback point lies within 36 pixels of the hero cell's top-left corner and is not
		// checked for walkability.
		if (!foundCell) {
			// 2. Fallback: spawn around the hero, or at the camera center
			if (Dungeon.hero != null) {
				int hc = Dungeon.hero.pos;
				float px = (hc % mapW) * DungeonTilemap.SIZE;
				float py = (hc / mapW) * DungeonTilemap.SIZE;
				spawnX = px + Random.Float(-36, 36);
				spawnY = py + Random.Float(-36, 36);
			} else {
				spawnX = cam.scroll.x + cam.width * 0.5f;
				spawnY = cam.scroll.y + cam.height * 0.5f;
			}
		}

		s.x = spawnX;
		s.y = spawnY;

		// Pure horizontal movement
		float dir = Random.Float() < 0.5f ? -1 : 1;
		float speed = Random.Float(2.5f, 6.5f);
		s.vx = dir * speed;
		s.vy = Random.Float(-0.5f, 0.5f); // barely perceptible vertical drift

		s.width = Random.Float(55, 110);
		s.height = Random.Int(8, 16);
		s.life = Random.Float(6.0f, 11.0f);
		s.age = randomAge ? Random.Float(0f, s.life) : 0f;
		// At intensity 0.5 the factor is 0.85, so baseAlpha falls in 0.204..0.34.
		s.baseAlpha = Random.Float(0.24f, 0.40f) * (0.6f + intensity * 0.5f);
		s.phase = Random.Float(0f, 6.28f);
		s.waveSpeed = Random.Float(1.0f, 2.2f);
		s.waveAmp = Random.Float(1.8f, 3.8f);
		s.waveFreq = Random.Float(0.35f, 0.65f);
		s.active = true;
	}

	private void addGradQuad(float ax, float ay, float aa,
							   float bx, float by, float ba,
							   float cx, float cy, float ca,
							   float dx, float dy, float da,
							   float r, float g, float b) {
		// Quads past MAX_QUADS are silently dropped for the rest of the frame.
		if (quadCount >= MAX_QUADS) return;

		// Applies this Visual's colour and alpha multipliers, so tinting or fading the Visual
		// affects the mist.
		r *= rm; g *= gm; b *= bm;
		aa *= am; ba *= am; ca *= am; da *= am;

		int o = quadCount * STRIDE * 4;

		// Corners a, b, c and d get UV (0,0), (1,0), (1,1) and (0,1).
		quadData[o++] = ax;  quadData[o++] = ay;  quadData[o++] = 0f; quadData[o++] = 0f;
		quadData[o++] = r;   quadData[o++] = g;   quadData[o++] = b;   quadData[o++] = aa;

		quadData[o++] = bx;  quadData[o++] = by;  quadData[o++] = 1f; quadData[o++] = 0f;
		quadData[o++] = r;   quadData[o++] = g;   quadData[o++] = b;   quadData[o++] = ba;

		quadData[o++] = cx;  quadData[o++] = cy;  quadData[o++] = 1f; quadData[o++] = 1f;
		quadData[o++] = r;   quadData[o++] = g;   quadData[o++] = b;   quadData[o++] = ca;

		quadData[o++] = dx;  quadData[o++] = dy;  quadData[o++] = 0f; quadData[o++] = 1f;
		quadData[o++] = r;   quadData[o++] = g;   quadData[o++] = b;   quadData[o  ] = da;

		quadCount++;
	}

	// Drops one stream while more are active than targeted, by swapping it with the
	// last active slot and shrinking the active range. Returns false when nothing was dropped.
	private boolean retire( int i ) {
		if (activeCount <= targetCount) return false;
		int last = --activeCount;
		MistStream tmp = streams[i];
		// The slot that moves into i has not been processed this frame yet, which is why callers
		// decrement i to visit it next.
		streams[i] = streams[last];
		streams[last] = tmp;
		return true;
	}

	// True once no streams remain active.
	public boolean isDrained() {
		return activeCount <= 0;
	}

	@Override
	public void update() {
		super.update();

		float dt = Game.elapsed;
		// A zero or negative step also leaves the wave time unchanged.
		if (dt <= 0) return;

		time += dt;

		Level level = Dungeon.level;
		Camera cam = camera();
		if (level == null || cam == null) return;

		int mapW = level.width();
		// This 45-pixel margin is wider than the 24-pixel margin initStream's cell search uses, so
		// a stream placed by that search does not die at once for being out of view.
		float left = cam.scroll.x - 45;
		float right = cam.scroll.x + cam.width + 45;
		float top = cam.scroll.y - 45;
		float bottom = cam.scroll.y + cam.height + 45;

		// Budgeted re-population; surplus streams are retired as they expire.
		int spawns = budget.take(dt, activeCount, targetCount);
		// New streams take the slots just past the live range and are advanced by the loop below
		// in the same frame.
		for (int spawn = 0; spawn < spawns; spawn++) {
			initStream(streams[activeCount], false);
			activeCount++;
		}
		for( int i = 0; i < activeCount; i++) {
			MistStream s = streams[i];
			// A slot stays inactive when initStream returned early because there was no level or
			// camera.
			if (!s.active) {
				if (retire( i )) i--;
				else initStream( s, false );
				continue;
			}

			s.age += dt;
			s.x += s.vx * dt;
			s.y += s.vy * dt;

			// A position off the map can produce an out-of-range c. isActionableArea returns false
			// for it, so the stream dies.
			int tx = (int)(s.x / DungeonTilemap.SIZE);
			int ty = (int)(s.y / DungeonTilemap.SIZE);
			int c = ty * mapW + tx;

			boolean die =
				s.age >= s.life ||
					s.x < left || s.x > right ||
					s.y < top || s.y > bottom ||
					!isActionableArea( level, c );

			if (die) {
				// Above target the stream is retired; at or below target it is respawned in place,
				// keeping the count steady.
				if (retire( i )) i--;
				else initStream( s, false );
			}
		}
	}

	@Override
	public void draw() {
		if (!visible || activeCount <= 0) return;

		Level level = Dungeon.level;
		Camera cam = camera();
		if (level == null || cam == null) return;

		// Uses an identity model matrix, so the vertex positions are passed straight to the camera
		// transform.
		SnowScript script = SnowScript.get();
		script.camera( cam );

		Matrix.setIdentity( matrix );
		script.uModel.valueM4( matrix );
		script.lighting( 1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f );

		Blending.enable();
		Blending.setNormalMode();

		vertices.clear();
		quadCount = 0;

		int mapW = level.width();
		int mapH = level.height();
		int size = level.length();

		// Centre pixel of the hero's cell. Without a hero, -9999 puts every stream far away, so
		// the distant-density boost applies.
		float hx = Dungeon.hero != null ? (Dungeon.hero.pos % mapW) * DungeonTilemap.SIZE + 8f : -9999f;
		float hy = Dungeon.hero != null ? (Dungeon.hero.pos / mapW) * DungeonTilemap.SIZE + 8f : -9999f;

		float left = cam.scroll.x - 16;
		float right = cam.scroll.x + cam.width + 16;
		float top = cam.scroll.y - 16;
		float bottom = cam.scroll.y + cam.height + 16;

		// Cool mist color (neutral whitish-gray-blue)
		float R = 0.80f, G = 0.88f, B = 0.94f;

		for (int i = 0; i < activeCount; i++) {
			MistStream s = streams[i];
			if (!s.active) continue;

			float halfW = s.width * 0.5f;
			float halfH = s.height * 0.5f;

			// The vertical bounds include waveAmp, because the wave can move the band up or down
			// by that much.
			if (s.x + halfW < left || s.x - halfW > right || s.y + halfH + s.waveAmp < top || s.y - halfH - s.waveAmp > bottom) {
				continue;
			}

			int tx = (int)(s.x / DungeonTilemap.SIZE);
			int ty = (int)(s.y / DungeonTilemap.SIZE);
			// The visibility test runs only when the centre lies on the map; a centre off the map
			// skips it and is still drawn.
			if (tx >= 0 && tx < mapW && ty >= 0 && ty < mapH) {
				int c = ty * mapW + tx;
				if (c >= 0 && c < size) {
					// Only draw over cells the hero currently sees, has visited or has mapped.
					if (!level.heroFOV[c] && !level.visited[c] && !level.mapped[c]) {
						continue;
					}
				}
			}

			float t = s.age / s.life;
			// Rises from 0 at birth to 1 at mid-life and back to 0 at death; for example, t = 0.25
			// gives about 0.707.
			float lifeAlpha = (float)Math.sin(t * Math.PI);
			if (lifeAlpha <= 0.01f) continue;

			// Varies between 0.76 and 1.0.
			float breathe = 0.88f + 0.12f * (float)Math.sin(s.phase + time * s.waveSpeed);
			float localAlpha = s.baseAlpha * lifeAlpha * breathe;

			float distToHero = (float)Math.hypot(s.x - hx, s.y - hy);
			if (distToHero < 48f) {
				// Fades the mist near the hero: at 24 pixels it is halved, and within about 8.6
				// pixels it stays at the 0.18 floor.
				float boost = Math.max(0.18f, distToHero / 48f);
				localAlpha *= boost;
			} else if (distToHero > 72f) {
				// Distant mist gets slightly denser, scaled by intensity and capped.
				float farness = Math.min(1f, (distToHero - 72f) / 48f);
				float boost = 1.00f + 0.30f * farness * intensity;
				localAlpha = Math.min(0.65f, localAlpha * boost);
			}

			if (localAlpha <= 0.01f) continue;

			// Pure horizontal body: vertical width is a constant ellipse-ish taper.
			for (int c = 0; c <= NUM_COLS; c++) {
				// Runs from -1 to 1 in steps of 1/3 across the 7 columns.
				float shape = -1f + 2f * (c / (float)NUM_COLS);
				// constant over x, ellipse taper in y
				float taperY = (float)Math.sqrt(Math.max(0.10f, 1f - 0.88f * shape * shape));
				float localHalf = halfH * taperY;

				float waveOffset = s.waveAmp * (float)Math.sin( s.phase + shape * 2.2f + time * s.waveSpeed );
				// Small internal horizontal wobble
				float turbWobble = s.waveAmp * 0.45f * (float)Math.cos( s.phase + shape * 1.6f + time * s.waveSpeed );

				float x = s.x + shape * halfW + turbWobble;
				float y = s.y + waveOffset;

				// Density fades out towards both ends of the body
				float densityShape = (float)Math.cos(shape * Math.PI * 0.5);
				float densityMultiplier = densityShape * densityShape;
				float alphaColAtRow = localAlpha * densityMultiplier;

				// The top and bottom rows have alpha 0 and the centre row full alpha, so each
				// column fades toward both edges.
				vx[c][0] = x; vy[c][0] = y - localHalf; va[c][0] = 0.0f;
				vx[c][1] = x; vy[c][1] = y; va[c][1] = alphaColAtRow;
				vx[c][2] = x; vy[c][2] = y + localHalf; va[c][2] = 0.0f;
			}

			// Gives 12 quads per stream; 50 streams make exactly MAX_QUADS.
			for (int c = 0; c < NUM_COLS; c++) {
				for (int r = 0; r < NUM_ROWS; r++) {
					float a = va[c][r];
					float b = va[c+1][r];
					float ce = va[c+1][r+1];
					float d = va[c][r+1];

					// Ignore quads that are almost transparent
					if (a <= 0.002f && b <= 0.002f && ce <= 0.002f && d <= 0.002f) continue;

					addGradQuad(
						vx[c][r],     vy[c][r],     a,
						vx[c+1][r],   vy[c+1][r],   b,
						vx[c+1][r+1], vy[c+1][r+1], ce,
						vx[c][r+1],   vy[c][r+1],   d,
						R, G, B
					);
				}
			}
		}

		if (quadCount > 0) {
			// Every quad built this frame goes out in one call.
			script.drawQuadSet( quadData, vertices, quadCount );
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// Drops the direct buffer reference and the pending quad count.
		vertices = null;
		quadCount = 0;
	}
}
