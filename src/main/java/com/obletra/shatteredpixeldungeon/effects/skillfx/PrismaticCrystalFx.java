/*
 * Draws a crystal-formation skill effect onto layered canvases (back, backGlow, front, frontGlow).
 * build sizes a world box around the hero cell and every formation cell. The constructor turns
 * each formation into baked ground-bed tiles, depth-sorted spires, eruption debris and pre-seeded
 * shatter particles. update drives a phase machine: ERUPTION advances time until 0.62s and then
 * moves to STILL_LIFE, which redraws only on demand or every 0.10s, and triggerShatter starts a
 * separate shatter clock that ends the effect at 0.88s. Every random value comes from
 * SmoothCanvas.hash seeded by formation id and index, so the same formations always produce the
 * same picture, and all polygon helpers share the qx/qy scratch buffers.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.blobs.PrismaticCrystalBlob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.Game;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Skill VFX for a prismatic crystal formation.
 *
 * PHASES:
 *  - ERUPTION: timed growth burst, then STILL_LIFE.
 *  - STILL_LIFE: idle shimmer, redrawn periodically.
 *  - SHATTER: per-formation detonation that ends the effect.
 * Headless instances skip screen shake and are rendered externally.
 *
 * Each formation gets a feathered ground bed per cell (so adjacent cells read as
 * one body) plus a cluster of spires (one main spire and satellites).
 */
public class PrismaticCrystalFx extends SmoothSkillFx {

	/**
	 * The shown code moves only from ERUPTION to STILL_LIFE (in update) and from any phase to
	 * SHATTER (triggerShatter, renderShatterHeadlessAt); nothing leaves SHATTER, because finishing
	 * it calls end.
	 */
	public enum Phase {
		ERUPTION,     // timed growth burst
		STILL_LIFE,   // indefinite idle shimmer
		SHATTER       // ~0.88s outer detonation
	}

	/* ── palette ────────────────────────────────────────────────── */
	private static final float TILE = 16f;

	private static final int C_INK     = 0x080A12;
	private static final int C_STONE_D = 0x382E36;  // dark stone

	private static final int C_STONE_L = 0x6C5C66;  // light stone
	private static final int C_WHT     = 0xFFFFFF;
	private static final int C_ICE     = 0xCEFCFF;

	/**
	 * Each ramp: {deepBody, midFill, softRim, vein, brightFacet, sparkle}
	 * Six spectral bands: indigo / amethyst / rose / mint / gold / sky.
	 */
	private static final int[][] GEM_RAMPS = {
		{ 0x123094, 0x2080FF, 0x1CE0FC, 0x60FFF0, 0xC0F4FF, 0xB098FF },  // indigo-aqua
		{ 0x4A1294, 0x9434FF, 0xE048EE, 0xFF76D6, 0xFFC6F4, 0xFFDA94 },  // violet-magenta
		{ 0x88104C, 0xF22E84, 0xFF609A, 0xFFA26C, 0xFFE4AC, 0xFF8AE2 },  // rose-amber
		{ 0x0C5C56, 0x14C492, 0x30F4C0, 0x76FFE4, 0xD0FFEC, 0xFFEA84 },  // mint-teal
		{ 0x7E380A, 0xF69A18, 0xFFCE3A, 0xFFA88E, 0xFFF2B0, 0x76F6FF },  // gold-cyan
		{ 0x1C229A, 0x5E4EFF, 0x4AB2FF, 0xEE76FF, 0xC4ECFF, 0x6CFCFF },  // sky cycle
	};

	/* ── timing ─────────────────────────────────────────────────── */
	// Fast burst moments (bright spike / first debris / first shake) happen ~0.04–0.3s.
	private static final float ERUPT_TOTAL = 0.62f;
	/**
	 * Shatter-clock time at which a formation with offset 0 bursts: its spires vanish, its beds
	 * begin fading, and its chunks and needles launch. A formation's shatterOffset is added on
	 * top, e.g. 0.18 + 0.09 = 0.27 for offset groups.
	 */
	private static final float SHATTER_PRE_CRACK = 0.18f;
	/**
	 * Length of the shatter clock; once shatterClock reaches it, update calls end and finished
	 * reports true.
	 */
	private static final float SHATTER_TOTAL = 0.88f;

	/* ── geometry ───────────────────────────────────────────────── */

	private static class Spire {
		float bx, by;          // base center x (world) / bottom y (world)
		float length, width;   // length (growth axis), width (lateral)
		float tilt;            // radians from straight up
		/**
		 * Index into GEM_RAMPS, reduced with floorMod when built so it is always 0..5.
		 */
		int rampIdx;
		/**
		 * Eruption time at which the spire appears; main spires use the formation's eruptDelay and
		 * satellites add a small per-index stagger.
		 */
		float delay;
		/**
		 * Running index across all formations; its parity picks one of two hex proportion variants
		 * in drawHexQuartzCrystal.
		 */
		int cid;
		/**
		 * Only main spires get base flash arcs, seven debris pieces and the STILL_LIFE tip glint.
		 */
		boolean isMain;
		int formationId;       // which group it belongs to
		boolean isHex;         // true = hexagonal quartz profile
		/**
		 * Role 0 dims hex spires to 0.76 brightness; role 2 boosts keel fills by 1.10, other keel
		 * roles use 0.95.
		 */
		int depthRole;         // 0=back,1=mid,2=fg
		float shatterOffset;   // per-group crack delay offset
	}

	/** Per-cell ground bed. */
	private static class TileBed {
		int tx, ty;
		int rampIdx;
		float delay;
		float shatterOffset;
		/**
		 * 16x16 baked texels in row-major order, ARGB with alpha in the top byte; texels skipped
		 * by the baker stay 0, which blitFeatheredTile treats as empty.
		 */
		int[] argb16;
	}

	/** A formation's center, used for gem-per-group detonation. */
	private static class FormationCenter {
		int id;
		float cx, cy;         // world center
		int rampIdx;
		/**
		 * Sets the detonation size: scale 1.25 for 4 or more cells, 1.0 for 2–3 cells, 0.75 for a
		 * single cell.
		 */
		int cellCount;
		/**
		 * Same value given to every bed and spire of the formation, so the whole group bursts
		 * together.
		 */
		float shatterOffset;
	}

	/**
	 * Eruption fragment thrown from a main spire base over 0.52s: x slows through a drag factor,
	 * and y gains a 52·dt² fall term.
	 */
	private static class Debris {
		float x0, y0;
		float vx, vy;
		float len, wid;
		float vrot;
		float delay;
		int rampIdx;
		/**
		 * Stone pieces are drawn as two stone-colored diamonds; gem pieces use the ramp's vein
		 * color plus a glow copy.
		 */
		boolean isStone;
	}

	/** Outer detonation shard — larger mass; per-formation spread. */
	private static class ShatterChunk {
		/**
		 * sz is the base size, ang0 the starting rotation, vrot the spin rate, and delay the
		 * shatter-clock launch time.
		 */
		float x0, y0, vx, vy, sz, ang0, vrot, delay;
		int rampIdx;
	}

	/** Thin glass needle thrown outward. */
	private static class ShatterNeedle {
		float x0, y0, vx, vy, len, wid, ang, delay;
		int rampIdx;
	}

	/** Glitter dust motes from detonation. */
	private static class ShatterDust {
		float x0, y0, vx, vy, sz, delay;
		int rampIdx;
	}

	/** Refraction flash emitted toward each target. */
	private static class RefractRay {
		/**
		 * World start point (above the crystal) and end point (above the target).
		 */
		float x0, y0, x1, y1;
		int rgb;
		/**
		 * Value of time when the ray was added; it is drawn for 0.45s of time after that and
		 * pruned in STILL_LIFE.
		 */
		float startTime;
	}

	/* ── state ──────────────────────────────────────────────────── */
	private final float heroWx, heroWy;
	/**
	 * Turns cell indices into tile columns (c % levelWidth) and rows (c / levelWidth) throughout.
	 */
	private final int levelWidth;
	/**
	 * When false, the effect starts in STILL_LIFE with time set to 1. Every render test guarded by
	 * this flag (growth, fade-in, arcs, debris, burst) is then skipped, so crystals appear fully
	 * grown.
	 */
	private final boolean playEruption;

	/**
	 * One entry per non-empty formation, in input order; its size also sets the length of the
	 * STILL_LIFE glint cycle.
	 */
	private final ArrayList<FormationCenter> formCenters = new ArrayList<>();
	private final ArrayList<TileBed> tileBeds = new ArrayList<>();
	/**
	 * Sorted by base y after building, so spires lower on screen draw later and overlap those
	 * behind them.
	 */
	private final ArrayList<Spire> spires = new ArrayList<>();
	private final ArrayList<Debris> eruptDebris = new ArrayList<>();
	private final ArrayList<ShatterChunk> bigChunks = new ArrayList<>();
	private final ArrayList<ShatterNeedle> razorNeedles = new ArrayList<>();
	private final ArrayList<ShatterDust> glitterDust = new ArrayList<>();
	private final ArrayList<RefractRay> refractRays = new ArrayList<>();

	private Phase phase;
	/**
	 * Stays -1 until a shatter starts; it then counts seconds since triggerShatter while time
	 * keeps running separately.
	 */
	private float shatterClock = -1f;
	private float stillRedrawAccum = 0f;
	/**
	 * Cleared whenever the picture must change at once (phase change, new rays, shatter), so the
	 * STILL_LIFE branch redraws on its next tick.
	 */
	private boolean staticBakedOnce = false;

	/**
	 * Scratch vertex buffers shared by every polygon draw. Eight slots cover the seven-point hex
	 * body, and each caller fills them right before its poly call, so the contents never survive
	 * across draws.
	 */
	private final float[] qx = new float[8];
	private final float[] qy = new float[8];

	/**
	 * Returns null without building when blob or level is null or the blob reports no active
	 * formations; otherwise builds a visible instance from the blob's formations and starts it
	 * with play.
	 */
	public static PrismaticCrystalFx show( PrismaticCrystalBlob blob, Level level, int heroPos,
										   boolean playEruption ) {
		if (blob == null || level == null || !blob.hasActiveFormations()) {
			return null;
		}
		PrismaticCrystalFx fx = build( blob.getFormations(), level.width(), heroPos, playEruption, false );
		fx.play();
		return fx;
	}

	/**
	 * Builds without calling play and with headless set, so no screen shakes fire and the
	 * constructor skips its first redraw.
	 */
	public static PrismaticCrystalFx createHeadless( List<PrismaticCrystalBlob.Formation> formations,
													 int levelWidth, int heroPos, boolean playEruption ) {
		return build( formations, levelWidth, heroPos, playEruption, true );
	}

