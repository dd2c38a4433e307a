/*
 * Renders the magnetic-collapse effect on the CPU, one RGBA frame at a time. For each pixel,
 * render builds a source coordinate by stacking several offsets: a gather twist, two spiralling
 * field warps, simulation displacement, a shock ring, pressure, a crush squeeze and the burst
 * wave. It then samples the terrain there and paints dimming, gas particles, seams, the crush rim,
 * burst bands, the sphere, inversion and the flash on top. Radial per-pixel geometry comes from
 * one cached Geometry instance keyed on size and magnet centre. Scratch arrays, the loaded
 * simulation frame and the Frame object are reused and shared by render and charState, so one
 * instance must not serve two threads at once.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

/**
 * CPU renderer for the magnetic-collapse effect. For a given playback time it
 * warps the terrain image around the magnet centre, layers the gas particles,
 * seams, crush mask, rims, burst wave, sphere and flash on top, and writes one
 * RGBA8 frame. {@link #charState} gives the matching per-character offsets.
 */
public final class MagneticCollapseModel {

	/**
	 * Converts effect time to a simulation frame index through rint(t * FPS), and steps the shake
	 * sign once per frame.
	 */
	public static final float FPS = 30;
	/** Lead-in before sim t=0, main duration and total length (seconds). */
	public static final double PRE = 0.6;      // 18/30
	public static final double DUR = 3.6;      // 108/30
	/**
	 * Playback time runs from 0 to TOTAL. timeline treats values below PRE as lead-in and
	 * subtracts PRE from the rest.
	 */
	public static final double TOTAL = PRE + DUR;

	/**
	 * Phase boundaries in effect seconds. The fields spiral in until T_MEET, the gather stays at
	 * full strength from T_HOLD to T_REL, and the release at T_REL opens the crush region and the
	 * shock ring.
	 */
	static final double T_MEET = 0.62, T_HOLD = 0.80, T_REL = 0.86;
	/**
	 * prog builds from 1.16 s to T_IMP. After T_IMP the crush radius collapses, the burst wave
	 * starts at T_END0, and relAmt has fallen to zero by T_END1.
	 */
	static final double T_END0 = 2.40, T_END1 = 2.75, T_IMP = 2.22, PER = 0.6;

	/** Per-particle tables for one gas layer. */
	public static final class Particles {
		/**
		 * These arrays are read in parallel, indexed by particle. gasLayer loops over a0.length,
		 * so every other array must be at least that long. a0 is added to the launch angle, ph
		 * offsets the life cycle, rate scales time into cycles, lv times visibility picks the
		 * palette shade, and ord sets the field strength at which the particle appears.
		 */
		public final double[] a0, ph, rate, lv, ord;
		/**
		 * Marks particles drawn as a 2x2 block when their effective brightness exceeds 0.60.
		 */
		public final boolean[] big;

		/**
		 * Keeps references to the given arrays, so later edits by the caller show up in subsequent
		 * gasLayer calls.
		 */
		public Particles(double[] a0, double[] ph, double[] rate, double[] lv, boolean[] big, double[] ord) {
			this.a0 = a0; this.ph = ph; this.rate = rate; this.lv = lv; this.big = big; this.ord = ord;
		}
	}

	/**
	 * N = W*H. Every per-pixel array is row-major with index y*W+x.
	 */
	public final int W, H, N;
	/** magnet centre in pixel space. */
	public final double mx, my;
	/**
	 * Terrain channels are read as 0..1 levels: luma scales them by 255, and b8 clamps to 0..1
	 * before quantizing.
	 */
	private final float[] terR, terG, terB;
	/**
	 * A wall pixel is never used as a sampling source; its own pixel is used instead. Seams, the
	 * mask, burst bands and particles also skip walls.
	 */
	private final boolean[] wall;
	/**
	 * Per-pixel blend between no warp (0) and the full computed warp (1), applied just before the
	 * terrain is sampled.
	 */
	private final float[] wallDamp;
	/**
	 * A 128x128 periodic texture read only through wrapBilin, so it needs at least 16384 entries.
	 */
	private final float[] gas;
	private final Particles partR, partB;
	private final Sim sim;
	/** Source of the per-frame displacement fields. */
	public interface Sim {
		/** first available frame index. */
		int first();
		/** last available frame index. */
		int last();
		/** fills {@code dphx}, {@code dphy}, {@code drr} for frame {@code si}. */
		void frame(int si, float[] dphx, float[] dphy, float[] drr);
	}
	/**
	 * When true, render shifts the finished frame by a decaying integer offset after the release
	 * and after the burst start.
	 */
	public boolean rollShake = false;

	// ---- radial geometry (shared via Geometry) -------------------------------
	private final double[] MX, MY, MR, NX, NY, TH, E55, E38;
	/** per-crack angular falloff, indexed (crack, pixel). */
	private final float[][] CRK, CRK2;
	// ---- per-frame scratch ---------------------------------------------------
	private final double[] jxx, jxy, jyx, jyy; // Jacobian fields (edge-gated)
	/**
	 * edge marks mask pixels with at least one 4-neighbour outside the mask. inr marks non-wall
	 * pixels inside the burst wave.
	 */
	private final boolean[] edge, inr;
	/**
	 * sx/sy hold the warped source before wall damping and SX/SY after it. rrm is the perturbed
	 * radius compared with R0 to form the crush mask.
	 */
	private final double[] sx, sy, SX, SY, rrm, wR, wB; // warped src + band weights
	/**
	 * e is reused by several passes for gradient magnitude. The burst arrays are valid only while
	 * the burst window is active.
	 */
	private final double[] e, burstRadius, burstDist;
	private final float[] luma, cr, cg, cb;
	/**
	 * Filled by loadSim from the current simulation frame, or zeroed when the frame index is
	 * outside the Sim range.
	 */
	private final float[] dphx, dphy, drr;
	/**
	 * mb collects burst-band pixels; the white-flash stage reads it to tint those pixels
	 * differently.
	 */
	private final boolean[] mask, mb;
	/**
	 * MIN_VALUE never equals a rint-derived index in practice, so the first loadSim call always
	 * fetches.
	 */
	private int simLoaded = Integer.MIN_VALUE;

	// =====================================================================
	// construction
	// =====================================================================

	public MagneticCollapseModel(int w, int h, double mx, double my,
								 float[] terRGB, boolean[] wall, float[] wallDamp, float[] gas,
								 Particles partR, Particles partB, Sim sim) {
		this.W = w; this.H = h; this.N = w * h;
		this.mx = mx; this.my = my;
		this.terR = new float[N]; this.terG = new float[N]; this.terB = new float[N];
		// terRGB is interleaved r,g,b per pixel and must hold at least 3*N values. It is copied
		// into separate planes.
		for (int i = 0; i < N; i++) { terR[i]=terRGB[i*3]; terG[i]=terRGB[i*3+1]; terB[i]=terRGB[i*3+2]; }
		this.wall = wall; this.wallDamp = wallDamp; this.gas = gas;
		this.partR = partR; this.partB = partB; this.sim = sim;

		// Models with the same size and centre share these read-only arrays instead of rebuilding
		// them.
		Geometry g = Geometry.get(w, h, mx, my);
		MX = g.MX; MY = g.MY; MR = g.MR; NX = g.NX; NY = g.NY; TH = g.TH;
		E55 = g.E55; E38 = g.E38; CRK = g.CRK; CRK2 = g.CRK2;
		// All scratch buffers are allocated once here, so render allocates only small palette
		// arrays per frame.
		jxx = new double[N]; jxy = new double[N]; jyx = new double[N]; jyy = new double[N];
		edge = new boolean[N]; inr = new boolean[N]; sx = new double[N]; sy = new double[N];
		SX = new double[N]; SY = new double[N]; rrm = new double[N]; wR = new double[N]; wB = new double[N];
		e = new double[N]; burstRadius = new double[N]; burstDist = new double[N];
		luma = new float[N]; cr = new float[N]; cg = new float[N]; cb = new float[N];
		dphx = new float[N]; dphy = new float[N]; drr = new float[N];
		mask = new boolean[N]; mb = new boolean[N];
	}