	/**
	 * Works out the world box the canvases cover: the hero area plus a margin around every
	 * formation cell, clamped in size and, when it is too large, re-anchored on the hero.
	 */
	private static PrismaticCrystalFx build( List<PrismaticCrystalBlob.Formation> formations,
											 int levelWidth, int heroPos, boolean playEruption,
											 boolean headless ) {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		// Hero cell center in world pixels. For levelWidth 32 and heroPos 65, the column is 1 and
		// the row is 2, giving (1.5·16, 2.5·16) = (24, 40).
		float hwx = (heroPos % levelWidth + 0.5f) * TILE;
		float hwy = (heroPos / levelWidth + 0.5f) * TILE;
		// Keeps a 48 px margin on every side of the hero, where the opening seismic burst is
		// drawn.
		minX = Math.min( minX, hwx - 48f );
		maxX = Math.max( maxX, hwx + 48f );
		minY = Math.min( minY, hwy - 48f );
		maxY = Math.max( maxY, hwy + 48f );

		for (PrismaticCrystalBlob.Formation f : formations) {
			for (int c : f.cells) {
				float wx = (c % levelWidth + 0.5f) * TILE;
				float wy = (c / levelWidth + 0.5f) * TILE;
				// Each cell widens the box by 30 px sideways, 52 px above (spires grow upward,
				// toward smaller y) and 28 px below.
				minX = Math.min( minX, wx - 30f );
				maxX = Math.max( maxX, wx + 30f );
				minY = Math.min( minY, wy - 52f );
				maxY = Math.max( maxY, wy + 28f );
			}
		}
		// Clamps the box to 64..320 by 64..280 px; e.g. a horizontal span of 500 becomes 320 and a
		// span of 40 becomes 64.
		int worldW = Math.max( 64, Math.min( 320, (int) Math.ceil( maxX - minX ) ) );
		int worldH = Math.max( 64, Math.min( 280, (int) Math.ceil( maxY - minY ) ) );
		// When the true span exceeds the clamp, the box's corner moves to half the clamp size left
		// of and above the hero. The hero's area is then centered, and far formations fall outside
		// the canvas instead.
		if (maxX - minX > 320f) {
			minX = hwx - 160f;
		}
		if (maxY - minY > 280f) {
			minY = hwy - 140f;
		}

		PrismaticCrystalFx fx = new PrismaticCrystalFx(
				worldW, worldH, minX, minY, hwx, hwy, levelWidth,
				formations, playEruption, headless );
		return fx;
	}

	private PrismaticCrystalFx( int worldW, int worldH,
								float originX, float originY,
								float heroWx, float heroWy,
								int levelWidth,
								List<PrismaticCrystalBlob.Formation> formations,
								boolean playEruption, boolean headless ) {
		super( worldW, worldH, true, 3f, 1.5f, headless );
		this.heroWx = heroWx;
		this.heroWy = heroWy;
		this.levelWidth = levelWidth;
		this.playEruption = playEruption;
		// Without an eruption, the effect starts in STILL_LIFE, and update's STILL_LIFE branch
		// never runs step, so no eruption shakes fire.
		this.phase = playEruption ? Phase.ERUPTION : Phase.STILL_LIFE;

		// The origin is set before geometry is built and before the first redraw, so every draw
		// maps world coordinates against this box corner.
		originAll( originX, originY );
		buildGeometry( formations );

		// Starting time at 1 puts it past ERUPT_TOTAL and past every eruption-only window, which
		// ends at 0.9 at the latest.
		if (!playEruption) {
			time = 1f;
		}
		// Headless instances draw nothing here; their frames come from outside calls.
		if (!headless) {
			redraw();
		}
	}

	public Phase getPhase() { return phase; }

	/**
	 * Calling it again during SHATTER returns early, so the running clock is not restarted.
	 * Otherwise it resets shatterClock to 0, while time keeps its value.
	 */
	public void triggerShatter() {
		if (phase == Phase.SHATTER) {
			return;
		}
		phase = Phase.SHATTER;
		shatterClock = 0f;
		staticBakedOnce = false;
	}

	/**
	 * Forces SHATTER with the given elapsed shatter time and passes 2.5 plus that time to
	 * renderHeadlessAt; it does not call triggerShatter or advance any clock itself.
	 */
	public void renderShatterHeadlessAt( float shatterElapsed ) {
		phase = Phase.SHATTER;
		shatterClock = shatterElapsed;
		renderHeadlessAt( 2.5f + shatterElapsed );
	}

	/**
	 * Emits a short light ray from the crystal cell toward each target cell.
	 */
	public void triggerRefractionFlash( int crystalCell, List<Integer> targetCells ) {
		// A null or empty target list adds nothing and leaves the redraw flag untouched.
		if (targetCells == null || targetCells.isEmpty()) {
			return;
		}
		float x0 = (crystalCell % levelWidth + 0.5f) * TILE;
		// The ray starts 10 px above the crystal cell center and ends 2 px above each target cell
		// center.
		float y0 = (crystalCell / levelWidth + 0.5f) * TILE - 10f;
		int[] rayColors = { 0x60FFF0, 0xFFCE3A, 0xE048EE };
		for (int i = 0; i < targetCells.size(); i++) {
			int tc = targetCells.get( i );
			RefractRay r = new RefractRay();
			r.x0 = x0;
			r.y0 = y0;
			r.x1 = (tc % levelWidth + 0.5f) * TILE;
			r.y1 = (tc / levelWidth + 0.5f) * TILE - 2f;
			// Colors cycle through three entries by target index, so a fourth target reuses the
			// first color.
			r.rgb = rayColors[i % rayColors.length];
			// Stamped with the effect time, which advances in every phase; render uses it to find
			// the ray's 0.45s life window.
			r.startTime = time;
			refractRays.add( r );
		}
		// Makes the STILL_LIFE branch redraw on the very next update, so the ray shows without
		// waiting for the 0.10s timer.
		staticBakedOnce = false;
	}

	/* ── geometry builder ───────────────────────────────────────── */

	private void buildGeometry( List<PrismaticCrystalBlob.Formation> formations ) {
		int cid = 0;

		for (PrismaticCrystalBlob.Formation f : formations) {
			if (f.cells == null || f.cells.length == 0) {
				continue;
			}

			// Packed (tx, ty) keys let the tile baker check whether each neighbour belongs to the
			// same formation.
			Set<Long> cellSet = new HashSet<>();
			int minTx = Integer.MAX_VALUE;
			int maxTx = Integer.MIN_VALUE;
			int minTy = Integer.MAX_VALUE;
			int maxTy = Integer.MIN_VALUE;
			float sumX = 0f, sumY = 0f;
			for (int c : f.cells) {
				int tx = c % levelWidth;
				int ty = c / levelWidth;
				cellSet.add( pack( tx, ty ) );
				minTx = Math.min( minTx, tx );
				maxTx = Math.max( maxTx, tx );
				minTy = Math.min( minTy, ty );
				maxTy = Math.max( maxTy, ty );
				sumX += (tx + 0.5f) * TILE;
				sumY += (ty + 0.5f) * TILE;
			}
			// Average cell center, e.g. tiles (2,3) and (3,3) give cx = (40 + 56) / 2 = 48 and cy
			// = 56.
			float cx = sumX / f.cells.length;
			float cy = sumY / f.cells.length;
			int spanX = maxTx - minTx + 1;
			int spanY = maxTy - minTy + 1;

			// Formations with fewer than 4 cells and id 2 or more burst at offset 0; all others
			// burst 0.09s later. For example, a 3-cell formation with id 1 gets 0.09, and a 3-cell
			// one with id 2 gets 0.
			float shOff = (f.cells.length < 4 && f.id >= 2) ? 0f : 0.09f;
			FormationCenter fc = new FormationCenter();
			fc.id = f.id;
			fc.cx = cx;
			fc.cy = cy;
			fc.rampIdx = f.rampIdx;
			fc.cellCount = f.cells.length;
			fc.shatterOffset = shOff;
			formCenters.add( fc );

			// Every cell shares the formation's ramp, eruption delay and shatter offset; its bed
			// texels are baked once here and only blitted at render time.
			for (int c : f.cells) {
				int tx = c % levelWidth;
				int ty = c / levelWidth;

				TileBed tb = new TileBed();
				tb.tx = tx;
				tb.ty = ty;
				tb.rampIdx = f.rampIdx;
				tb.delay = f.eruptDelay;
				tb.shatterOffset = shOff;
				tb.argb16 = bakeFeatheredCrystalTile16( tx, ty, f.rampIdx, cellSet );
				tileBeds.add( tb );
			}

			float[][] specs = spireSpecsForShape( f.cells.length, spanX, spanY, f.rampIdx, f.id );
			for (int k = 0; k < specs.length; k++) {
				float[] s = specs[k];

				Spire sp = new Spire();
				sp.bx = cx + s[0];
				sp.by = cy + s[1];
				sp.length = s[2];
				sp.width = s[3];
				sp.tilt = s[4];
				// floorMod keeps ramp indices from the spec table inside 0..5 even if a value is
				// negative or too large.
				sp.rampIdx = Math.floorMod( (int) s[5], GEM_RAMPS.length );
				sp.isMain = s[6] > 0.5f;
				// s[7] = isHex flag, s[8] = depth role
				sp.isHex = s[7] > 0.5f;
				sp.depthRole = (int) s[8];
				// The main spire appears at the formation's eruptDelay; satellite k adds 0.020 +
				// 0.011·k, e.g. k = 3 gives +0.053s.
				sp.delay = f.eruptDelay + (sp.isMain ? 0f : (0.020f + k * 0.011f));
				// cid increases across formations, so the hex variant parity differs between
				// neighbouring spires.
				sp.cid = cid++;
				sp.formationId = f.id;
				sp.shatterOffset = shOff;
				spires.add( sp );

				if (sp.isMain) {
					for (int di = 0; di < 7; di++) {
						// Seeds combine formation id and piece index, so each main spire's debris
						// stays the same between builds.
						float r1 = SmoothCanvas.hash( f.id * 53 + di, 701 );
						float r2 = SmoothCanvas.hash( f.id * 53 + di, 702 );
						float r3 = SmoothCanvas.hash( f.id * 53 + di, 703 );

						// For hash values between 0 and 1, angles fall between -0.82π and -0.18π,
						// which points upward on screen. Speeds run 18..46, plus an extra 15 px/s
						// upward.
						float ang = (float) (-Math.PI * 0.82 + r1 * Math.PI * 0.64);
						float spd = 18f + r2 * 28f;
						Debris db = new Debris();
						db.x0 = sp.bx + (r3 - 0.5f) * 9f;
						db.y0 = sp.by + 0.5f;
						db.vx = (float) Math.cos( ang ) * spd;
						db.vy = (float) Math.sin( ang ) * spd - 15f;
						db.len = 1.5f + r1 * 1.9f;
						db.wid = 0.9f + r3 * 0.9f;
						db.vrot = (r2 - 0.5f) * 12f;
						db.delay = f.eruptDelay;
						db.rampIdx = sp.rampIdx;
						// Even indices are stone, so each main spire throws 4 stone pieces and 3
						// gem pieces.
						db.isStone = (di % 2 == 0);
						eruptDebris.add( db );
					}
				}
			}

			// Shatter particles radiate from 8 px above the formation center, the same point
			// renderShatterDetonation uses for its burst.
			float bcx = cx;
			float bcy = cy - 8f;
			// Multi-cell formations get 7 chunks and single cells 4; needles (9/5) and dust (12/7)
			// follow the same split.
			int nBig = f.cells.length >= 2 ? 7 : 4;
			for (int k = 0; k < nBig; k++) {
				float r1 = SmoothCanvas.hash( f.id * 61 + k, 11 );
				float r2 = SmoothCanvas.hash( f.id * 61 + k, 12 );
				float r3 = SmoothCanvas.hash( f.id * 61 + k, 13 );
				// Chunks are spaced evenly around the circle (k/nBig of a turn) with up to ±0.275
				// rad of jitter, and start 4 px out along their own direction.
				float ang = (float) ((float) k / nBig * Math.PI * 2 + (r1 - 0.5f) * 0.55);
				float spd = 20f + r2 * 28f;
				ShatterChunk ch = new ShatterChunk();
				ch.x0 = bcx + (float) Math.cos( ang ) * 4f;
				ch.y0 = bcy + (float) Math.sin( ang ) * 4f;
				ch.vx = (float) Math.cos( ang ) * spd;
				ch.vy = (float) Math.sin( ang ) * spd - 14f;
				ch.sz = 2.2f + r3 * 2.0f;
				ch.ang0 = ang;
				ch.vrot = (r2 - 0.5f) * 14f;
				// Chunk colors cycle through the base ramp and the next two ramps by index.
				ch.rampIdx = (f.rampIdx + (k % 3)) % GEM_RAMPS.length;
				// Launch time is the formation's own burst time on the shatter clock.
				ch.delay = SHATTER_PRE_CRACK + shOff;
				bigChunks.add( ch );
			}

			int nNdl = f.cells.length >= 2 ? 9 : 5;
			for (int k = 0; k < nNdl; k++) {
				float r1 = SmoothCanvas.hash( f.id * 73 + k, 21 );
				float r2 = SmoothCanvas.hash( f.id * 73 + k, 22 );
				float r3 = SmoothCanvas.hash( f.id * 73 + k, 23 );
				// Needles take a fully random direction and are faster than chunks (36..80 px/s),
				// all starting from the same point.
				float ang = (float) (r1 * Math.PI * 2);
				float spd = 36f + r2 * 44f;
				ShatterNeedle nd = new ShatterNeedle();
				nd.x0 = bcx;
				nd.y0 = bcy;
				nd.vx = (float) Math.cos( ang ) * spd;
				nd.vy = (float) Math.sin( ang ) * spd - 6f;
				nd.len = 3.6f + r3 * 3.8f;
				nd.wid = 0.8f + r1 * 0.6f;
				nd.ang = ang;
				nd.rampIdx = (f.rampIdx + (k % 2)) % GEM_RAMPS.length;
				nd.delay = SHATTER_PRE_CRACK + shOff;
				razorNeedles.add( nd );
			}

			int nDust = f.cells.length >= 2 ? 12 : 7;
			for (int k = 0; k < nDust; k++) {
				float r1 = SmoothCanvas.hash( f.id * 89 + k, 31 );
				float r2 = SmoothCanvas.hash( f.id * 89 + k, 32 );
				float r3 = SmoothCanvas.hash( f.id * 89 + k, 33 );
				float ang = (float) (r1 * Math.PI * 2);
				float spd = 8f + r2 * 22f;
				ShatterDust sd = new ShatterDust();
				sd.x0 = bcx + (r3 - 0.5f) * 12f;
				sd.y0 = bcy + (r1 - 0.5f) * 14f;
				sd.vx = (float) Math.cos( ang ) * spd;
				sd.vy = (float) Math.sin( ang ) * spd - 5f;
				sd.sz = 1.1f + r3 * 1.1f;
				sd.rampIdx = (f.rampIdx + k) % GEM_RAMPS.length;
				// Dust adds up to 0.04s of extra stagger after the burst, so motes don't all
				// appear in one frame.
				sd.delay = SHATTER_PRE_CRACK + shOff + r2 * 0.04f;
				glitterDust.add( sd );
			}
		}

		// Sorting after all formations are built interleaves spires of different formations by
		// base y.
		spires.sort( Comparator.comparingDouble( s -> s.by ) );
	}