	/** Radial geometry that depends only on (w,h,mx,my); the most recently
	 *  built instance is cached and shared by every model with the same key. */
	static final class Geometry {
		/**
		 * The cache key. get compares all four values exactly, so any difference in the centre's
		 * doubles forces a rebuild.
		 */
		final int W, H; final double mx, my;
		final double[] MX, MY, MR, NX, NY, TH, E55, E38;
		final float[][] CRK, CRK2;
		private Geometry(int w, int h, double mx, double my) {
			this.W = w; this.H = h; this.mx = mx; this.my = my;
			int N = w * h;
			MX = new double[N]; MY = new double[N]; MR = new double[N];
			NX = new double[N]; NY = new double[N]; TH = new double[N];
			E55 = new double[N]; E38 = new double[N];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int i = y * w + x;
					// Offset from the magnet centre to the pixel centre; the +0.5 places samples
					// at pixel centres.
					MX[i] = x + 0.5 - mx; MY[i] = y + 0.5 - my;
					// The 1e-5 keeps NX/NY finite when a pixel centre lands exactly on the magnet.
					MR[i] = Math.hypot(MX[i], MY[i]) + 1e-5;
					NX[i] = MX[i] / MR[i]; NY[i] = MY[i] / MR[i];
					// Angle in -π..π, used for crack falloff and for the angular texture
					// coordinate of the burst wave.
					TH[i] = Math.atan2(MY[i], MX[i]);
					// Exponential falloffs used by the gather warp: E55 scales the zoom and E38
					// the twist. At MR=55, E55 = e^-1 ≈ 0.368.
					E55[i] = Math.exp(-MR[i] / 55.0); E38[i] = Math.exp(-MR[i] / 38.0);
				}
			}
			// One row of N floats per crack, holding its angular weight at every pixel.
			CRK = new float[CRACKS.length][N];
			CRK2 = new float[CRACKS2.length][N];
			for (int i = 0; i < N; i++) {
				// The weight is 1 on the crack angle and falls linearly to 0 at the half-width,
				// then is raised to 1.1. For crack 0 (angle 0.42, half-width 0.30), a pixel at
				// angle 0.57 gives 1 - 0.15/0.30 = 0.5, and 0.5^1.1 ≈ 0.467.
				for (int c = 0; c < CRACKS.length; c++)
					CRK[c][i] = (float) Math.pow(Math.max(0, Math.min(1,
						1 - angDist(TH[i], CRACKS[c][0]) / CRACKS[c][2])), 1.1);
				// The burst cracks use exponent 1.6, which narrows their profile compared with the
				// main cracks.
				for (int c = 0; c < CRACKS2.length; c++)
					CRK2[c][i] = (float) Math.pow(Math.max(0, Math.min(1,
						1 - angDist(TH[i], CRACKS2[c][0]) / CRACKS2[c][2])), 1.6);
			}
		}
		/**
		 * A single-entry cache. Replacing it does not affect models that already copied references
		 * to an older instance.
		 */
		private static Geometry last;
		/**
		 * Synchronized, so concurrent callers never build two instances for the same key at once.
		 * A different key replaces the cached entry.
		 */
		static synchronized Geometry get(int w, int h, double mx, double my) {
			Geometry g = last;
			if (g == null || g.W != w || g.H != h || g.mx != mx || g.my != my)
				last = g = new Geometry(w, h, mx, my);
			return g;
		}
	}

	/** Precompute hook: build (&amp; cache) the radial geometry ahead of use. */
	public static void warmGeometry(int w, int h, double mx, double my) {
		Geometry.get(w, h, mx, my);
	}

	/** Drop the geometry cache. */
	public static void releaseGeometry() {
		// Models already built keep their arrays; the next get call rebuilds.
		synchronized (Geometry.class) { Geometry.last = null; }
	}

	// =====================================================================
	// timeline functions (ss / prog / gatherK / dimAmt / radius / relAmt / squeeze / shock)
	// =====================================================================

	static double ss(double e0, double e1, double x) {
		// Clamped smoothstep: 0 for x ≤ e0, 1 for x ≥ e1, and the cubic 3u²-2u³ in between. For
		// example, ss(0,1,0.25) = 0.0625 * 2.5 = 0.15625.
		double u = Math.min(1, Math.max(0, (x - e0) / (e1 - e0)));
		return u * u * (3 - 2 * u);
	}

	/**
	 * 0 until 1.16 s, reaching 1 at T_IMP. The exponent 1.8 delays the rise: at the midpoint,
	 * 0.5^1.8 ≈ 0.287.
	 */
	static double prog(double t) { return Math.pow(ss(1.16, T_IMP, t), 1.8); }

	/**
	 * Ramps up to 0.55 by T_HOLD, stays at 0.55 until T_REL, then decays quickly: 0.1 s after
	 * release it is 0.55*e^-3 ≈ 0.027.
	 */
	static double gatherK(double t) {
		if (t < T_HOLD) return 0.55 * Math.pow(ss(0, T_HOLD, t), 1.4);
		if (t < T_REL)  return 0.55;
		return 0.55 * Math.exp(-30 * (t - T_REL));
	}

	/**
	 * Builds to 0.55 before the release. It then rests near 0.40 while adding the release bump,
	 * prog and the implosion term, and decays from 0.52 after T_END0.
	 */
	static double dimAmt(double t) {
		if (t < T_REL)  return 0.55 * ss(0.10, T_HOLD, t);
		if (t < T_END0) return 0.40 + 0.13 * Math.exp(-6 * (t - T_REL)) + 0.20 * prog(t) + 0.22 * ss(T_IMP, 2.38, t);
		return 0.52 * Math.exp(-4 * (t - T_END0));
	}

	/**
	 * Crush radius in pixels. It is 0 before the release and rises to 40 within 0.14 s on a
	 * quartic ease-out; at tau=0.07, 40*(1-0.5^4) = 37.5. It shrinks by up to 9 as prog grows,
	 * collapses over 0.18 s after T_IMP, and is clamped at 0.
	 */
	static double radius(double t) {
		if (t < T_REL) return 0;
		double tau = t - T_REL;
		double r = 40 * (1 - Math.pow(1 - Math.min(1, tau / 0.14), 4)) - 9 * prog(t);
		if (t >= T_IMP) r *= Math.pow(1 - Math.min(1, (t - T_IMP) / 0.18), 2.2);
		return Math.max(0, r);
	}

	/**
	 * Ramps 0→1 within 0.05 s of the release and fades out between T_END0 and T_END1.
	 */
	static double relAmt(double t) { return ss(T_REL, T_REL + 0.05, t) * (1 - ss(T_END0, T_END1, t)); }

	/**
	 * Compression strength inside the crush region: up to 0.4 from the release ramp plus up to 0.5
	 * from prog.
	 */
	static double squeeze(double t) {
		if (t < T_REL) return 0;
		return ss(T_REL, T_REL + 0.5, t) * 0.4 + 0.5 * prog(t);
	}

	/**
	 * Returns null before the release. After it, the ring offset grows from 4 to 50 px over 0.35
	 * s, while the amplitude 20*e^(-3 tau) decays but never reaches zero.
	 */
	static double[] shock(double t) {   // {r_off, amp} or null
		if (t < T_REL) return null;
		return new double[]{4 + 46 * Math.min(1, (t - T_REL) / 0.35), 20 * Math.exp(-3 * (t - T_REL))};
	}

	// =====================================================================
	// crack tables: {angle, gain, angular half-width, onset delay}
	// =====================================================================

	private static final double[][] CRACKS = {
		{0.42,6,0.30,0.00},{1.30,4,0.22,0.06},{2.15,7,0.34,0.02},{3.00,3,0.20,0.10},
		{3.70,5,0.28,0.04},{4.60,4,0.24,0.08},{5.30,6,0.30,0.03},
	};
	/** cracks of the burst wave (onset relative to the burst). */
	private static final double[][] CRACKS2 = {
		{0.10,26,0.06,0.00},{0.95,14,0.05,0.03},{1.80,30,0.07,0.01},{2.60,12,0.05,0.05},
		{3.30,24,0.06,0.02},{4.20,16,0.05,0.04},{4.90,28,0.07,0.00},{5.70,11,0.05,0.06},
	};

	/**
	 * IEEEremainder wraps the difference into -π..π, so the result is the shortest angular
	 * distance, in 0..π.
	 */
	private static double angDist(double a, double b) { double d = Math.IEEEremainder(a - b, Math.PI * 2); return Math.abs(d); }

	// per-frame crack gains
	private final double[] crkG = new double[CRACKS.length], crk2G = new double[CRACKS2.length];

	/**
	 * Each crack ramps in over 0.14 s after its own onset delay. The implosion term boosts it by
	 * up to 1.5x, and it is scaled by radius/35, capped at 1, so cracks shrink with the crush
	 * radius. Only crkG is filled here.
	 */
	private void crackGains(double t) {
		double rad = Math.min(1, radius(t) / 35);
		for (int c = 0; c < CRACKS.length; c++) {
			crkG[c] = t < T_REL ? 0 : CRACKS[c][1]
				* ss(T_REL + CRACKS[c][3], T_REL + CRACKS[c][3] + 0.14, t)
				* (1 + 0.5 * ss(1.16, T_IMP, t)) * rad;
		}
	}

	/** max over cracks of gain * angular falloff at pixel i. */
	private double crackField(int i) {
		// Cracks with zero gain are skipped. With all gains zero, as before the release, the
		// result is 0.
		double out = 0;
		for (int c = 0; c < CRACKS.length; c++)
			if (crkG[c] != 0) out = Math.max(out, crkG[c] * CRK[c][i]);
		return out;
	}

	/**
	 * tau is measured from the burst start. Each burst crack ramps in over 0.12 s after its delay.
	 */
	private void crack2Gains(double tau) {
		for (int c = 0; c < CRACKS2.length; c++)
			crk2G[c] = CRACKS2[c][1] * ss(CRACKS2[c][3], CRACKS2[c][3] + 0.12, tau);
	}

	/** same as {@link #crackField} for the burst-wave cracks. */
	private double b2Cracks(int i) {
		double out = 0;
		for (int c = 0; c < CRACKS2.length; c++)
			if (crk2G[c] != 0) out = Math.max(out, crk2G[c] * CRK2[c][i]);
		return out;
	}

	// =====================================================================
	// one rendered frame -> 8-bit RGBA
	// =====================================================================

	// field start offsets relative to the magnet centre
	private double r0x = -46 * Math.cos(0.35), r0y = -46 * Math.sin(0.35) * 0.8;
	private double b0x =  46 * Math.cos(0.35), b0y =  46 * Math.sin(0.35) * 0.8;
	/**
	 * When false, render skips the colour inversion, but Frame.invert still reports the inversion
	 * window.
	 */
	public boolean invertInModel = true;
	public boolean darkFlash = false;       // write the flash into flashOverlay instead of the frame
	/**
	 * Packed RGBA per pixel, reallocated when its length differs from N. flashOverlayValid is true
	 * only for the frame just rendered, when that frame used the dark-flash path.
	 */
	public int[] flashOverlay; public boolean flashOverlayValid = false;

	public void setFieldStarts(double rx, double ry, double bx, double by) {
		r0x = rx; r0y = ry; b0x = bx; b0y = by;
	}
	/**
	 * Start radii of the red and blue fields. fields() eases them toward 32 during the first part
	 * of the spiral.
	 */
	private double r0R = 32, b0R = 32;

	public void setFieldStartRadii(double rR, double bR) { r0R = rR; b0R = bR; }

	/** Start level of the lead-in fade; 0 = use the plain lead-in ramp. */
	public double preFadeFrom = 0;

	/**
	 * Passing NaN for preT selects the plain preK ramp, even when preFadeFrom is set.
	 */
	double[][] fields(double t, double preK) { return fields(t, preK, Double.NaN); }

	/** Two magnetic fields as [x,y,kind,R,A] (kind 0 = repulse red,
	 *  1 = attract blue). preK>=0 selects the static lead-in fields. */
	double[][] fields(double t, double preK, double preT) {
		// Lead-in: both fields sit at their start offsets with amplitude 0.85 times the ramp. When
		// preFadeFrom > 0 and preT is known, the ramp is a smoothstep from preFadeFrom to 1 over
		// the lead-in fraction; for example, preT = -0.3 gives (−0.3+0.6)/0.6 = 0.5.
		if (preK >= 0)
			return new double[][]{{mx + r0x, my + r0y, 0, r0R, 0.85 * ((preFadeFrom > 0 && !Double.isNaN(preT)) ? ss(preFadeFrom, 1, (preT + PRE) / PRE) : preK)},
								  {mx + b0x, my + b0y, 1, b0R, 0.85 * ((preFadeFrom > 0 && !Double.isNaN(preT)) ? ss(preFadeFrom, 1, (preT + PRE) / PRE) : preK)}};
		// From T_HOLD on there are no fields, and the callers' loops over the result run zero
		// times.
		if (t >= T_HOLD) return new double[0][];
		// fields spiral inwards until they meet, then shrink and fade out by T_HOLD
		double u = Math.min(1, t / T_MEET);
		// e eases the spiral progress. The rotation is scaled by (1-e), so both offsets shrink to
		// zero at T_MEET and the fields meet at the magnet centre.
		double e = Math.pow(u, 1.7);
		double rot = 8.168140899333462 * e, rc = Math.cos(rot) * (1 - e), rs = Math.sin(rot) * (1 - e);
		// k fades the fields between meeting and T_HOLD. w eases the start radii toward 32 during
		// the first 45% of the spiral.
		double k = ss(T_MEET, T_HOLD, t), w = ss(0, 0.45, u);
		// For example, with r0R=32 at the meeting point (w=1, e=1, k=0), the radius is 32-14 = 18.
		// It shrinks to 40% of its value by T_HOLD.
		double RfR = (r0R + (32 - r0R) * w - 14 * e) * (1 - 0.6 * k), RfB = (b0R + (32 - b0R) * w - 14 * e) * (1 - 0.6 * k);
		// Amplitude grows from 0.85 to 1.3 over the spiral, then falls to 0 as k reaches 1.
		double A = (1 - k) * (0.85 + 0.45 * e);
		double ry = r0y / 0.8, by = b0y / 0.8;   // undo the vertical squash before rotating
		// Each offset is rotated by rot, scaled by (1-e), and the vertical component is squashed
		// by 0.8 again.
		return new double[][]{{mx + r0x * rc - ry * rs, my + (r0x * rs + ry * rc) * 0.8, 0, RfR, A},
							  {mx + b0x * rc - by * rs, my + (b0x * rs + by * rc) * 0.8, 1, RfB, A}};
	}

	private double wrapBilin(double u, double v) {
		// 128x128 periodic bilinear lookup into the gas texture
		int n = 128; u -= Math.floor(u / n) * n; v -= Math.floor(v / n) * n;
		int x0 = (int) Math.floor(u), y0 = (int) Math.floor(v);
		// floorMod keeps the indices in 0..127 even when floating-point rounding leaves u or v
		// equal to n.
		double fx = u - x0, fy = v - y0; x0 = Math.floorMod(x0, n); y0 = Math.floorMod(y0, n);
		// The right and lower neighbours wrap, so the texture tiles seamlessly.
		int x1 = (x0 + 1) % n, y1 = (y0 + 1) % n;
		return (gas[y0 * n + x0] * (1 - fx) + gas[y0 * n + x1] * fx) * (1 - fy)
			 + (gas[y1 * n + x0] * (1 - fx) + gas[y1 * n + x1] * fx) * fy;
	}

	private static double hash01(double i, double j) {
		// Deterministic pseudo-random value in [0,1). The same (i, cycle) pair gives the same
		// value on every frame, so particles stay stable within a cycle.
		double v = Math.sin(i * 12.9898 + j * 78.233) * 43758.5453; return v - Math.floor(v);
	}

	/** Per-frame timeline state derived from the playback time. */
	public static final class Frame {
		/** effect time after the holds are applied */
		public double t;
		/** effect time without the holds */
		public double real;
		/** lead-in ramp 0..1, negative outside the lead-in */
		public double preK = -1;
		/** time relative to the end of the lead-in; NaN outside it */
		public double preT = Double.NaN;
		/**
		 * white marks the flash window, and whiteIndex counts flash frames from 0. invert marks
		 * the inversion window just after the release.
		 */
		public boolean white; public int whiteIndex; public boolean invert;
		/**
		 * These cache relAmt, gatherK, dimAmt, radius and prog evaluated at the held time t.
		 */
		public double a, k, dm, R0, pg;
	}

	/** Maps playback time (lead-in included) to the effect timeline. */
	public static Frame timeline(double total, Frame out) {
		// A null out allocates a new Frame; otherwise out is overwritten and returned.
		if (out == null) out = new Frame();
		double t;
		// During the lead-in, effect time is pinned at 0, preK ramps 0→1, and preT is negative.
		// For example, total=0.3 gives u=0.5, preK=0.5 and preT=-0.3.
		if (total < PRE) { double u = total / PRE; out.preK = ss(0, 1, u); out.preT = total - PRE; t = 0; }
		else { out.preK = -1; out.preT = Double.NaN; t = total - PRE; }
		out.real = t;
		// hold a few frames after the release and before the burst
		if (t >= 0.9299999999999999) t = Math.max(0.9299999999999999, t - 3 / 30.0);
		double tsq = 2.3666666666666667;
		// This hold applies after the first one, so the shifts add up. Real 2.6 becomes 2.5, and
		// then max(2.3667, 2.4333) = 2.4333.
		if (t >= tsq) t = Math.max(tsq, t - 3 / 30.0);
		out.t = t;
		out.white = t >= 2.4 && t < 2.533333333333333;
		out.whiteIndex = out.white ? (int) Math.rint((t - 2.4) * 30.0) : -1;
		out.invert = t >= T_REL && t < 0.9266666666666666;
		out.a = relAmt(t);
		// Between T_HOLD and T_REL the gather strength is evaluated at T_HOLD.
		double tEff = (t >= T_HOLD && t < T_REL) ? T_HOLD : t;
		out.k = gatherK(tEff); out.dm = dimAmt(t); out.R0 = radius(t); out.pg = prog(t);
		return out;
	}

	/**
	 * Shared by render and charState. The Frame that timeline returns through it is overwritten on
	 * the next call.
	 */
	private final Frame fr = new Frame();   // reused scratch frame

	/**
	 * outRGBA must hold at least N ints. Each int is packed as R<<24 | G<<16 | B<<8 | 0xFF, with
	 * pixels taken from the colour planes after the optional shake offset.
	 */
	public void render(double total, int[] outRGBA) {
		Frame f = timeline(total, fr);
		double t = f.t, real = f.real;
		boolean WHITE = f.white;
		// mb is cleared every frame because only the burst block sets it, and the flash reads it
		// afterwards.
		Arrays.fill(mb, false);

		// The index is capped at sim.last(). Indices below sim.first() make loadSim zero the
		// displacement fields.
		int si = (int) Math.min(Math.rint(t * FPS), sim.last());
		loadSim(si);

		boolean invert = f.invert;
		double tEff = (t >= T_HOLD && t < T_REL) ? T_HOLD : t;
		double a = f.a, k = f.k;
		double[][] flds = fields(tEff, f.preK, f.preT);

		// ---- gather twist + field warp -> source coordinates (sx,sy)
		for (int i = 0; i < N; i++) {
			// The gather rotates each pixel's offset by tw and scales it by 1+k*E55, so samples
			// come from farther out and the image looks pulled and twisted toward the centre. At
			// the centre with k=0.55, the scale is 1.55 and the twist 0.88 rad. The -0.5 converts
			// back from pixel-centre to index coordinates.
			double w = E55[i], tw = k * 1.6 * E38[i], ct = Math.cos(tw), st = Math.sin(tw);
			sx[i] = mx + (MX[i] * ct - MY[i] * st) * (1 + k * w) - 0.5;
			sy[i] = my + (MX[i] * st + MY[i] * ct) * (1 + k * w) - 0.5;
			// Seam weights are accumulated by the field loop below, so they start from zero.
			wR[i] = 0; wB[i] = 0;
		}
		// Seam colouring fades in over the 0.18 s before the fields meet.
		double seamK = ss(T_MEET - 0.18, T_MEET, tEff);
		for (double[] fl : flds) {
			double ox = fl[0], oy = fl[1], Rf = fl[3], A = fl[4]; boolean R = fl[2] == 0;
			int i = 0;
			for (int y = 0; y < H; y++) for (int x = 0; x < W; x++, i++) {
				double dx = x + 0.5 - ox, dy = y + 0.5 - oy, d = Math.hypot(dx, dy) + 1e-3;
				// prof = x·e^(1-x) with x = d/Rf peaks at 1 where d = Rf. At d = 2Rf it is 2/e ≈
				// 0.736.
				double prof = d / Rf * Math.exp(1 - d / Rf);
				// Repulse: the sample moves toward the field centre by up to 9*A px, which
				// displaces the image outward.
				if (R) { sx[i] -= dx / d * 9 * A * prof; sy[i] -= dy / d * 9 * A * prof; }
				else {
					// Attract: the offset is swirled by up to 1.1*A rad near the centre, and the
					// sample is moved outward, which draws the image inward.
					double pull = 9 * A * prof, sw = 1.1 * A * Math.exp(-d / (Rf * 0.8));
					double cs = Math.cos(sw), sn = Math.sin(sw);
					double rx = dx * cs - dy * sn, ry = dx * sn + dy * cs;
					sx[i] += rx - dx + dx / d * pull; sy[i] += ry - dy + dy / d * pull;
				}
				// Gaussian seam weight in d/(1.15 Rf), scaled by amplitude and seamK. It is kept
				// separately per field colour.
				double q = d / (Rf * 1.15), wv = A * Math.exp(-q * q) * seamK;
				if (R) wR[i] += wv; else wB[i] += wv;
			}
		}

		// ---- sim displacement + crush radius field (rrm) ---------------------
		double R0 = f.R0, pg = f.pg;
		crackGains(t);
		int i = 0;
		for (int y = 0; y < H; y++) for (int x = 0; x < W; x++, i++) {
			// Simulation displacement counts fully inside the crush radius and falls with a 6 px
			// e-folding outside it. It is zero before the release because a is 0 then.
			double tw = a > 0 ? 0.30 * Math.exp(-Math.max(0, MR[i] - R0) / 6) : 0;
			sx[i] += clip(dphx[i], -4, 4) * tw; sy[i] += clip(dphy[i], -4, 4) * tw;
			// rrm perturbs the radius by the clipped simulation radial term and subtracts crack
			// gains, so the crush reaches farther along crack angles. A crack gain of 6 with
			// falloff 0.5 pulls rrm 3 px lower.
			rrm[i] = MR[i] + clip(0.35 * (1 - 0.7 * pg) * drr[i], -3, 3) - crackField(i);
		}
		// shock ring and outside pressure
		{
			// After T_END0 the shock ring is measured from the centre rather than from R0.
			double rblk = t < T_END0 ? R0 : 0;
			double[] sh = shock(t);
			if (sh != null) for (int z = 0; z < N; z++) {
				double zz = (rrm[z] - (rblk + sh[0])) / 7;
				// The ring is a Gaussian of width 7 in rrm units, applied only outside rblk.
				// Subtracting along the outward normal pushes the image outward.
				double ring = Math.exp(-0.5 * zz * zz) * (rrm[z] > rblk ? 1 : 0);
				sx[z] -= NX[z] * sh[1] * ring; sy[z] -= NY[z] * sh[1] * ring;
			}
			// Outside the crush radius, P pushes outward during the release, weakening as prog
			// grows, while Pin pulls inward with prog.
			if (a > 0 && R0 > 1) {
				for (int z = 0; z < N; z++) {
					double out = rrm[z] > R0 ? 1 : 0;
					double P = 5 * a * out * Math.exp(-(rrm[z] - R0) / 16) * (1 - pg);
					double Pin = 7 * pg * out * Math.exp(-(rrm[z] - R0) / 26);
					sx[z] -= NX[z] * (P - Pin); sy[z] -= NY[z] * (P - Pin);
				}
			}
		}
		double tau = t - T_REL;
		if (a > 0 && R0 > 1) {
			double sq = squeeze(t);
			for (int z = 0; z < N; z++) {
				// Inside the crush radius the source is replaced, not offset. The remap rs =
				// R0·rn^(1-0.6sq) samples from farther out, which compresses the content. With
				// sq=0.5 and rn=0.25, rs ≈ 0.379·R0, plus a twist of 1.3·sq·(1-rn)².
				if (rrm[z] < R0) {
					double rn = Math.min(1, Math.max(0, MR[z] / R0)), rs = R0 * Math.pow(rn, 1 - 0.6 * sq);
					double tw = 1.3 * sq * (1 - rn) * (1 - rn), ca = Math.cos(tw), sa = Math.sin(tw);
					sx[z] = mx + (NX[z] * ca - NY[z] * sa) * rs - 0.5; sy[z] = my + (NX[z] * sa + NY[z] * ca) * rs - 0.5;
				}
			}
		}
		// For 0.45 s after the release, samples move inward by up to 22 px, pushing the image
		// outward. The push is zero at the centre, full from 36 px, and fades beyond 110 px.
		if (0 <= tau && tau < 0.45) {
			for (int z = 0; z < N; z++) {
				double SM = 22 * Math.exp(-6.5 * tau) * clip(MR[z] / 36, 0, 1) * Math.exp(-Math.max(0, MR[z] - 110) / 30);
				sx[z] -= NX[z] * SM; sy[z] -= NY[z] * SM;
			}
		}
		// burst wave: wave radius Ro and distance field rrb
		Double tb = (T_END0 <= t && t < 3.02) ? t - T_END0 : null;
		// tb is null outside T_END0..3.02. Ro and rrb then stay null, and the later burst
		// colouring block is skipped.
		double[] Ro = null, rrb = null;
		if (tb != null) {
			// Ro and rrb alias burstRadius and burstDist. They are valid only while tb is non-null and are
			// read again in the burst-wave colouring block.
			Ro = burstRadius; rrb = burstDist; double TB = tb;
			crack2Gains(TB);
			for (int z = 0; z < N; z++) {
				// The wave radius grows from 6 to 106 px over 0.5 s on an ease-out. Fb is a mix of
				// two texture lookups minus 0.5 that ripples the radius; its weight grows to 0.88
				// by 0.5 s.
				double ro = 6 + 100 * (1 - Math.pow(1 - Math.min(1, TB / 0.5), 2.4));
				// The angle maps to 256 texels over the full circle, so the 128-texel texture
				// repeats twice around the ring.
				double THb = TH[z] * 128 / Math.PI;
				double Fb = 0.65 * wrapBilin(THb + 26 * TB, 30 + 48 * TB) + 0.35 * wrapBilin(THb * 2.7 + 51 - 40 * TB, 90 + 70 * TB) - 0.5;
				ro *= 1 + (0.18 + 0.7 * Math.min(1, TB / 0.5)) * 2 * Fb;
				Ro[z] = ro;
				// Same form as rrm, with a wider simulation term (±6) and the burst cracks.
				rrb[z] = MR[z] + clip(0.60 * drr[z], -6, 6) - b2Cracks(z);
				// suction + wave-front ring
				double SM = 24 * Math.exp(-7 * TB) * clip(MR[z] / 30, 0, 1) * clip((ro + 10 - rrb[z]) / 20, 0, 1);
				double zz = (rrb[z] - ro) / 7;
				double fr = 10 * Math.exp(-4 * TB) * Math.exp(-0.5 * zz * zz);
				// SM is full where rrb ≤ ro-10 and zero where rrb ≥ ro+10. fr is a Gaussian of
				// width 7 at the wave front. Both move samples inward, displacing the image
				// outward.
				sx[z] -= NX[z] * (SM + fr); sy[z] -= NY[z] * (SM + fr);
			}
		}

		// ---- apply wall damping, sample the terrain --------------------------
		i = 0;
		for (int y = 0; y < H; y++) for (int x = 0; x < W; x++, i++) {
			double dmp = wallDamp[i];
			// Blends between the pixel's own position and the warped source by wallDamp.
			SX[i] = x + (sx[i] - x) * dmp; SY[i] = y + (sy[i] - y) * dmp;
			// Nearest-pixel lookup: adding 0.5 and flooring rounds, and the result is clamped to
			// the image bounds.
			int ix = (int) clip(Math.floor(SX[i] + 0.5), 0, W - 1), iy = (int) clip(Math.floor(SY[i] + 0.5), 0, H - 1);
			// A source on a wall falls back to the pixel itself, so wall colours are never dragged
			// elsewhere.
			int s = iy * W + ix; if (wall[s]) s = i;
			cr[i] = terR[s]; cg[i] = terG[s]; cb[i] = terB[s];
			// Luma is taken before dimming and overlays, so the later gradient passes see the
			// warped terrain only.
			luma[i] = (cr[i] * 0.299f + cg[i] * 0.587f + cb[i] * 0.114f) * 255f;
		}

		// ---- global dim ------------------------------------------------------
		double dm = f.dm;
		// Dimming is per channel, with blue dimmed least. dm=0.5 gives factors 0.625, 0.6 and 0.7.
		float d0 = (float) (1 - dm * 0.75), d1 = (float) (1 - dm * 0.80), d2 = (float) (1 - dm * 0.60);
		for (int z = 0; z < N; z++) { cr[z] *= d0; cg[z] *= d1; cb[z] *= d2; }

		// ---- gas particles
		double gasK = 1 - ss(0.52, 0.66, tEff);
		// Particles fade out between 0.52 and 0.66 s. During the lead-in they are timed by preT,
		// so they move even though t stays at 0.
		if (gasK > 0) for (double[] fl : flds)
			gasLayer(f.preK >= 0 ? f.preT : tEff, fl[0], fl[1], fl[2] == 0, fl[3], fl[4] * gasK);

		if (flds.length > 0 && seamK > 0) {
			// The gradient of the warped terrain's luma marks edges. The seam weights decide where
			// those edges take field colours.
			gradMag(luma, e);   // edge-based seam colouring
			float[][] rampR = {c(120, 15, 25), c(225, 45, 45), c(255, 170, 140)};
			float[][] rampB = {c(20, 40, 130), c(60, 120, 245), c(200, 230, 255)};
			for (int pass = 0; pass < 2; pass++) {
				double[] wv = pass == 0 ? wR : wB; float[][] ramp = pass == 0 ? rampR : rampB;
				for (int z = 0; z < N; z++) {
					if (wall[z]) continue;
					// The levels are cumulative, so higher q overwrites the lower shade. The blue
					// pass runs second and wins where both qualify.
					double q = e[z] / 38 * wv[z] * 2.6;
					if (q > 0.45) { cr[z] = cr[z] * 0.4f + ramp[0][0] * 0.6f; cg[z] = cg[z] * 0.4f + ramp[0][1] * 0.6f; cb[z] = cb[z] * 0.4f + ramp[0][2] * 0.6f; }
					if (q > 0.8) set(z, ramp[1]);
					if (q > 1.2) set(z, ramp[2]);
				}
			}
			float[] pm = c(165, 80, 245), ph = c(235, 205, 255);
			for (int z = 0; z < N; z++) {
				if (wall[z]) continue;
				// Using the smaller weight limits the purple to pixels where both field seams
				// overlap.
				double qp = e[z] / 38 * Math.min(wR[z], wB[z]) * 4;
				if (qp > 0.5) set(z, pm);
				if (qp > 1.0) set(z, ph);
			}
		}

		// ---- crush mask (rrm < R0) ------------------------------------------
		boolean anyMask = false;
		// The mask stays empty unless relAmt is positive. anyMask guards the percentile against an
		// empty selection.
		for (int z = 0; z < N; z++) { mask[z] = a > 0 && rrm[z] < R0 && !wall[z]; anyMask |= mask[z]; }
		if (a > 0) {
			double sq = squeeze(t);
			// The gradient is recomputed here because the seam block may not have run. It is then
			// weighted toward the deep part of the crush and by the squeeze.
			gradMag(luma, e);
			for (int z = 0; z < N; z++) {
				double depth = clip(1 - rrm[z] / Math.max(R0, 1), 0, 1);
				e[z] = e[z] * (0.3 + 1.7 * Math.pow(depth, 1.5)) * (0.6 + 0.8 * sq);
			}
			if (anyMask) {   // normalize by the 90th percentile inside the mask
				// Dividing by the 90th percentile inside the mask keeps the fixed thresholds below
				// relative to this frame's edge strength.
				double p90 = percentile(e, mask, 90);
				for (int z = 0; z < N; z++) e[z] = e[z] / (p90 + 1e-4);
			}
			for (int z = 0; z < N; z++) e[z] *= 0.6 + 0.8 * pg;
			// The rim runs hot right after the release, while prog is high, and around the
			// implosion.
			double hotedge = Math.max(Math.max(Math.exp(-4 * (t - T_REL)), 0.85 * pg), ss(T_IMP - 0.25, 2.27, t));
			float[] purple = c(160, 75, 245), hiP = c(240, 215, 255), tornA = c(205, 140, 255), tornB = c(250, 235, 255),
					  edgeDark = c(45, 8, 80), edgeHot = c(225, 190, 255);

			// mask edge pixels and the Jacobian of the sample map there
			i = 0;
			for (int y = 0; y < H; y++) for (int x = 0; x < W; x++, i++) {
				edge[i] = false;
				if (!mask[i]) continue;
				// Neighbour lookups wrap around the image borders, so a mask pixel on row 0 checks
				// row H-1.
				boolean up = mask[(y - 1 + H) % H * W + x], dn = mask[(y + 1) % H * W + x];
				boolean lf = mask[y * W + (x - 1 + W) % W], rt = mask[y * W + (x + 1) % W];
				edge[i] = !(up && dn && lf && rt);
				// The Jacobian of the sample map is computed only at edge pixels. gradAt takes
				// (gy, gx), so jxy receives dSX/dy and jxx receives dSX/dx. The rim loop reads
				// these only where edge is set.
				if (edge[i]) gradAt(SX, x, y, i, jxy, jxx);
				if (edge[i]) gradAt(SY, x, y, i, jyy, jyx);
			}

			// interior darkening by depth and luma
			for (int z = 0; z < N; z++) {
				if (!mask[z]) continue;
				double depth = clip(1 - rrm[z] / Math.max(R0, 1), 0, 1);
				double ln0 = clip(luma[z] / 80, 0, 1);
				// vlev steps through 0.5, 0.65 and 0.8. For depth 0.5 and luma 40, ln0 is 0.5, dq
				// is 0.5 and vlev is 0.65, so red is multiplied by 1-0.52 = 0.48.
				double dq = depth + 0.22 * (ln0 - 0.5), vlev = 0.50 + 0.15 * (dq > 0.4 ? 1 : 0) + 0.15 * (dq > 0.72 ? 1 : 0);
				cr[z] *= (float) (1 - vlev * 0.80); cg[z] *= (float) (1 - vlev * 0.96); cb[z] *= (float) (1 - vlev * 0.50);
			}
			// purple tint on strong edges
			for (int z = 0; z < N; z++) {
				if (!mask[z]) continue;
				// lv steps 0, 0.34, 0.67, 1 as e passes 0.50, 0.72 and 0.90.
				float lv = (float) ((e[z] > 0.50 ? 0.34 : 0) + (e[z] > 0.72 ? 0.33 : 0) + (e[z] > 0.90 ? 0.33 : 0));
				cr[z] = cr[z] * (1 - 0.35f * lv) + lv * purple[0] * 0.8f;
				cg[z] = cg[z] * (1 - 0.35f * lv) + lv * purple[1] * 0.8f;
				cb[z] = cb[z] * (1 - 0.35f * lv) + lv * purple[2] * 0.8f;
				if (e[z] > 1.45) set(z, hiP);
			}
			// rim: torn where the sample map stretches, dark/hot otherwise
			for (int z = 0; z < N; z++) {
				if (!edge[z]) continue;
				// stretch is the Frobenius distance of the Jacobian from the identity, and the rim
				// counts as torn above 0.44. For example, jxx=1.5 with the other entries at
				// identity gives 0.5, which is torn.
				double stretch = Math.sqrt(sqr(jxx[z] - 1) + sqr(jxy[z]) + sqr(jyx[z]) + sqr(jyy[z] - 1));
				boolean torn = clip(stretch / 2.2, 0, 1) > 0.2;
				if (torn) {
					float h = (float) hotedge;
					cr[z] = tornA[0] * (1 - h) + tornB[0] * h; cg[z] = tornA[1] * (1 - h) + tornB[1] * h; cb[z] = tornA[2] * (1 - h) + tornB[2] * h;
				} else {
					float p = (float) pg;
					// Untorn rim pixels are darkened toward edgeDark and shift to edgeHot as prog
					// grows.
					cr[z] = (cr[z] * 0.3f + edgeDark[0] * 0.7f) * (1 - p) + edgeHot[0] * p;
					cg[z] = (cg[z] * 0.3f + edgeDark[1] * 0.7f) * (1 - p) + edgeHot[1] * p;
					cb[z] = (cb[z] * 0.3f + edgeDark[2] * 0.7f) * (1 - p) + edgeHot[2] * p;
				}
			}
			// bright fill right after the release
			if (0 <= tau && tau < 0.4) {
				float[][] ramp = {null, c(110, 40, 200), c(175, 105, 250), c(242, 225, 255)};
				for (int z = 0; z < N; z++) {
					if (!mask[z]) continue;
					double depth = clip(1 - rrm[z] / Math.max(R0, 1), 0, 1);
					// The fill decays with e-folding 1/7 s, is stronger deep inside, and adds an
					// edge term. It is then boosted by the pixel's luma before being quantized to
					// one of three shades.
					double fill = Math.exp(-7 * tau) * (0.55 + 0.45 * depth) + 0.25 * clip(e[z], 0, 1) * Math.exp(-5 * tau);
					double ln = clip(luma[z] / 90, 0, 1), q = fill * (0.55 + 0.7 * ln);
					// ramp[0] is null but is never read, because set is called only when lvl > 0.
					int lvl = (q > 0.30 ? 1 : 0) + (q > 0.55 ? 1 : 0) + (q > 0.80 ? 1 : 0);
					if (lvl > 0) set(z, ramp[lvl]);
				}
			}
			// hot halo just outside the rim
			if (hotedge > 0.45) {
				float[] hot = c(250, 235, 255);
				i = 0;
				for (int y = 0; y < H; y++) for (int x = 0; x < W; x++, i++) {
					// Edge pixels are always mask pixels, so this marks non-mask pixels that are
					// 4-adjacent, with wrap-around, to the rim.
					if (mask[i]) continue;
					boolean dil = edge[i] || edge[(y - 1 + H) % H * W + x] || edge[(y + 1) % H * W + x]
						|| edge[y * W + (x - 1 + W) % W] || edge[y * W + (x + 1) % W];
					if (dil) set(i, hot);
				}
			}
		}

		// ---- burst wave: inside region, glitch bands + darken ----------------
		if (tb != null) {
			double TB = tb; boolean anyIn = false;
			// anyIn guards the percentile against an empty selection, as in the crush block.
			for (int z = 0; z < N; z++) { inr[z] = rrb[z] < Ro[z] && !wall[z]; anyIn |= inr[z]; }
			gradMag(luma, e);
			if (anyIn) {
				double p90 = percentile(e, inr, 90);
				for (int z = 0; z < N; z++) e[z] = e[z] / (p90 + 1e-4);
			}
			// The threshold rises from 0.22 to 0.64 over 0.55 s, so fewer pixels pass the texture
			// gate as the wave ages.
			double thr = 0.22 + 0.42 * Math.min(1, TB / 0.55);
			float[][] ramp = {null, c(110, 45, 200), c(185, 120, 255), c(246, 232, 255)};
			float[] dark = c(40, 10, 70);
			for (int z = 0; z < N; z++) {
				if (!inr[z]) continue;
				double front = Math.exp(-Math.max(0, Ro[z] - rrb[z]) / 45) * (0.55 + 0.45 * clip(MR[z] / 30, 0, 1));
				double q = e[z] * front * Math.exp(-2.6 * TB) * 1.5;
				// gate by the wrapped gas texture
				double THb = TH[z] * 128 / Math.PI;
				double Pb = wrapBilin(THb * 2.2 + 13 + 18 * TB, rrb[z] * 1.7 - 55 * TB);
				// A soft gate that ramps from 0 to 1 as the texture value climbs 0.12 above the
				// threshold.
				q *= clip((Pb - thr) / 0.12, 0, 1);
				int lvl = (q > 0.45 ? 1 : 0) + (q > 0.80 ? 1 : 0) + (q > 1.25 ? 1 : 0);
				if (lvl > 0) {
					// Higher levels replace more of the pixel: level 1 gives kk ≈ 0.833 and kc ≈
					// 0.167, and level 3 gives 1 and 0.
					float kk = 0.75f + 0.25f * lvl / 3f, kc = 0.25f - 0.25f * lvl / 3f;
					cr[z] = ramp[lvl][0] * kk + cr[z] * kc; cg[z] = ramp[lvl][1] * kk + cg[z] * kc; cb[z] = ramp[lvl][2] * kk + cb[z] * kc;
					// Only banded pixels are marked. The flash later tints them instead of plain
					// white.
					mb[z] = true;
				} else {
					float m = (float) (0.35 * Math.exp(-3 * TB));   // wave-front darken strength
					cr[z] = cr[z] * (1 - m) + dark[0] * m; cg[z] = cg[z] * (1 - m) + dark[1] * m; cb[z] = cb[z] * (1 - m) + dark[2] * m;
				}
			}
		}

		// ---- core sphere
		if (T_MEET <= t && t < T_REL) {
			// Between meeting and release, the sphere grows from 2.5 to 6 px. It switches to a
			// brighter palette during the hold.
			double u = Math.min(1, (t - T_MEET) / (T_HOLD - T_MEET)), rad = 2.5 + 3.5 * Math.pow(u, 0.7);
			float[][] pal = t < T_HOLD ? new float[][]{c(40, 8, 75), c(150, 60, 240), c(235, 210, 255)}
									   : new float[][]{c(120, 60, 220), c(225, 195, 255), c(255, 255, 255)};
			drawSphere(rad, pal);
		} else if (a > 0) {
			double imp = Math.max(ss(1.9200000000000002, 2.3400000000000003, t), 0.7 * pg);
			// After the release the radius is 2–4 px, growing with the implosion, and is
			// multiplied by 0 after T_END0. The mid shade brightens with imp.
			drawSphere((2.0 + 2.0 * imp) * (t < T_END0 ? 1 : 0), new float[][]{c(10, 0, 20), {(float) ((40 + 120 * imp) / 255), (float) ((8 + 60 * imp) / 255), (float) ((70 + 160 * imp) / 255)}, c(200, 160, 255)});
		}

		// ---- colour inversion at the release
		if (invert && invertInModel) {
			float[] hi = c(255, 235, 255), lo = c(60, 10, 110);
			for (int z = 0; z < N; z++) {
				// Dark pixels move toward hi (scaled by 0.9) and bright pixels toward lo, which
				// reverses the tonal order.
				float lum = cr[z] * 0.30f + cg[z] * 0.59f + cb[z] * 0.11f;
				cr[z] = (1 - lum) * hi[0] * 0.9f + lum * lo[0];
				cg[z] = (1 - lum) * hi[1] * 0.9f + lum * lo[1];
				cb[z] = (1 - lum) * hi[2] * 0.9f + lum * lo[2];
			}
		}

		// Cleared each frame, so a stale overlay is never reported as current.
		flashOverlayValid = false;
		if (WHITE) {
			if (darkFlash) {
				if (flashOverlay == null || flashOverlay.length != N) flashOverlay = new int[N];
				// Pixels outside the bands get 0, whose alpha byte is 0. On the first flash frame,
				// pixels within 3 px of the centre get their own value.
				for (int z = 0; z < N; z++) { int v = 0; if (mb[z]) v = 0xBE8CFFFF; if (f.whiteIndex == 0 && MR[z] < 3) v = 0x04000AFF; flashOverlay[z] = v; }
				flashOverlayValid = true;
			} else {
				float[] wh = c(255, 250, 255), pl = c(150, 105, 215), bk = c(14, 6, 22);
				// Without darkFlash, the flash overwrites the whole frame in the plain, band and
				// centre colours, in that priority order.
				for (int z = 0; z < N; z++) { set(z, wh); if (mb[z]) set(z, pl); if (f.whiteIndex == 0 && MR[z] < 3) set(z, bk); }
			}
		}

		// ---- 8-bit quantize + optional shake offset
		int rx = 0, ry = 0;
		if (rollShake) {
			// The shake starts at the release, or at the burst once past T_END0. The release case
			// uses real time, because held effect time would freeze the decay.
			double st0 = t < T_END0 ? T_REL : T_END0;
			double tS = st0 == T_REL ? real : t;
			if (st0 <= tS && tS < st0 + 0.45) {
				// The amplitude starts at 5 and rounds to 0 after about ln(10)/6 ≈ 0.38 s. The
				// sign flips each frame.
				int amp = (int) Math.rint(5 * Math.exp(-6 * (tS - st0)));
				int sgn = ((int) ((tS - T_REL) * FPS)) % 2 == 0 ? 1 : -1;
				// ry is opposite in sign and roughly half the size. amp 5 gives rx=±5 and ry=∓3.
				if (amp != 0) { rx = sgn * amp; ry = -sgn * (amp / 2 + (amp > 1 ? 1 : 0)); }
			}
		}
		for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
			// The source index wraps, so pixels shifted off one edge reappear on the other.
			int s = Math.floorMod(y - ry, H) * W + Math.floorMod(x - rx, W);
			// b8 clamps and rounds each channel to 0..255 before packing, with alpha fixed at 255.
			outRGBA[y * W + x] = (b8(cr[s]) << 24) | (b8(cg[s]) << 16) | (b8(cb[s]) << 8) | 0xFF;
		}
	}

	// =====================================================================
	// sub-systems
	// =====================================================================

	private void loadSim(int si) {
		// Refetches only when the index changes. render, charState and rrmAt all go through this
		// cache.
		if (si == simLoaded) return;
		simLoaded = si;
		if (si < sim.first() || si > sim.last()) { Arrays.fill(dphx, 0); Arrays.fill(dphy, 0); Arrays.fill(drr, 0); return; }
		sim.frame(si, dphx, dphy, drr);
	}

	/** Draws one field's gas particles (red repulse streams out, blue attract
	 *  spirals in) with short trails, plus the hot centre pixel. */
	private void gasLayer(double t, double ox, double oy, boolean repulse, double Rf, double A) {
		// Skips fields too faint to show. The caller passes amplitude already multiplied by the
		// gas fade.
		if (A < 0.02) return;
		Particles P = repulse ? partR : partB;
		// palettes: dark / mid / bright / centre
		float[][] p = repulse ? new float[][]{c(105, 15, 25), c(215, 45, 45), c(255, 165, 130), c(255, 230, 210)}
							  : new float[][]{c(25, 45, 120), c(55, 105, 225), c(175, 212, 255), c(6, 10, 36)};
		// Particles stay within 0.62 of the field radius; repulse particles reach 1.15 times that
		// at the end of a cycle.
		double R = Rf * 0.62;
		for (int i = 0; i < P.a0.length; i++) {
			// particles appear in order as A grows
			double vis = clip((Math.min(A, 1) - P.ord[i] * 0.9) / 0.12, 0, 1);
			// vis rises over 0.12 of amplitude once A passes 0.9*ord. For example, A=0.5 with
			// ord=0.4 gives (0.5-0.36)/0.12 > 1, so the particle is fully visible.
			if (vis <= 0) continue;
			double life = P.ph[i] + t * P.rate[i] * (repulse ? 0.9 : 1.1);
			// cyc counts completed cycles. The hash is reseeded per cycle, so each loop starts at
			// a fresh radius and angle.
			int cyc = (int) Math.floor(life); double u = life - cyc;
			// The square root spreads start radii evenly over the area between 0.35R and R.
			double rr = 0.35 + 0.65 * Math.sqrt(hash01(i, cyc + (repulse ? 500 : 0))), a0 = P.a0[i] + Math.PI * 2 * hash01(i + 77, cyc);
			double rad, ang, fade;
			if (!repulse) {
				// spiral inwards to the centre
				rad = R * rr * Math.pow(1 - u, 1.25); ang = a0 + 2.4 * u + 1.6 * u * u * u;
				// Inward particles fade in over the first 15% of the cycle and vanish once within
				// 1.2 px of the centre.
				fade = Math.min(1, u / 0.15) * (rad > 1.2 ? 1 : 0);
			} else {
				// blow outwards from the centre
				rad = R * rr * (1 - Math.pow(1 - u, 2.2)) * 1.15;
				ang = a0 - 0.9 * u;
				// Outward particles fade in over the first 5% of the cycle and fade out over the
				// last 30%.
				fade = Math.min(1, (1 - u) / 0.3) * Math.min(1, u / 0.05);
			}
			double ee = vis * fade;
			if (ee < 0.20) continue;
			// The orbit is squashed vertically by 0.9.
			double x = ox + rad * Math.cos(ang), y = oy + rad * Math.sin(ang) * 0.9;
			int xi = (int) x, yi = (int) y;
			if (0 <= xi && xi < W && 0 <= yi && yi < H && !wall[yi * W + xi]) {
				double lvp = P.lv[i] * ee;
				float[] col = lvp > 0.62 ? p[2] : lvp > 0.30 ? p[1] : p[0];
				// trail direction
				double tx, ty;
				if (!repulse) { tx = Math.cos(ang - 0.5); ty = Math.sin(ang - 0.5); }
				else { tx = -Math.cos(ang); ty = -Math.sin(ang); }
				// Trails are two pixels for inward particles in the inner half and for outward
				// particles early in their cycle, otherwise one.
				int tl = (!repulse && rad < R * 0.5) || (repulse && u < 0.35) ? 2 : 1;
				// The trail uses one shade darker than the head.
				float[] tc = col == p[2] ? p[1] : p[0];
				for (int k = 1; k <= tl; k++) {
					int x2 = (int) (x + (tx * k )), y2 = (int) (y + (ty * k ));
					if (0 <= x2 && x2 < W && 0 <= y2 && y2 < H && !wall[y2 * W + x2]) {
						int j = y2 * W + x2;
						cr[j] = cr[j] * 0.4f + tc[0] * 0.6f; cg[j] = cg[j] * 0.4f + tc[1] * 0.6f; cb[j] = cb[j] * 0.4f + tc[2] * 0.6f;
					}
				}
				set(yi * W + xi, col);
				// Only the upper bounds are checked, because xi and yi already passed the
				// lower-bound test.
				if (P.big[i] && ee > 0.60) {   // big particles cover 2x2
					int[][] dd = {{1, 0}, {0, 1}, {1, 1}};
					for (int[] d : dd) if (xi + d[0] < W && yi + d[1] < H) set((yi + d[1]) * W + xi + d[0], col);
				}
			}
		}
		// field centre pixel
		if (A > 0.5) { int cx = (int) ox, cy = (int) oy;
			// The field centre gets the fourth palette colour once amplitude exceeds 0.5.
			if (0 <= cx && cx < W && 0 <= cy && cy < H) set(cy * W + cx, p[3]); }
	}

	/** Posterized lit sphere around the magnet centre with a dark outline. */
	private void drawSphere(double rad, float[][] pal) {
		// The light comes from the upper left. Shading uses only the pixel's radial direction
		// scaled by radius, so it is flat-disc posterization.
		double ldx = -0.6, ldy = -0.7;
		int i = 0;
		for (int y = 0; y < H; y++) for (int x = 0; x < W; x++, i++) {
			double dx = x + 0.5 - mx, dy = y + 0.5 - my, d = Math.hypot(dx, dy);
			if (d <= rad) {
				double nx = dx / Math.max(rad, 0.001), ny = dy / Math.max(rad, 0.001);
				double l = nx * ldx + ny * ldy;
				// The dot product picks the bright, mid or dark shade at thresholds 0.45 and
				// -0.20.
				float[] col = l > 0.45 ? pal[2] : l > -0.20 ? pal[1] : pal[0];
				// The outermost 1 px ring is drawn in the dark shade at 60% as an outline.
				if (d > rad - 1.0) { cr[i] = pal[0][0] * 0.6f; cg[i] = pal[0][1] * 0.6f; cb[i] = pal[0][2] * 0.6f; }
				else set(i, col);
			}
		}
	}

	// =====================================================================
	// character helpers
	// =====================================================================

	/** Offset, crush and tint to apply to a character sprite. */
	public static final class CharState {
		/**
		 * ox and oy are pixel offsets to add to the sprite position. crush, dim and purple are
		 * strengths.
		 */
		public double ox, oy, crush, dim, purple;
		public boolean inside;
	}

	/** Displacement and tint of a character at pixel position (fx,fy). */
	public CharState charState(double total, double fx, double fy, boolean hero, CharState out) {
		// Heroes are only dimmed. Other characters get offsets that follow render's warps: the
		// inverted gather, the crush remap or outside push, and the implosion and burst pushes.
		// The Frame object is shared with render.
		if (out == null) out = new CharState();
		Frame f = timeline(total, fr);
		double t = f.t;
		out.ox = 0; out.oy = 0; out.crush = 0; out.inside = false; out.purple = 0;
		if (hero) { out.dim = 1 - f.dm * 0.5; return out; }
		out.dim = 1 - f.dm * 0.6;
		double k = f.k, a = f.a, R0 = f.R0;
		double dx0 = fx - mx, dy0 = fy - my, d0 = Math.hypot(dx0, dy0) + 1e-6;
		// inverse of the gather twist
		double kk = k * Math.exp(-d0 / 55), tw0 = -k * 1.6 * Math.exp(-d0 / 38);
		// This inverts the gather by rotating by -tw and dividing by the zoom, both evaluated at
		// the character's own distance.
		double ox = mx + (dx0 * Math.cos(tw0) - dy0 * Math.sin(tw0)) / (1 + kk) - fx;
		double oy = my + (dx0 * Math.sin(tw0) + dy0 * Math.cos(tw0)) / (1 + kk) - fy;
		if (a > 0) {
			int ix = (int) Math.min(W - 1, Math.max(0, fx)), iy = (int) Math.min(H - 1, Math.max(0, fy));
			// Membership uses rrmAt, the same field render compares with R0. rrmAt also refreshes
			// crkG.
			boolean inside = rrmAt(ix, iy, t) < R0 && !wall[iy * W + ix];
			if (inside) {
				double sq = squeeze(t);
				double rn = Math.min(1, d0 / Math.max(R0, 1));
				// The exponent 1/(1-0.6sq) inverts render's rn^(1-0.6sq). With sq=0.5, the sample
				// radius 0.379 maps back to 0.379^(1/0.7) ≈ 0.25, and the twist sign is negated.
				double rnew = R0 * Math.pow(rn, 1 / (1 - 0.6 * sq));
				double twc = -1.3 * sq * (1 - rn) * (1 - rn);
				double ux = dx0 / d0, uy = dy0 / d0;
				ox = mx + (ux * Math.cos(twc) - uy * Math.sin(twc)) * rnew - fx;
				oy = my + (ux * Math.sin(twc) + uy * Math.cos(twc)) * rnew - fy;
				// Crush strength is capped at 0.85 before being scaled by relAmt.
				out.crush = clip(0.3 + 0.6 * sq, 0, 0.85) * a;
				out.inside = true;
				out.purple = 0.45 * a;
			} else if (t >= T_REL) {
				loadSim((int) Math.min(Math.rint(t * FPS), sim.last()));
				int i = iy * W + ix;
				// The distance uses the integer pixel moved by the simulation displacement, not
				// the rrm field.
				double rr = Math.hypot(ix + dphx[i] - mx, iy + dphy[i] - my);
				double push = 5 * Math.exp(-Math.max(0, rr - R0) / 16);
				double[] sh = shock(t);
				if (sh != null) {
					double z = (rr - ((t < T_END0 ? R0 : 0) + sh[0])) / 9;
					push += sh[1] * Math.exp(-0.5 * z * z);
				}
				// The push, including the shock ring at width 9, is amplified 2.4x along the
				// outward direction.
				ox += dx0 / d0 * push * 2.4; oy += dy0 / d0 * push * 2.4;
			}
		}
		if (1.16 <= t && t < T_IMP) {
			// Pulls inward as prog builds, fading with e-folding 50 px beyond 50 px from the
			// centre.
			double pl0 = 4 * prog(t) * Math.exp(-Math.max(0, d0 - 50) / 50);
			ox -= dx0 / d0 * pl0; oy -= dy0 / d0 * pl0;
		}
		if (T_IMP <= t && t < T_END0) {
			// A stronger inward pull ramps in between T_IMP and about 2.37 s.
			double pl = 7 * ss(T_IMP, 2.3666666666666667, t) * Math.exp(-Math.max(0, d0 - 40) / 60);
			ox -= dx0 / d0 * pl; oy -= dy0 / d0 * pl;
		}
		if (t >= T_END0) {
			double tb = t - T_END0;
			// A fast outward kick with a 0.06 s rise plus a 3 px steady push. At tb=0.06 this is
			// 16e^-0.3 + 1.2 ≈ 13.05.
			double pb = 16 * Math.exp(-5 * tb) * Math.min(1, tb / 0.06) + 3 * Math.min(1, tb / 0.15);
			ox += dx0 / d0 * pb; oy += dy0 / d0 * pb;
		}
		out.ox = ox; out.oy = oy;
		return out;
	}

	/** crush radius field at one pixel, as computed in render. */
	private double rrmAt(int x, int y, double t) {
		// The single-pixel form of the rrm formula in render. Both must change together, or
		// characters will disagree with the drawn mask.
		int i = y * W + x;
		loadSim((int) Math.min(Math.rint(t * FPS), sim.last()));
		crackGains(t);
		return MR[i] + clip(0.35 * (1 - 0.7 * prog(t)) * drr[i], -3, 3) - crackField(i);
	}

	// =====================================================================
	// small utils
	// =====================================================================

	private static float[] c(int r, int g, int b) { return new float[]{r / 255f, g / 255f, b / 255f}; }
	/**
	 * Copies the colour into the three planes at pixel i.
	 */
	private void set(int i, float[] c) { cr[i] = c[0]; cg[i] = c[1]; cb[i] = c[2]; }
	private static double clip(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }
	private static double sqr(double v) { return v * v; }

	/** clamp to 0..1, scale to 255 and round half up. */
	private static int b8(float v) { int x = (int) (Math.min(1, Math.max(0, v)) * 255 + 0.5f); return x; }

	private void grad(double[] f, double[] gy, double[] gx) {
		for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
			// Central differences inside, one-sided at the borders. The outputs are passed as (gy,
			// gx).
			int i = y * W + x;
			gx[i] = x == 0 ? f[i + 1] - f[i] : (x == W - 1 ? f[i] - f[i - 1] : (f[i + 1] - f[i - 1]) * 0.5);
			gy[i] = y == 0 ? f[i + W] - f[i] : (y == H - 1 ? f[i] - f[i - W] : (f[i + W] - f[i - W]) * 0.5);
		}
	}

	/** Finite-difference gradient of f at a single pixel. */
	private void gradAt(double[] f, int x, int y, int i, double[] gy, double[] gx) {
		// Same stencil as grad at one pixel. It needs W and H of at least 2 to have a neighbour.
		gx[i] = x == 0 ? f[i + 1] - f[i] : (x == W - 1 ? f[i] - f[i - 1] : (f[i + 1] - f[i - 1]) * 0.5);
		gy[i] = y == 0 ? f[i + W] - f[i] : (y == H - 1 ? f[i] - f[i - W] : (f[i + W] - f[i - W]) * 0.5);
	}

	/**
	 * Same stencil on float input, storing the gradient's length.
	 */
	private void gradMag(float[] f, double[] out) {
		for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
			int i = y * W + x;
			double gx = x == 0 ? f[i + 1] - f[i] : (x == W - 1 ? f[i] - f[i - 1] : (f[i + 1] - f[i - 1]) * 0.5f);
			double gy = y == 0 ? f[i + W] - f[i] : (y == H - 1 ? f[i] - f[i - W] : (f[i + W] - f[i - W]) * 0.5f);
			out[i] = Math.hypot(gx, gy);
		}
	}

	/** Linearly interpolated percentile of v over the selected entries. */
	private static double percentile(double[] v, boolean[] sel, double pct) {
		// Callers must select at least one entry. For n=11 and pct=90, pos=9, so the result is
		// exactly a[9]; otherwise it interpolates between neighbours.
		int n = 0; for (boolean b : sel) if (b) n++;
		double[] a = new double[n]; n = 0;
		for (int i = 0; i < v.length; i++) if (sel[i]) a[n++] = v[i];
		Arrays.sort(a);
		if (n == 1) return a[0];
		double pos = pct / 100 * (n - 1); int lo = (int) Math.floor(pos), hi = Math.min(n - 1, lo + 1);
		return a[lo] + (a[hi] - a[lo]) * (pos - lo);
	}
}