	/**
	 * Cluster shape → spire specs {dx, dy, length, width, tiltRad, rampIdx, isMain, isHex, depthRole}
	 * Hex spires use depth roles {0,1}; keel spires use {2}.
	 */
	private static float[][] spireSpecsForShape( int count, int spanX, int spanY, int baseRamp, int fid ) {
		// Ramp shifts wrap modulo 6, so base ramp 4 gives +1 = 5, +2 = 0, +3 = 1 and +5 = 3.
		int rampPlus1 = (baseRamp + 1) % GEM_RAMPS.length;
		int rampPlus2 = (baseRamp + 2) % GEM_RAMPS.length;
		int rampPlus3 = (baseRamp + 3) % GEM_RAMPS.length;
		int rampPlus5 = (baseRamp + 5) % GEM_RAMPS.length;
		// Odd formation ids mirror the small layouts' x offsets and tilts; the 9-spire cluster is
		// never mirrored.
		float sgn = fid % 2 == 0 ? 1f : -1f;

		if (count < 4 && (spanX < 2 || spanY < 2)) {
			// A horizontal strip puts two hex spires near the center and three keel spires lower
			// and to the sides.
			if (spanX >= 2) {
				return new float[][]{
					{ -3.5f * sgn, 1f, 33.5f, 13.2f, -0.12f * sgn, baseRamp, 1f, 1f, 1f },
					{ 5.5f * sgn, 1.6f, 28.5f, 11.6f, 0.22f * sgn, rampPlus3, 0f, 1f, 1f },
					{ -11f * sgn, 4.2f, 21f, 8.4f, -0.50f * sgn, rampPlus5, 0f, 0f, 2f },
					{ 11.2f * sgn, 4.2f, 19.5f, 8f, 0.52f * sgn, rampPlus1, 0f, 0f, 2f },
					{ 1f * sgn, 5.4f, 15f, 6.6f, 0.08f * sgn, rampPlus2, 0f, 0f, 2f }
				};
			}
			// A vertical strip stacks its spires down the column, with larger dy values for spires
			// further down.
			if (spanY >= 2) {
				return new float[][]{
					{ -1.5f * sgn, -5.2f, 34f, 13.2f, 0.14f * sgn, baseRamp, 1f, 1f, 1f },
					{ -4.6f * sgn, 2.6f, 22f, 8.6f, -0.34f * sgn, rampPlus5, 0f, 0f, 2f },
					{ 1.6f * sgn, 8.2f, 27f, 11f, 0.28f * sgn, rampPlus2, 0f, 1f, 1f },
					{ 4.6f * sgn, 11.5f, 17f, 7.2f, 0.62f * sgn, rampPlus1, 0f, 0f, 2f },
					{ -2.2f * sgn, 11.8f, 14.2f, 6.4f, -0.24f * sgn, rampPlus3, 0f, 0f, 2f }
				};
			}
			// A single-column, single-row shape gets one keel main spire and two small satellites.
			return new float[][]{
				{ -0.6f * sgn, 1.5f, 23f, 9.4f, -0.12f * sgn, baseRamp, 1f, 0f, 2f },
				{ -4.6f * sgn, 3.6f, 14.6f, 6.4f, -0.52f * sgn, rampPlus1, 0f, 0f, 2f },
				{ 4f * sgn, 3.4f, 14.2f, 6.2f, 0.46f * sgn, rampPlus3, 0f, 1f, 1f }
			};
		}

		// The 9-spire cluster puts two back-row hex spires above the center, the main hex spire at
		// dy 1.5, and six lower spires fanned out by growing tilt.
		return new float[][]{
			{ -7.5f, -4.5f, 25.5f, 10.6f, -0.22f, rampPlus2, 0f, 1f, 0f },
			{ 7.5f, -4.5f, 26.5f, 11f, 0.22f, rampPlus1, 0f, 1f, 0f },
			{ 0f, 1.5f, 40.5f, 16.2f, -0.05f, baseRamp, 1f, 1f, 1f },
			{ -10.5f, 4.8f, 30f, 11.4f, -0.42f, rampPlus5, 0f, 0f, 2f },
			{ 10.5f, 4.4f, 31f, 11.8f, 0.38f, rampPlus1, 0f, 1f, 1f },
			{ -4.5f, 9.2f, 18.5f, 7.8f, -0.24f, rampPlus1, 0f, 0f, 2f },
			{ 5.8f, 9.6f, 17f, 7.4f, 0.32f, rampPlus5, 0f, 0f, 2f },
			{ -13.0f, 9.8f, 15f, 6.8f, -0.72f, rampPlus2, 0f, 0f, 2f },
			{ 12.8f, 9.4f, 15.5f, 7.0f, 0.68f, baseRamp, 0f, 0f, 2f }
		};
	}

	/**
	 * tx goes in the high 32 bits and ty's raw 32 bits in the low bits, so neighbour coordinates
	 * of -1 still form distinct keys without clashing.
	 */
	private static long pack( int tx, int ty ) {
		return ((long) tx << 32) | (ty & 0xffffffffL);
	}

	/* ── cohesion tile baking ────────────────────────────────────
	 * Feathering uses the distance to the tile edges that do not border another
	 * cell of the same group, so adjacent cells blend into one body.
	 */
	private static int[] bakeFeatheredCrystalTile16( int tx, int ty, int rampIdx, Set<Long> groupCells ) {
		// floorMod tolerates out-of-range ramp indices from the formation data.
		int[] ramp = GEM_RAMPS[Math.floorMod( rampIdx, GEM_RAMPS.length )];
		// Bed colors move only about a third of the way from fixed base colors toward the ramp,
		// while spires use the ramp colors directly.
		int cDeep = lerpRgb( 0x121624, ramp[0], 0.34f );
		int cMid  = lerpRgb( 0x202A42, ramp[1], 0.30f );
		int cSoft = lerpRgb( 0x364866, ramp[2], 0.28f );
		int cVein = lerpRgb( 0x567698, ramp[3], 0.36f );

		boolean hasN = groupCells.contains( pack( tx,     ty - 1 ) );
		boolean hasS = groupCells.contains( pack( tx,     ty + 1 ) );
		boolean hasW = groupCells.contains( pack( tx - 1, ty     ) );
		boolean hasE = groupCells.contains( pack( tx + 1, ty     ) );

		// Per-tile seed shifts the veins by up to ±2 px and the sine facet phase, so adjacent
		// tiles don't repeat.
		int seed = tx * 17 + ty * 29;
		float vOff1 = (SmoothCanvas.hash( seed, 1 ) - 0.5f) * 4f;
		float vOff2 = (SmoothCanvas.hash( seed, 2 ) - 0.5f) * 4f;
		int[] out = new int[ 16 * 16 ];

		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				// Open edges measure the distance from the pixel center to that edge, e.g. pixel x
				// = 0 with no west neighbour has dW = 0.5. Edges shared with a same-formation
				// neighbour use 99, so they never feather.
				float dN = hasN ? 99f : (y + 0.5f);
				float dS = hasS ? 99f : (15.5f - y);
				float dW = hasW ? 99f : (x + 0.5f);
				float dE = hasE ? 99f : (15.5f - x);

				float dEdge = Math.min( Math.min( dN, dS ), Math.min( dW, dE ) );

				// Where two open edges meet, a rounded corner distance (center distance minus 1.1)
				// can replace the square corner, cutting off the tile's outer corners.
				if (!hasN && !hasW) dEdge = Math.min( dEdge, (float) Math.hypot( x + 0.3f, y + 0.3f ) - 1.1f );
				if (!hasN && !hasE) dEdge = Math.min( dEdge, (float) Math.hypot( 15.7f - x, y + 0.3f ) - 1.1f );
				if (!hasS && !hasW) dEdge = Math.min( dEdge, (float) Math.hypot( x + 0.3f, 15.7f - y ) - 1.1f );
				if (!hasS && !hasE) dEdge = Math.min( dEdge, (float) Math.hypot( 15.7f - x, 15.7f - y ) - 1.1f );

				// dEdge of 0.15 or less gives 0 and 3.0 or more gives full before smoothing; e.g.
				// dEdge 1.575 gives (1.575 − 0.15) / 2.85 = 0.5.
				float feather = SmoothCanvas.smoothstep( SmoothCanvas.clamp( (dEdge - 0.15f) / 2.85f ) );
				// Almost fully transparent pixels are skipped and stay 0 in the output.
				if (feather <= 0.01f) {
					continue;
				}

				// Stylized radial gradient + soft sine facet.
				float nx = (x - 7.5f) / 8f;
				float ny = (y - 7.5f) / 8f;
				// Normalized so the tile's middle is 0 and its edge midpoints are 1; corners clamp
				// to 1.
				float rad = SmoothCanvas.clamp( (float) Math.hypot( nx, ny ) );
				float grad = SmoothCanvas.clamp( 0.55f - rad * 0.38f + 0.14f * (float) Math.sin( x * 0.42f + y * 0.36f + seed ) );

				int col = lerpRgb( cDeep, cMid, grad );
				// A Gaussian band peaking at 0.34 about 2.3 px inside an open edge pulls the rim
				// toward the soft color; it is near zero on shared edges (dEdge 99).
				float rimBand = (float) Math.exp( -Math.pow( (dEdge - 2.3f) / 1.15f, 2.0 ) ) * 0.34f;
				col = lerpRgb( col, cSoft, rimBand );

				// Two diagonal vein lines cross the tile, each shifted by its seeded offset; the
				// second is weighted 0.72.
				float dv1 = Math.abs( x - y * 0.85f - vOff1 );
				float dv2 = Math.abs( x + y * 0.9f  - 14.5f - vOff2 );
				float veinW = Math.max(
					(float) Math.exp( -Math.pow( dv1 / 0.85f, 2.0 ) ),
					(0.72f * (float) Math.exp( -Math.pow( dv2 / 0.90f, 2.0 ) )) );
				col = lerpRgb( col, cVein, veinW * 0.36f * feather );

				// Alpha starts at 158 in the middle, falls by up to 22 with radius and rises with
				// the rim band, then scales by feather; e.g. a full-feather pixel at radius 1 with
				// no rim gets 136.
				float baseA = (158f - rad * 22f + rimBand * 24f) * feather;
				// On the last column or row next to a same-formation neighbour, the color darkens
				// and alpha drops by 12%, leaving a faint seam between cells.
				if (hasE && x == 15 || hasS && y == 15) {
					col = lerpRgb( col, cDeep, 0.35f );
					baseA *= 0.88f;
				}

				int ia = Math.round( SmoothCanvas.clamp( baseA / 255f ) * 255f );
				out[ y * 16 + x ] = (ia << 24) | (col & 0xffffff);
			}
		}
		return out;
	}

	/**
	 * Bilinearly resamples the 16-texel tile into the canvas pixels that cover tile (tx, ty),
	 * mapping through the canvas origin (ox, oy) and ppu pixels per world unit.
	 */
	private static void blitFeatheredTile( SmoothCanvas dst, int[] tile16, int tx, int ty, float alphaMul ) {
		if (alphaMul <= 0.01f || tile16 == null) {
			return;
		}
		float wx0 = tx * TILE;
		float wy0 = ty * TILE;
		// The pixel range is clamped to the canvas; a tile wholly off-canvas leaves an empty range
		// and returns.
		int minX = Math.max( 0, (int) Math.floor( (wx0 - dst.ox) * dst.ppu ) );
		int maxX = Math.min( dst.w - 1, (int) Math.ceil( (wx0 + TILE - dst.ox) * dst.ppu ) - 1 );
		int minY = Math.max( 0, (int) Math.floor( (wy0 - dst.oy) * dst.ppu ) );
		int maxY = Math.min( dst.h - 1, (int) Math.ceil( (wy0 + TILE - dst.oy) * dst.ppu ) - 1 );
		if (minX > maxX || minY > maxY) {
			return;
		}

		for (int py = minY; py <= maxY; py++) {
			float wy = dst.oy + (py + 0.5f) / dst.ppu;
			// Texel coordinates are shifted half a texel so that texel centers fall on whole
			// numbers; clamping to 0..15 repeats the edge texels past the border.
			float sy = (wy - wy0) - 0.5f;
			int y0 = (int) Math.floor( sy );
			float fy = sy - y0;
			int cy0 = Math.max( 0, Math.min( 15, y0 ) );
			int cy1 = Math.max( 0, Math.min( 15, y0 + 1 ) );
			int row = py * dst.w;
			for (int pxI = minX; pxI <= maxX; pxI++) {
				float wx = dst.ox + (pxI + 0.5f) / dst.ppu;
				float sx = (wx - wx0) - 0.5f;
				int x0 = (int) Math.floor( sx );
				float fx = sx - x0;
				int cx0 = Math.max( 0, Math.min( 15, x0 ) );
				int cx1 = Math.max( 0, Math.min( 15, x0 + 1 ) );
				int c00 = tile16[ cy0 * 16 + cx0 ];
				int c10 = tile16[ cy0 * 16 + cx1 ];
				int c01 = tile16[ cy1 * 16 + cx0 ];
				int c11 = tile16[ cy1 * 16 + cx1 ];
				// If all four source texels are 0 (fully empty), the pixel is left alone.
				if ((c00 | c10 | c01 | c11) == 0) {
					continue;
				}
				float w00 = (1f - fx) * (1f - fy);
				float w10 = fx * (1f - fy);
				float w01 = (1f - fx) * fy;
				float w11 = fx * fy;
				// Each weight is multiplied by its texel's alpha, so transparent texels don't drag
				// the color toward black; the color sum is divided by the total alpha weight.
				float a00 = ((c00 >>> 24) & 0xff) * w00;
				float a10 = ((c10 >>> 24) & 0xff) * w10;
				float a01 = ((c01 >>> 24) & 0xff) * w01;
				float a11 = ((c11 >>> 24) & 0xff) * w11;
				float aSum = a00 + a10 + a01 + a11;
				// A total alpha weight of 1 or less out of 255 counts as empty.
				if (aSum <= 1f) {
					continue;
				}
				float inv = 1f / aSum;
				int r = Math.round( (((c00 >> 16) & 0xff) * a00
					+ ((c10 >> 16) & 0xff) * a10
					+ ((c01 >> 16) & 0xff) * a01
					+ ((c11 >> 16) & 0xff) * a11) * inv );
				int g = Math.round( (((c00 >> 8) & 0xff) * a00
					+ ((c10 >> 8) & 0xff) * a10
					+ ((c01 >> 8) & 0xff) * a01
					+ ((c11 >> 8) & 0xff) * a11) * inv );
				int b = Math.round( ((c00 & 0xff) * a00
					+ (c10 & 0xff) * a10
					+ (c01 & 0xff) * a01
					+ (c11 & 0xff) * a11) * inv );
				float sa = SmoothCanvas.clamp( (aSum / 255f) * alphaMul );
				blendPixel( dst, pxI, py, row + pxI, (r << 16) | (g << 8) | b, sa );
			}
		}
	}

	/**
	 * Source-over blending onto a straight-alpha ARGB pixel: the output alpha is a + da·(1 − a),
	 * and the color is weighted by a and da·(1 − a), then divided by that alpha. E.g. 0.5 over 0.5
	 * gives 0.75.
	 */
	private static void blendPixel( SmoothCanvas c, int ix, int iy, int idx, int rgb, float a ) {
		if (a <= 0.004f) {
			return;
		}
		c.markDirty( ix, iy );
		int dst = c.px[idx];
		// An empty destination simply takes the source color with alpha a.
		if (dst == 0) {
			c.px[idx] = (Math.round( a * 255f ) << 24) | (rgb & 0xffffff);
			return;
		}
		float da = ((dst >>> 24) & 0xff) / 255f;
		float oa = a + da * (1f - a);
		if (oa <= 0.001f) {
			return;
		}
		float k = da * (1f - a);
		float inv = 1f / oa;
		int r = Math.round( (((rgb >> 16) & 0xff) * a + ((dst >> 16) & 0xff) * k) * inv );
		int g = Math.round( (((rgb >> 8)  & 0xff) * a + ((dst >> 8)  & 0xff) * k) * inv );
		int b = Math.round( ((rgb & 0xff)          * a + (dst & 0xff)          * k) * inv );
		c.px[idx] = (Math.round( oa * 255f ) << 24) | (r << 16) | (g << 8) | b;
	}

	/* ── tick ────────────────────────────────────────────────────── */

	@Override
	public void update() {
		float dt = Game.elapsed;

		// STILL_LIFE redraws on entry, on every tick while any ray exists, and otherwise once
		// 0.10s has accumulated. Rays are pruned only in this branch.
		if (phase == Phase.STILL_LIFE) {
			time += dt;
			stillRedrawAccum += dt;
			boolean hasRays = !refractRays.isEmpty();
			if (!staticBakedOnce || hasRays || stillRedrawAccum >= 0.10f) {
				stillRedrawAccum = 0f;
				staticBakedOnce = true;
				pruneRefractRays();
				redraw();
			}
			return;
		}

		// The previous time is kept so step can test shake thresholds against the interval this
		// frame covered.
		float prev = time;
		time += dt;

		if (phase == Phase.ERUPTION) {
			step( prev, time );
			// Reaching 0.62 switches to STILL_LIFE and clears the flag, so the still phase redraws
			// on its first tick.
			if (time >= ERUPT_TOTAL) {
				phase = Phase.STILL_LIFE;
				staticBakedOnce = false;
			}
			redraw();

		} else if (phase == Phase.SHATTER) {
			// In SHATTER both time (updated above) and shatterClock advance; spires still use time
			// for sheen and shatterClock for cracks.
			float prevSh = shatterClock;
			shatterClock += dt;
			stepShatter( prevSh, shatterClock );
			if (shatterClock >= SHATTER_TOTAL) {
				// On the final tick end is called and the method returns without another redraw.
				end();
				return;
			}
			redraw();
		}
	}

	/**
	 * Shakes the screen at 0.04, 0.12 and 0.24s of eruption time; headless instances return at
	 * once.
	 */
	@Override
	protected void step( float prev, float now ) {
		if (headless) {
			return;
		}
		if (playEruption) {
			if (crossed( prev, now, 0.040f )) {
				PixelScene.shake( 1.8f, 0.14f );
			}
			if (crossed( prev, now, 0.120f )) {
				PixelScene.shake( 2.6f, 0.24f );
			}
			if (crossed( prev, now, 0.240f )) {
				PixelScene.shake( 2.0f, 0.22f );
			}
		}
	}

	/**
	 * Two shakes: at 0.18, when offset-0 formations burst, and at 0.27, when formations with
	 * offset 0.09 do.
	 */
	private void stepShatter( float prevSh, float nowSh ) {
		if (headless) {
			return;
		}
		if (crossed( prevSh, nowSh, SHATTER_PRE_CRACK )) {
			PixelScene.shake( 2.4f, 0.22f );
		}
		if (crossed( prevSh, nowSh, 0.27f )) {
			PixelScene.shake( 3.0f, 0.26f );
		}
	}

	/**
	 * Walks backwards so that removing by index does not skip the ray after a removed one.
	 */
	private void pruneRefractRays() {
		for (int i = refractRays.size() - 1; i >= 0; i--) {
			if (time - refractRays.get( i ).startTime > 0.45f) {
				refractRays.remove( i );
			}
		}
	}

	@Override
	protected boolean finished( float t ) {
		return phase == Phase.SHATTER && shatterClock >= SHATTER_TOTAL;
	}

	/* ── render ──────────────────────────────────────────────────── */

	@Override
	protected void render( float t ) {
		// ── Opening seismic burst ──
		if (playEruption && phase == Phase.ERUPTION && t >= 0.020f && t <= 0.380f) {
			// The seismic burst around the hero runs from 0.02 to 0.38s, during ERUPTION only.
			renderOpeningSeismicBurst( t );
		}

		// ── 1. Ground bed ─────────────────────────────────────────
		for (TileBed tb : tileBeds) {
			// Beds fade in over 0.09s after the formation's eruption delay; e.g. delay 0.1 at t =
			// 0.145 gives alpha 0.5.
			float aIn = playEruption
				? SmoothCanvas.clamp( (t - tb.delay) / 0.090f )
				: 1f;
			float aOut = 1f;
			if (phase == Phase.SHATTER) {
				// Beds fade out over 0.14s after their formation bursts; e.g. shatterClock 0.25
				// with offset 0 gives 1 − 0.07 / 0.14 = 0.5.
				float shAt = SHATTER_PRE_CRACK + tb.shatterOffset;
				if (shatterClock >= shAt) {
					aOut = SmoothCanvas.clamp( 1f - (shatterClock - shAt) / 0.14f );
				}
			}
			float a = aIn * aOut;
			if (a > 0.01f) {
				blitFeatheredTile( back, tb.argb16, tb.tx, tb.ty, a );
			}
		}

		// ── 2. Eruption flash arcs at main spire bases ───────────
		if (playEruption && t <= 0.700f) {
			// Each main spire gets an expanding arc at its base for 0.3s after its delay.
			for (Spire sp : spires) {
				if (!sp.isMain || t < sp.delay || t > sp.delay + 0.300f) {
					continue;
				}
				float eu = (t - sp.delay) / 0.300f;
				float ea = (float) Math.pow( 1f - eu, 1.4 );
				// The arc radius eases from 4.5 to 18 px while its alpha decays as (1 − eu)^1.4.
				float rArc = 4.5f + SmoothCanvas.easeOut( eu ) * 13.5f;

				int cm = GEM_RAMPS[sp.rampIdx][2];
				back.crescentArc( sp.bx, sp.by + 1f, rArc, rArc * 0.44f, -0.35f,
					1.40f, 1.40f * ea, C_INK, 0.46f * ea, 14, 0.45f, 0f );
				backGlow.crescentArc( sp.bx, sp.by + 1f, rArc, rArc * 0.44f, -0.35f,
					1.40f, 1.10f * ea, cm, 0.84f * ea, 14, 0.45f, 0f );
				frontGlow.crescentArc( sp.bx, sp.by + 1f, rArc * 0.88f, rArc * 0.38f,
					2.7915928f, 4.341593f,
					0.90f * ea, C_WHT, 0.78f * ea, 14, 0.45f, 0f );
			}
		}

		// ── 3. Spires ────────────────────────────────────────────
		for (Spire sp : spires) {
			// Spires not yet due are skipped entirely during a played eruption.
			if (playEruption && t < sp.delay) {
				continue;
			}
			float shAt = SHATTER_PRE_CRACK + sp.shatterOffset;
			// A spire disappears the moment its formation bursts, which is when its chunks and
			// needles take over.
			if (phase == Phase.SHATTER && shatterClock >= shAt) {
				continue;
			}

			float g = 1f;
			float eruptFlash = 0f;
			if (playEruption && t < sp.delay + 0.300f) {
				// Growth runs over 0.17s with a slight overshoot, and the flash decays over 0.24s;
				// both only within the first 0.3s after the spire's delay.
				float gRaw = SmoothCanvas.clamp( (t - sp.delay) / 0.170f );
				g = gRaw < 1f ? easeOutBackMild( gRaw ) : 1f;
				float ef = SmoothCanvas.clamp( 1f - (t - sp.delay) / 0.240f );
				eruptFlash = (float) Math.pow( ef, 1.6 );
			}

			// Slow sine from −1 to 1, phase-shifted per formation, that drives iridescence and
			// crown sheen.
			float ambientSheen = (float) Math.sin( t * 0.55f + sp.formationId * 0.75f );

			float glintVal = 0f;
			if (sp.isMain && phase == Phase.STILL_LIFE) {
				// The cycle runs from 0 to N (the number of formations) at 0.35 per second. A main
				// spire glints when the cycle is within 0.24 of its id mod N; e.g. with N = 3,
				// formation 1 peaks at t ≈ 2.86.
				float cycle = (t * 0.35f) % Math.max( 1f, formCenters.size() );
				float distToPeak = Math.abs( cycle - (sp.formationId % Math.max( 1, formCenters.size() )) );
				if (distToPeak < 0.24f) {
					glintVal = 1f - distToPeak / 0.24f;
				}
			}

			float crackAmt = 0f;
			if (phase == Phase.SHATTER) {
				// Cracks grow over 0.18s from the spire's offset. An offset-0 spire is fully
				// cracked at 0.18, just as it vanishes, and the crack also lifts the flash by up
				// to 0.45.
				crackAmt = SmoothCanvas.clamp( (shatterClock - sp.shatterOffset) / 0.18f );
				eruptFlash = Math.max( eruptFlash, crackAmt * crackAmt * 0.45f );
			}

			if (sp.isHex) {
				drawHexQuartzCrystal( sp, g, eruptFlash, ambientSheen, glintVal, crackAmt );
			} else {
				drawDiamondKeelCrystal( sp, g, eruptFlash, ambientSheen, glintVal, crackAmt );
			}
		}

		// ── 4. Eruption debris (thrown upward from main spire bases) ──
		if (playEruption && t <= 0.900f) {
			for (Debris db : eruptDebris) {
				// Each debris piece lives 0.52s after its formation's eruption delay.
				if (t < db.delay || t > db.delay + 0.520f) {
					continue;
				}
				float dt = t - db.delay;
				float eu = dt / 0.520f;
				float ea = (float) Math.pow( 1f - eu, 1.35 );
				// x slows by up to 28% over the piece's life, while y follows its launch speed
				// plus a falling dt² term.
				float px = db.x0 + db.vx * dt * (1f - 0.28f * eu);
				float py = db.y0 + db.vy * dt + 52f * dt * dt;

				if (db.isStone) {
					front.diamond( px, py, db.len * 0.5f, db.wid * 0.5f, db.vrot * dt,
						C_STONE_D, 0.90f * ea );
					front.diamond( px - 0.3f, py - 0.3f, db.len * 0.3f, db.wid * 0.3f,
						db.vrot * dt, C_STONE_L, 0.75f * ea );
				} else {
					int rc = GEM_RAMPS[db.rampIdx][3];
					front.diamond( px, py, db.len * 0.55f, db.wid * 0.45f, db.vrot * dt,
						rc, 0.88f * ea );
					frontGlow.diamond( px, py, db.len * 0.70f, db.wid * 0.55f, db.vrot * dt,
						rc, 0.55f * ea );
				}
			}
		}

		// ── 5. Refraction rays (drawn in every phase) ────────────
		for (RefractRay r : refractRays) {
			// ru runs 0..1 over the ray's 0.45s life; values outside that range, including rays
			// not yet pruned, draw nothing.
			float ru = (t - r.startTime) / 0.45f;
			if (ru < 0f || ru > 1f) {
				continue;
			}
			// Alpha rises and falls as a sine hump, raised to 0.55 so the ray stays bright longer.
			float ra = (float) Math.pow( Math.sin( ru * Math.PI ), 0.55 );
			// The ray's head reaches the target after 28% of its life; the target flare appears
			// once reach exceeds 0.85.
			float reach = SmoothCanvas.easeOut( SmoothCanvas.clamp( ru / 0.28f ) );
			float ex = lerp( r.x0, r.x1, reach );
			float ey = lerp( r.y0, r.y1, reach );

			frontGlow.line( r.x0, r.y0, ex, ey, r.rgb, 0.86f * ra, 2.2f );
			front.line( r.x0, r.y0, ex, ey, C_WHT, 0.96f * ra, 0.65f );
			frontGlow.starFlare( r.x0, r.y0, 7.5f * ra, 7.5f * ra, C_WHT, 0.95f * ra, t * 2.5f, 0.8f );
			if (reach > 0.85f) {
				frontGlow.starFlare( r.x1, r.y1, 6f * ra, 6f * ra,
					r.rgb, 0.90f * ra, 0.4f, 0.65f );
			}
		}

		// ── 6. Shatter detonation (per-formation bursts and shards) ──
		if (phase == Phase.SHATTER) {
			renderShatterDetonation( shatterClock );
		}
	}

	/* ── Opening burst: radial ground cracks + ring around the hero ── */
	private void renderOpeningSeismicBurst( float t ) {
		// pu runs 0..1 over the 0.36s burst window; pa fades the burst and e4 is a quartic
		// ease-out for its growth.
		float pu = (t - 0.020f) / 0.360f;
		float pa = (float) Math.pow( 1f - pu, 1.45 );
		float e4 = 1f - (float) Math.pow( 1f - SmoothCanvas.clamp( pu ), 4.0 );
		// Ten ground cracks spaced a tenth of a turn apart with small seeded jitter, each 32..66
		// px long at full growth.
		for (int k = 0; k < 10; k++) {
			float ang = (float) (k * (Math.PI * 2 / 10) + (SmoothCanvas.hash( k, 91 ) - 0.5f) * 0.28);
			float rMax = (32f + SmoothCanvas.hash( k, 92 ) * 34f) * e4;
			float r0 = Math.max( 4f, rMax * 0.42f );
			float x0 = heroWx + (float) Math.cos( ang ) * r0;
			// Vertical offsets are squashed to 0.62 so cracks and ring lie flat on the ground
			// plane, 2 px below the hero center.
			float y0 = heroWy + 2f + (float) Math.sin( ang ) * r0 * 0.62f;
			float x1 = heroWx + (float) Math.cos( ang ) * rMax;
			float y1 = heroWy + 2f + (float) Math.sin( ang ) * rMax * 0.62f;
			float realAng = (float) Math.atan2( y1 - y0, x1 - x0 );
			float segL = (float) Math.hypot( x1 - x0, y1 - y0 ) * 0.5f;
			back.diamond( (x0 + x1) * 0.5f, (y0 + y1) * 0.5f, segL, 1.1f * pa, realAng, C_INK, 0.52f * pa );
			backGlow.diamond( (x0 + x1) * 0.5f, (y0 + y1) * 0.5f, segL, 0.65f * pa, realAng,
				(k % 2 == 0) ? 0xCEFCFF : C_WHT, 0.85f * pa );
		}
		// The ring radius grows from 8 to 60 px as e4 goes from 0 to 1.
		float rad = 8f + e4 * 52f;
		backGlow.crescentArc( heroWx, heroWy + 2f, rad, rad * 0.58f, -0.55f, 0.85f,
			2.5f * pa, 0xCEFCFF, 0.72f * pa, 16, 0.48f, 0.12f );
		backGlow.crescentArc( heroWx, heroWy + 2f, rad * 0.92f, rad * 0.54f,
			2.6915927f, 4.091593f,
			2.30f * pa, C_WHT, 0.75f * pa, 16, 0.48f, -0.10f );
		// tiny hero-adjacent flare so the burst reads bound to origin
		if (t < 0.22f) {
			float ga = (float) Math.sin( SmoothCanvas.clamp( t / 0.22f ) * Math.PI );
			frontGlow.starFlare( heroWx, heroWy - 6f, 8.5f * ga, 8.5f * ga, C_WHT, 0.95f * ga, 0f, 0.9f );
		}
	}

	/* ── Hexagonal quartz crystal ─────────────────────────────────
	 * 7-point body with faceted crown and iridescent hue shift.
	 * tilt rotates the whole axis so specs can fan left/right.
	 */
	private void drawHexQuartzCrystal( Spire sp, float growth, float eruptFlash,
									   float ambientSheen, float glintVal, float crackAmt ) {
		// Growth of 0.02 or less draws nothing, which also covers the first frame after a spire's
		// delay.
		if (growth <= 0.02f) return;
		int[] r = GEM_RAMPS[sp.rampIdx];
		int[] nr = GEM_RAMPS[(sp.rampIdx + 1) % GEM_RAMPS.length];

		// iridescent hue shift toward the next ramp
		float irid = 0.14f + 0.08f * ambientSheen;
		int edgeC = r[0];
		int rootH = r[1];
		int crownC = r[4];
		int sparkC = r[5];
		// Side and vein colors drift 6–22% toward the next ramp as the ambient sheen swings.
		int waistLive = lerpRgb( r[2], nr[2], irid );
		int dispLive = lerpRgb( r[3], nr[3], irid + 0.05f );
		// Back-row hex spires (role 0) are drawn at 0.76 brightness for depth.
		float dLit = sp.depthRole == 0 ? 0.76f : 1f;

		// Length scales fully with growth, but width starts at 55%, so young spires are long and
		// thin.
		float L = sp.length * growth;
		float W = sp.width * (0.55f + 0.45f * SmoothCanvas.smoothstep( growth ));
		// Tilt 0 points straight up (−π/2 with y pointing down); (px, py) is the axis turned a
		// quarter turn, used for width offsets.
		float ang = (float) (-Math.PI / 2.0 + sp.tilt);
		float ax = (float) Math.cos( ang );
		float ay = (float) Math.sin( ang );
		float px = -ay;
		float py = ax;

		// Even and odd cid values use slightly different shoulder heights and widths, so
		// neighbouring spires don't look identical.
		boolean evenVariant = (sp.cid % 2 == 0);
		float wBot = evenVariant ? 0.52f : 0.55f;
		float wTop = evenVariant ? 0.37f : 0.41f;
		float uSl = evenVariant ? 0.76f : 0.74f;
		float uMl = evenVariant ? 0.81f : 0.79f;
		float uMr = evenVariant ? 0.79f : 0.81f;
		float uSr = evenVariant ? 0.72f : 0.75f;
		float vMl = evenVariant ? -0.17f : -0.19f;
		float vMr = evenVariant ?  0.19f :  0.18f;
		float tipV = evenVariant ? -0.02f : 0.03f;
		// The inner base points are widened by the bottom-to-top width ratio, matching the outer
		// taper.
		float ratio = wBot / wTop;

		float bolX = sp.bx + px * (-wBot * W);
		float bolY = sp.by + py * (-wBot * W);
		float bmlX = sp.bx - ax * (0.02f * L) + px * (vMl * ratio * W);
		float bmlY = sp.by - ay * (0.02f * L) + py * (vMl * ratio * W);
		float bmrX = sp.bx - ax * (0.02f * L) + px * (vMr * ratio * W);
		float bmrY = sp.by - ay * (0.02f * L) + py * (vMr * ratio * W);
		float borX = sp.bx + px * (wBot * W);
		float borY = sp.by + py * (wBot * W);

		float solX = sp.bx + ax * (uSl * L) + px * (-wTop * W);
		float solY = sp.by + ay * (uSl * L) + py * (-wTop * W);
		float smlX = sp.bx + ax * (uMl * L) + px * (vMl * W);
		float smlY = sp.by + ay * (uMl * L) + py * (vMl * W);
		float smrX = sp.bx + ax * (uMr * L) + px * (vMr * W);
		float smrY = sp.by + ay * (uMr * L) + py * (vMr * W);
		float sorX = sp.bx + ax * (uSr * L) + px * (wTop * W);
		float sorY = sp.by + ay * (uSr * L) + py * (wTop * W);

		float tipX = sp.bx + ax * (L) + px * (tipV * W);
		float tipY = sp.by + ay * (L) + py * (tipV * W);

		// backplate halo
		fillQuad( backGlow,
			sp.bx - W * 0.52f, sp.by + 0.60f,
			sp.bx + W * 0.82f, sp.by + 0.20f,
			sp.bx + W * 0.56f, sp.by + W * 0.44f,
			sp.bx - W * 0.42f, sp.by + W * 0.36f,
			waistLive, (0.14f + 0.16f * eruptFlash) * growth * dLit );
		// A dark strip 0.6–2.4 px below the base on the back canvas seats the spire on the ground.
		fillQuad( back, bolX - 0.8f, bolY + 0.6f, borX + 0.8f, borY + 0.6f,
			borX + 0.4f, borY + 2.4f, bolX - 0.4f, bolY + 2.4f, C_INK, 0.34f * growth );

		// hex body outer fill
		qx[0] = bolX; qy[0] = bolY;
		// Seven outline points in order: base-left, shoulder-left, tip, shoulder-right,
		// base-right, inner base-right, inner base-left; filled faintly as the body backdrop.
		qx[1] = solX; qy[1] = solY;
		qx[2] = tipX; qy[2] = tipY;
		qx[3] = sorX; qy[3] = sorY;
		qx[4] = borX; qy[4] = borY;
		qx[5] = bmrX; qy[5] = bmrY;
		qx[6] = bmlX; qy[6] = bmlY;
		front.poly( qx, qy, 7, edgeC, 0.12f );

		// inner light core
		float bkbX = sp.bx + ax * (0.06f * L) + px * (0.04f * W);
		float bkbY = sp.by + ay * (0.06f * L) + py * (0.04f * W);
		float bksX = sp.bx + ax * (0.77f * L) + px * (0.04f * W);
		float bksY = sp.by + ay * (0.77f * L) + py * (0.04f * W);
		// The inner light core runs up the axis from 6% to 77% of the length, then on to the tip
		// in the sparkle color.
		front.line( bkbX, bkbY, bksX, bksY, dispLive, 0.18f * dLit, 0.22f );
		front.line( bksX, bksY, tipX, tipY, sparkC, 0.20f * dLit, 0.22f );

		// The left face shades from the mid fill at the root to the side color at the shoulder,
		// with a glow copy that brightens during the flash.
		gradQuad( front, bolX, bolY, bmlX, bmlY, smlX, smlY, solX, solY,
			rootH, 0.32f * dLit, waistLive, 0.22f * dLit, 10 );
		gradQuad( frontGlow, bolX, bolY, bmlX, bmlY, smlX, smlY, solX, solY,
			dispLive, (0.26f + 0.18f * eruptFlash) * dLit, crownC, (0.16f + 0.14f * eruptFlash) * dLit, 6 );

		gradQuad( front, bmlX, bmlY, bmrX, bmrY, smrX, smrY, smlX, smlY,
			rootH, 0.22f * dLit, waistLive, 0.11f * dLit, 10 );
		// Glow on the middle face covers only its lower 45%, fading toward the top.
		float midLX = lerp( bmlX, smlX, 0.45f ), midLY = lerp( bmlY, smlY, 0.45f );
		float midRX = lerp( bmrX, smrX, 0.45f ), midRY = lerp( bmrY, smrY, 0.45f );
		gradQuad( frontGlow, bmlX, bmlY, bmrX, bmrY, midRX, midRY, midLX, midLY,
			dispLive, (0.24f + 0.22f * eruptFlash) * dLit, waistLive, 0.02f, 6 );

		// The right face is a darker side in the body color, giving one lit side and one shaded
		// side.
		gradQuad( front, bmrX, bmrY, borX, borY, sorX, sorY, smrX, smrY,
			edgeC, 0.34f, edgeC, 0.26f, 8 );
		gradQuad( frontGlow, bmrX, bmrY, borX, borY, sorX, sorY, smrX, smrY,
			sparkC, 0.09f * dLit, sparkC, (0.22f + 0.16f * eruptFlash) * dLit, 6 );

		// Crown sheen combines the slow ambient swing with the eruption or crack flash.
		float cSh = 0.05f * ambientSheen + 0.24f * eruptFlash;
		fillTri( front, solX, solY, tipX, tipY, smlX, smlY, crownC,
			SmoothCanvas.clamp( (0.36f + cSh) ) * dLit );
		fillTri( frontGlow, solX, solY, tipX, tipY, smlX, smlY, dispLive,
			SmoothCanvas.clamp( (0.28f + cSh) ) * dLit );
		fillTri( front, smlX, smlY, tipX, tipY, smrX, smrY, waistLive,
			SmoothCanvas.clamp( (0.22f + cSh * 0.8f) ) * dLit );
		fillTri( frontGlow, smlX, smlY, tipX, tipY, smrX, smrY, crownC,
			SmoothCanvas.clamp( (0.16f + cSh) ) * dLit );
		// The right crown facet is not dimmed by depth role, so its edge stays equally dark on
		// every spire.
		fillTri( front, smrX, smrY, tipX, tipY, sorX, sorY, edgeC,
			SmoothCanvas.clamp( 0.32f + 0.03f * ambientSheen ) );
		fillTri( frontGlow, smrX, smrY, tipX, tipY, sorX, sorY, sparkC,
			SmoothCanvas.clamp( (0.22f + 0.18f * eruptFlash) ) * dLit );

		front.line( tipX, tipY, sorX, sorY, edgeC, 0.56f, 0.32f );
		front.line( sorX, sorY, borX, borY, edgeC, 0.56f, 0.32f );

		front.line( bolX, bolY, solX, solY, crownC, 0.70f * dLit, 0.30f );
		front.line( bmlX, bmlY, smlX, smlY, crownC, 0.62f * dLit, 0.26f );
		front.line( bmrX, bmrY, smrX, smrY, dispLive, 0.42f * dLit, 0.24f );
		front.line( sorX, sorY, tipX, tipY, sparkC, 0.52f * dLit, 0.26f );

		// Each lit crown ridge is drawn twice: a wide colored glow line and a thin white line on
		// top.
		frontGlow.line( solX, solY, tipX, tipY, crownC, (0.82f + 0.14f * eruptFlash) * dLit, 0.65f );
		front.line( solX, solY, tipX, tipY, C_WHT, (0.80f + 0.18f * eruptFlash) * dLit, 0.26f );
		frontGlow.line( smlX, smlY, tipX, tipY, crownC, (0.78f + 0.14f * eruptFlash) * dLit, 0.60f );
		front.line( smlX, smlY, tipX, tipY, C_WHT, (0.74f + 0.18f * eruptFlash) * dLit, 0.24f );
		front.line( smrX, smrY, tipX, tipY, sparkC, 0.50f * dLit, 0.24f );

		front.line( solX, solY, smlX, smlY, crownC, 0.54f * dLit, 0.24f );
		front.line( smlX, smlY, smrX, smrY, crownC, 0.48f * dLit, 0.22f );
		front.line( smrX, smrY, sorX, sorY, sparkC, 0.42f * dLit, 0.22f );

		// The tip glint needs glintVal above 0.05, and only main spires in STILL_LIFE get one.
		if (glintVal > 0.05f) {
			float gv = SmoothCanvas.smoothstep( glintVal );
			front.starFlare( tipX, tipY, 3.2f * gv + 0.4f, 3.2f * gv + 0.4f, C_WHT, 0.86f * gv, 0f, 0.36f );
			frontGlow.starFlare( tipX, tipY, 4.8f * gv + 0.5f, 4.8f * gv + 0.5f, sparkC, 0.62f * gv, (float) (Math.PI / 4), 0.55f );
		}

		// Crack lines run from the left shoulder across the middle face, appearing as crackAmt
		// rises during SHATTER.
		if (crackAmt > 0.02f) {
			float ca = SmoothCanvas.smoothstep( crackAmt );
			float m1x = lerp( bmlX, smrX, 0.55f );
			float m1y = lerp( bmlY, smrY, 0.55f );
			front.line( solX, solY, smlX, smlY, C_WHT, 0.96f * ca, 0.40f );
			front.line( smlX, smlY, m1x, m1y, C_WHT, 0.94f * ca, 0.36f );
			front.line( m1x, m1y, smrX, smrY, dispLive, 0.88f * ca, 0.32f );
			frontGlow.starFlare( smlX, smlY, 3.4f * ca, 3.4f * ca, C_WHT, 0.90f * ca, 0.4f, 0.45f );
		}
	}

	/* ── Diamond keel crystal ─────────────────────────────────────
	 * 6-point body with two side planes and a faceted crown.
	 * tilt and growth reveal; eruption flash via frontGlow fill lift.
	 */
	private void drawDiamondKeelCrystal( Spire sp, float growth, float eruptFlash,
										 float ambientSheen, float glintVal, float crackAmt ) {
		if (growth <= 0.02f) return;
		int[] r = GEM_RAMPS[sp.rampIdx];
		int[] nr = GEM_RAMPS[(sp.rampIdx + 1) % GEM_RAMPS.length];

		float irid = 0.16f + 0.08f * ambientSheen;
		int edgeC = r[0];
		int rootH = r[1];
		int crownC = r[4];
		int sparkC = r[5];
		int waistLive = lerpRgb( r[2], nr[2], irid );
		int dispLive = lerpRgb( r[3], nr[3], irid + 0.06f );
		// Foreground keels (role 2) get 10% stronger fills, and other roles 5% weaker, with alphas
		// clamped at 1.
		float fgBoost = sp.depthRole == 2 ? 1.10f : 0.95f;

		float L = sp.length * growth;
		// Width starts at 52% of full and fills in as the spire grows.
		float W = sp.width * (0.52f + 0.48f * SmoothCanvas.smoothstep( growth ));
		float ang = (float) (-Math.PI / 2.0 + sp.tilt);
		float ax = (float) Math.cos( ang );
		float ay = (float) Math.sin( ang );
		float px = -ay;
		float py = ax;

		// Six outline points: base left, a base center slightly below and off-axis, base right,
		// and shoulders at 58%, 66% and 52% of the length, meeting at the tip on the axis.
		float blX = sp.bx + px * (-0.50f * W);
		float blY = sp.by + py * (-0.50f * W);
		float bcX = sp.bx - ax * (0.02f * L) + px * (-0.04f * W);
		float bcY = sp.by - ay * (0.02f * L) + py * (-0.04f * W);
		float brX = sp.bx + px * (0.50f * W);
		float brY = sp.by + py * (0.50f * W);
		float slX = sp.bx + ax * (0.58f * L) + px * (-0.36f * W);
		float slY = sp.by + ay * (0.58f * L) + py * (-0.36f * W);
		float smX = sp.bx + ax * (0.66f * L) + px * (-0.04f * W);
		float smY = sp.by + ay * (0.66f * L) + py * (-0.04f * W);
		float srX = sp.bx + ax * (0.52f * L) + px * (0.34f * W);
		float srY = sp.by + ay * (0.52f * L) + py * (0.34f * W);
		float tipX = sp.bx + ax * L;
		float tipY = sp.by + ay * L;

		// A dark ground strip under the base, like the hex spire's but slightly narrower.
		fillQuad( back, blX - 0.6f, blY + 0.5f, brX + 0.6f, brY + 0.5f,
			brX + 0.3f, brY + 2.0f, blX - 0.3f, blY + 2.0f, C_INK, 0.36f * growth );

		qx[0] = blX; qy[0] = blY;
		qx[1] = slX; qy[1] = slY;
		qx[2] = tipX; qy[2] = tipY;
		qx[3] = srX; qy[3] = srY;
		qx[4] = brX; qy[4] = brY;
		qx[5] = bcX; qy[5] = bcY;
		front.poly( qx, qy, 6, edgeC, 0.13f );

		// The left plane shades from root to side color, with glow over its lower 55% that lifts
		// with the flash.
		gradQuad( front, blX, blY, bcX, bcY, smX, smY, slX, slY,
			rootH, SmoothCanvas.clamp( 0.34f * fgBoost ), waistLive,
			SmoothCanvas.clamp( 0.16f * fgBoost ), 10 );
		gradQuad( frontGlow, blX, blY, bcX, bcY, lerp( bcX, smX, 0.55f ), lerp( bcY, smY, 0.55f ),
			lerp( blX, slX, 0.55f ), lerp( blY, slY, 0.55f ), dispLive,
			SmoothCanvas.clamp( (0.28f + 0.20f * eruptFlash) * fgBoost ), waistLive, 0.03f, 6 );
		// The right plane goes from the side color at the base to the darker body color at the
		// top.
		gradQuad( front, bcX, bcY, brX, brY, srX, srY, smX, smY,
			waistLive, 0.18f, edgeC, 0.34f, 10 );
		gradQuad( frontGlow, bcX, bcY, brX, brY, srX, srY, smX, smY,
			sparkC, 0.08f, sparkC, SmoothCanvas.clamp( (0.22f + 0.16f * eruptFlash) * fgBoost ), 6 );

		// The left crown facet brightens with sheen and flash; the right facet changes only with
		// sheen in front and with flash in glow.
		float cSh = 0.05f * ambientSheen + 0.25f * eruptFlash;
		fillTri( front, slX, slY, tipX, tipY, smX, smY, crownC,
			SmoothCanvas.clamp( 0.40f + cSh ) );
		fillTri( frontGlow, slX, slY, tipX, tipY, smX, smY, dispLive,
			SmoothCanvas.clamp( 0.30f + cSh ) );
		fillTri( front, smX, smY, tipX, tipY, srX, srY, rootH,
			SmoothCanvas.clamp( 0.28f + 0.04f * ambientSheen ) );
		fillTri( frontGlow, smX, smY, tipX, tipY, srX, srY, sparkC,
			SmoothCanvas.clamp( (0.22f + 0.20f * eruptFlash) ) );

		front.line( tipX, tipY, srX, srY, edgeC, 0.60f, 0.32f );
		front.line( srX, srY, brX, brY, edgeC, 0.60f, 0.32f );

		front.line( blX, blY, slX, slY, crownC, 0.76f, 0.28f );
		front.line( srX, srY, tipX, tipY, sparkC, 0.56f, 0.26f );
		front.line( bcX, bcY, smX, smY, crownC, 0.72f, 0.26f );

		frontGlow.line( slX, slY, tipX, tipY, crownC, 0.88f, 0.65f );
		front.line( slX, slY, tipX, tipY, C_WHT, 0.84f, 0.26f );
		frontGlow.line( smX, smY, tipX, tipY, crownC, 0.90f, 0.65f );
		front.line( smX, smY, tipX, tipY, C_WHT, 0.86f, 0.26f );

		front.line( slX, slY, smX, smY, crownC, 0.58f, 0.22f );
		front.line( smX, smY, srX, srY, sparkC, 0.48f, 0.22f );

		// Same glint rule as the hex spire, with slightly smaller flares.
		if (glintVal > 0.05f) {
			float gv = SmoothCanvas.smoothstep( glintVal );
			front.starFlare( tipX, tipY, 3.1f * gv + 0.4f, 3.1f * gv + 0.4f, C_WHT, 0.86f * gv, 0f, 0.34f );
			frontGlow.starFlare( tipX, tipY, 4.4f * gv + 0.5f, 4.4f * gv + 0.5f, sparkC, 0.58f * gv, (float) (Math.PI / 4), 0.50f );
		}

		// Three crack lines split both planes through the middle shoulder.
		if (crackAmt > 0.02f) {
			float ca = SmoothCanvas.smoothstep( crackAmt );
			front.line( slX, slY, smX, smY, C_WHT, 0.96f * ca, 0.36f );
			front.line( smX, smY, lerp( brX, srX, 0.60f ), lerp( brY, srY, 0.60f ), C_WHT, 0.92f * ca, 0.32f );
			front.line( lerp( blX, slX, 0.50f ), lerp( blY, slY, 0.50f ), smX, smY, dispLive, 0.86f * ca, 0.30f );
		}
	}

	/* ── Shatter detonation: per-formation bursts, needles, chunks, dust ── */

	private void renderShatterDetonation( float shT ) {
		// Per-formation detonation bursts (each formation pops independently)
		for (FormationCenter fc : formCenters) {
			// Each formation bursts for 0.38s from its own start time, and the burst fades as (1 −
			// bu)^1.35.
			float st = SHATTER_PRE_CRACK + fc.shatterOffset;
			if (shT < st || shT > st + 0.38f) {
				continue;
			}
			float dt = shT - st;
			float bu = dt / 0.38f;
			float ba = (float) Math.pow( 1f - bu, 1.35 );
			float fcx = fc.cx, fcy = fc.cy - 8f;
			// Bigger formations draw bigger flashes and rings: scale 1.25, 1.0 or 0.75 by cell
			// count.
			float scale = fc.cellCount >= 4 ? 1.25f : (fc.cellCount >= 2 ? 1.0f : 0.75f);
			int[] ramp = GEM_RAMPS[Math.floorMod( fc.rampIdx, GEM_RAMPS.length )];

			// White flash on detonation (larger for larger formations)
			if (bu < 0.45f) {
				// The white flash covers the first 45% of the burst and shrinks with its own fade.
				float fa = (float) Math.pow( 1f - bu / 0.45f, 1.2 );
				back.diamond( fcx, fcy, 6f * scale * fa, 6f * scale * fa, (float) (Math.PI / 4), C_INK, 0.55f * fa );
				frontGlow.starFlare( fcx, fcy, 15f * scale * fa, 15f * scale * fa, ramp[3], 0.9f * fa, (float) (Math.PI / 4), 1.6f * scale * fa );
				front.starFlare( fcx, fcy, 13.5f * scale * fa, 13.5f * scale * fa, C_WHT, 0.98f * fa, 0f, 1.4f * scale * fa );
			}

			float e4 = 1f - (float) Math.pow( 1f - SmoothCanvas.clamp( bu ), 4.0 );
			// The ring radius grows from 4 px to 4 + 20·scale px with a quartic ease-out; the arcs
			// also rotate by up to 0.5 rad as the burst goes on.
			float er = 4f + e4 * 20f * scale;
			// expanding crescent wash
			float tiltB = fc.id % 2 == 0 ? 0.25f : -0.22f;
			frontGlow.crescentArc( fcx, fcy, er, er * 0.68f, -0.50f + bu * 0.50f, 1.15f + bu * 0.50f,
				2.2f * scale * ba, ramp[2], 0.88f * ba, 14, 0.45f, tiltB );
			frontGlow.crescentArc( fcx, fcy, er * 0.92f, er * 0.62f,
				2.7415926f + bu * 0.50f, 4.241593f + bu * 0.50f,
				1.8f * scale * ba, ramp[5], 0.84f * ba, 14, 0.45f, tiltB );
			front.crescentArc( fcx, fcy, er * 0.96f, er * 0.65f, -0.30f + bu * 0.50f, 0.95f + bu * 0.50f,
				0.95f * scale * ba, C_WHT, 0.90f * ba, 14, 0.45f, tiltB );
		}

		// Glass needles
		for (ShatterNeedle nd : razorNeedles) {
			// Needles live 0.40s and shrink in length and width as they fade.
			if (shT < nd.delay || shT > nd.delay + 0.40f) {
				continue;
			}
			float dt = shT - nd.delay;
			float u = dt / 0.40f;
			float a = (float) Math.pow( 1f - u, 1.35 );
			// Needles slow by up to 35% and fall only slightly (12·dt²), so they fly mostly
			// straight.
			float px = nd.x0 + nd.vx * dt * (1f - 0.35f * u);
			float py = nd.y0 + nd.vy * dt * (1f - 0.35f * u) + 12f * dt * dt;
			int[] ramp = GEM_RAMPS[nd.rampIdx];
			// The streak tail trails along the velocity by 0.045s of travel and shortens as alpha
			// fades.
			float tx = px - nd.vx * 0.045f * a;
			float ty = py - nd.vy * 0.045f * a;
			frontGlow.line( tx, ty, px, py, ramp[2], 0.72f * a, 0.9f * a + 0.25f );
			front.diamond( px, py, nd.len * 0.5f * (0.4f + 0.6f * a), nd.wid * 0.5f * a, nd.ang, C_WHT, 0.95f * a );
		}

		// Larger faceted chunks
		for (ShatterChunk ch : bigChunks) {
			// Chunks live 0.58s and fall harder (26·dt²); their size shrinks to 45% as they fade.
			if (shT < ch.delay || shT > ch.delay + 0.58f) {
				continue;
			}
			float dt = shT - ch.delay;
			float u = dt / 0.58f;
			float a = (float) Math.pow( 1f - u, 1.30 );
			float px = ch.x0 + ch.vx * dt * (1f - 0.32f * u);
			float py = ch.y0 + ch.vy * dt + 26f * dt * dt;
			drawFacetedChunk( px, py, ch.sz * (0.45f + 0.55f * a), ch.ang0 + ch.vrot * dt, ch.rampIdx, a );
		}

		// Glitter motes with secondary sparkle
		for (ShatterDust sd : glitterDust) {
			// Dust lives 0.62s, slows by up to 45% and falls slowly (6·dt²).
			if (shT < sd.delay || shT > sd.delay + 0.62f) {
				continue;
			}
			float dt = shT - sd.delay;
			float u = dt / 0.62f;
			float a = (float) Math.pow( 1f - u, 1.45 );
			float px = sd.x0 + sd.vx * dt * (1f - 0.45f * u);
			float py = sd.y0 + sd.vy * dt + 6f * dt * dt;
			int[] ramp = GEM_RAMPS[sd.rampIdx];
			// Twinkle factor between 0.1 and 1.0, phase-shifted by each mote's start x so motes
			// don't blink together.
			float tw = 0.55f + 0.45f * (float) Math.sin( shT * 14f + sd.x0 );
			front.diamond( px, py, sd.sz * 0.7f * a, sd.sz * 0.45f * a, dt * 4f + sd.y0, ramp[4], 0.85f * a * tw );
			frontGlow.diamond( px, py, sd.sz * 0.9f * a, sd.sz * 0.6f * a, dt * 4f + sd.y0, ramp[3], 0.65f * a * tw );
		}
	}

	private void drawFacetedChunk( float cx, float cy, float sz, float ang, int rampIdx, float alpha ) {
		// Nearly invisible or tiny chunks (size 0.4 or less) are skipped.
		if (alpha <= 0.02f || sz <= 0.4f) {
			return;
		}
		int[] ramp = GEM_RAMPS[rampIdx];
		float ca = (float) Math.cos( ang );
		float sa = (float) Math.sin( ang );
		// A fixed five-point outline scaled by sz is rotated by ang around the chunk center into
		// qx/qy.
		float[] lx = { sz * 1.15f, sz * 0.25f, -sz * 0.85f, -sz * 0.95f, sz * 0.15f };
		float[] ly = { 0f, sz * 0.55f, sz * 0.35f, -sz * 0.30f, -sz * 0.52f };
		for (int i = 0; i < 5; i++) {
			qx[i] = cx + lx[i] * ca - ly[i] * sa;
			qy[i] = cy + lx[i] * sa + ly[i] * ca;
		}
		front.poly( qx, qy, 5, ramp[2], 0.84f * alpha );
		// Java reads the qx/qy arguments before fillQuad overwrites the buffer, so reusing the
		// outline points here is sound. A light glow quad and a dark quad split the chunk through
		// its center, and a white diagonal crosses it.
		fillQuad( frontGlow, qx[0], qy[0], qx[1], qy[1], qx[2], qy[2], cx, cy,
			ramp[4], 0.88f * alpha );
		fillQuad( front, qx[0], qy[0], cx, cy, qx[3], qy[3], qx[4], qy[4],
			ramp[0], 0.72f * alpha );
		front.line( qx[0], qy[0], qx[2], qy[2], C_WHT, 0.92f * alpha, 0.30f );
	}

	/* ── polygon fill helpers ────────────────────────────────────── */

	private void fillTri( SmoothCanvas c, float x0, float y0, float x1, float y1,
						  float x2, float y2, int rgb, float a ) {
		// Overwrites qx/qy slots 0–2, so any outline a caller has stored there is lost.
		qx[0]=x0; qy[0]=y0; qx[1]=x1; qy[1]=y1; qx[2]=x2; qy[2]=y2;
		c.poly( qx, qy, 3, rgb, a );
	}

	private void fillQuad( SmoothCanvas c,
						   float x0, float y0, float x1, float y1,
						   float x2, float y2, float x3, float y3,
						   int rgb, float a ) {
		qx[0]=x0; qy[0]=y0; qx[1]=x1; qy[1]=y1; qx[2]=x2; qy[2]=y2; qx[3]=x3; qy[3]=y3;
		c.poly( qx, qy, 4, rgb, a );
	}

	private void gradQuad( SmoothCanvas c,
						   float b0x, float b0y, float b1x, float b1y,
						   float t1x, float t1y, float t0x, float t0y,
						   int colBot, float aBot, int colTop, float aTop, int steps ) {
		// Fills the quad as steps bands from the bottom edge (b0–b1) to the top edge (t0–t1),
		// coloring each band at its middle parameter; e.g. with 10 steps the first band uses 0.05.
		for (int i = 0; i < steps; i++) {
			float u0 = (float) i / steps, u1 = (float) (i + 1) / steps, um = (u0 + u1) * 0.5f;
			fillQuad( c,
				lerp( b0x, t0x, u0 ), lerp( b0y, t0y, u0 ),
				lerp( b1x, t1x, u0 ), lerp( b1y, t1y, u0 ),
				lerp( b1x, t1x, u1 ), lerp( b1y, t1y, u1 ),
				lerp( b0x, t0x, u1 ), lerp( b0y, t0y, u1 ),
				lerpRgb( colBot, colTop, um ),
				lerp( aBot, aTop, um ) );
		}
	}

	/* ── utility ─────────────────────────────────────────────────── */

	private static float lerp( float a, float b, float t ) { return a + (b - a) * t; }

	/** Slight overshoot at end of growth. */
	private static float easeOutBackMild( float t ) {
		// 1 + 2.06u³ + 1.06u² with u = t − 1: 0 at t = 0 and 1 at t = 1, rising slightly above 1
		// near the end. E.g. t = 0.8 gives 1 − 0.0165 + 0.0424 ≈ 1.026.
		t = SmoothCanvas.clamp( t );
		final float s = 1.06f;
		float u = (t - 1f);
		return 1f + (s + 1f) * u * u * u + s * u * u;
	}

	/**
	 * Clamps t to 0..1 and rounds each RGB channel; the top byte of the result is always 0, e.g.
	 * 0x000000 to 0x0000FF at 0.5 gives 0x000080.
	 */
	private static int lerpRgb( int c0, int c1, float t ) {
		t = SmoothCanvas.clamp( t );
		int r0 = (c0 >> 16) & 0xff, g0 = (c0 >> 8) & 0xff, b0 = c0 & 0xff;
		int r1 = (c1 >> 16) & 0xff, g1 = (c1 >> 8) & 0xff, b1 = c1 & 0xff;
		int r = Math.round( r0 + (r1 - r0) * t );
		int g = Math.round( g0 + (g1 - g0) * t );
		int b = Math.round( b0 + (b1 - b0) * t );
		return (r << 16) | (g << 8) | b;
	}

}
