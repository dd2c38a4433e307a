/*
 * Builds three per-pixel delta fields (x and y displacement, and a radial delta) for a size×size
 * square at a given frame index. The constructor turns the seed into fixed noise offsets, a spin
 * direction, rates, phases and lobe counts. frame() samples every STEP pixels into grid arrays
 * owned by the instance and then interpolates those samples into the caller's arrays. The same
 * seed and frame always give the same output.
 */
package com.obletra.shatteredpixeldungeon.effects;

/**
 * Deterministic seeded-noise implementation of the magnetic-collapse field deltas.
 *
 * <p>Each collapse generates a procedural swirl field: a domain-warped noise streamfunction
 * whose curl, plus a noise radial term, gives the displacement, while angular lobes and
 * polar/spatial noise shape the radial deltas. Fields are solved on a coarse grid and
 * bilinearly upsampled.
 *
 * <p>Output covers frames [{@link #FIRST_FRAME}..{@link #LAST_FRAME}].
 */
public final class ProceduralCollapseSim implements MagneticCollapseModel.Sim {

	public static final int FIRST_FRAME = 26;
	public static final int LAST_FRAME  = 115;

	private static final int STEP = 4; // coarse solve cell; bilinear up-sample
	private final int  size;
	private final int  grid;
	private final float[] gDx, gDy, gDr;

	/** Per-seed offsets into noise space. */
	private final float ox1, oy1, ox2, oy2, ox3, oy3;
	private final float spinDir, swirlRate;
	private final float warpAmp;
	private final float phaseA, phaseB, phaseC;
	private final int   k1, k2;
	private final float zBias; // seed-varied noise Z offset

	public ProceduralCollapseSim(int size, long seed) {
		this.size = size;
		// The grid has one node per STEP pixels plus one extra, so every pixel has an upper
		// neighbour. For size 64 this gives 17 nodes, and pixel 63 blends nodes 15 and 16.
		this.grid = (size + STEP - 1) / STEP + 1;
		// These buffers are reused by every frame call on this instance, and each call overwrites
		// all of them.
		this.gDx = new float[grid * grid];
		this.gDy = new float[grid * grid];
		this.gDr = new float[grid * grid];

		// Each parameter takes a fresh splitMix step of a chained state. Changing the order of the
		// draws changes every value for a given seed.
		long s = seed;
		s = splitMix(s); ox1 = randRange(s, -80, 80);
		s = splitMix(s); oy1 = randRange(s, -80, 80);
		s = splitMix(s); ox2 = randRange(s, -80, 80);
		s = splitMix(s); oy2 = randRange(s, -80, 80);
		s = splitMix(s); ox3 = randRange(s, -80, 80);
		s = splitMix(s); oy3 = randRange(s, -80, 80);

		s = splitMix(s); spinDir = ((s & 1L) == 0L ? 1f : -1f);
		s = splitMix(s); swirlRate = randRange(s, 0.75f, 1.35f);
		s = splitMix(s); warpAmp = randRange(s, 0.42f, 0.72f);
		s = splitMix(s); phaseA = randRange(s, 0f, 6.2831855f);
		s = splitMix(s); phaseB = randRange(s, 0f, 6.2831855f);
		s = splitMix(s); phaseC = randRange(s, 0f, 6.2831855f);

		// k1 gets 3 to 5 angular lobes and k2 gets 6 to 9.
		s = splitMix(s); k1 = 3 + (int) (Math.abs(s) % 3L);
		s = splitMix(s); k2 = 6 + (int) (Math.abs(s) % 4L);

		// seed-varied Z offset so every collapse decorrelates from the last
		s = splitMix(s); zBias = randRange(s, 0f, 40f);
	}

	@Override public int first() { return FIRST_FRAME; }
	@Override public int last()  { return LAST_FRAME;  }

	@Override
	public void frame(int i, float[] dphx, float[] dphy, float[] drr) {
		// u runs from 0 at FIRST_FRAME to 1 at LAST_FRAME; for example, frame 70 gives 44/89 ≈
		// 0.49. Each output array must hold at least size*size values.
		float u = (i - FIRST_FRAME) / (float) (LAST_FRAME - FIRST_FRAME);
		float rampIn = smoothstep(0f, 0.07f, u);
		// Displacement ramps in over the first 7% of the range and is zero from u 0.62 on, about
		// frame 81. The radial delta lasts until u 0.96.
		float dispEnv = rampIn * (1f - smoothstep(0.5f, 0.62f, u));
		float drEnv   = rampIn * (1f - smoothstep(0.72f, 0.96f, u));
		float tz = zBias + u * 5.2f;
		float tzTear = zBias + 19.7f + u * 6.4f;
		float half = size * 0.5f;
		// Scales pixel coordinates by 1/32, so one noise cell spans 32 pixels.
		float invScale = 0.03125f;
		float swirlAngle = spinDir * swirlRate * (0.45f + u * 2.4f);
		float cosA = (float) Math.cos(swirlAngle);
		float sinA = (float) Math.sin(swirlAngle);
		final float eps = 0.08f;

		for (int gy = 0; gy < grid; gy++) {
			// The +0.5 samples pixel centres, and subtracting half measures positions from the
			// square's centre.
			float py = (gy * STEP + 0.5f) - half;
			int row = gy * grid;
			for (int gx = 0; gx < grid; gx++) {
				float px = (gx * STEP + 0.5f) - half;
				// The 1e-4 keeps r above zero, so px/r below never divides by zero at the centre.
				float r = (float) Math.sqrt(px * px + py * py) + 1e-4f;
				float rn = r / half;

				// The twist is stronger near the centre: about 1.86 times the ramp at rn 0, and
				// about 0.48 times at rn 1.
				float localSwirl = spinDir * (0.65f / (0.35f + rn)) * (0.3f + u * 1.4f);
				float cs = (float) Math.cos(localSwirl);
				float sn = (float) Math.sin(localSwirl);
				float rx = (px * cosA - py * sinA) * invScale;
				float ry = (px * sinA + py * cosA) * invScale;
				float sx = rx * cs - ry * sn;
				float sy = rx * sn + ry * cs;

				// domain warp
				float wx = fbm2(sx + ox1, sy + oy1, tz);
				float wy = fbm2(sx + ox2, sy + oy2, tz + 13.7f);
				float qx = sx + warpAmp * wx;
				float qy = sy + warpAmp * wy;

				// Central differences with step eps estimate ψ's gradient. Turning the gradient by
				// 90° gives a field with no divergence in q space, so that part only swirls.
				float pYp = streamPsi(qx, qy + eps, tz);
				float pYm = streamPsi(qx, qy - eps, tz);
				float pXp = streamPsi(qx + eps, qy, tz);
				float pXm = streamPsi(qx - eps, qy, tz);
				float curlX =  (pYp - pYm) / (2f * eps);
				float curlY = -(pXp - pXm) / (2f * eps);

				float radPulse = fbm2(sx * 1.35f + ox3, sy * 1.35f + oy3, tz * 1.25f) * 1.6f;
				float nx = px / r, ny = py / r;
				// curl-dominant displacement with a weaker radial term
				float vx = (curlX * 4.4f + nx * radPulse) * dispEnv;
				float vy = (curlY * 4.4f + ny * radPulse) * dispEnv;

				float theta = (float) Math.atan2(py, px);
				float lobe1 = (float) Math.sin(k1 * theta + phaseA + 2.3f * wx + u * 3.1f * spinDir);
				float lobe2 = (float) Math.sin(k2 * theta + phaseB - 2.0f * wy - u * 4.7f * spinDir);
				float lobe3 = (float) Math.sin((k1 + k2) * theta + phaseC + 1.5f * (wx - wy));

				float polarNoise = fbm2(
						(float) Math.cos(theta + 0.5f * wx) * 1.8f + ox3,
						(float) Math.sin(theta + 0.5f * wy) * 1.8f + oy3,
						tzTear + rn * 1.4f);
				float spatialNoise = fbm2(qx * 1.45f + ox2, qy * 1.45f + oy2, tzTear);
				// Noise gives the irregular tearing; the three lobe terms add angular banding that
				// turns over time.
				float dr = (polarNoise * 6.8f + spatialNoise * 5.2f + lobe1 * 2.8f + lobe2 * 2.1f + lobe3 * 1.3f) * drEnv;

				int gi = row + gx;
				// Displacement is capped at ±4 pixels and the radial delta at ±10.
				gDx[gi] = clamp(vx, -4f, 4f);
				gDy[gi] = clamp(vy, -4f, 4f);
				gDr[gi] = clamp(dr, -10f, 10f);
			}
		}

		// bilinear up-sample into per-pixel fields
		for (int y = 0; y < size; y++) {
			int gy0 = y / STEP, gy1 = Math.min(grid - 1, gy0 + 1);
			// For example, y 10 lies in cell 2 with fy 0.5, halfway between grid rows 2 and 3.
			float fy = (y - gy0 * STEP) / (float) STEP;
			float ify = 1f - fy;
			int r0 = gy0 * grid;
			int r1 = gy1 * grid;
			int outRow = y * size;
			for (int x = 0; x < size; x++) {
				int gx0 = x / STEP, gx1 = Math.min(grid - 1, gx0 + 1);
				float fx = (x - gx0 * STEP) / (float) STEP;
				float ifx = 1f - fx;
				// The four weights always sum to 1.
				float w00 = ifx * ify, w10 = fx * ify;
				float w01 = ifx * fy,  w11 = fx * fy;
				int i00 = r0 + gx0, i10 = r0 + gx1;
				int i01 = r1 + gx0, i11 = r1 + gx1;
				int o = outRow + x;
				dphx[o] = gDx[i00] * w00 + gDx[i10] * w10 + gDx[i01] * w01 + gDx[i11] * w11;
				dphy[o] = gDy[i00] * w00 + gDy[i10] * w10 + gDy[i01] * w01 + gDy[i11] * w11;
				drr [o] = gDr [i00] * w00 + gDr [i10] * w10 + gDr [i01] * w01 + gDr [i11] * w11;
			}
		}
	}

	// streamfunction ψ: its curl gives the displacement field
	private float streamPsi(float x, float y, float z) {
		return 0.72f * noise3(x, y, z) + 0.36f * noise3(x * 2.07f + 5.3f, y * 2.07f - 3.1f, z * 1.45f);
	}

	// two-octave fbm (weights 0.667/0.333)
	private static float fbm2(float x, float y, float z) {
		return 0.667f * noise3(x, y, z) + 0.333f * noise3(x * 2.03f + 11.7f, y * 2.03f - 7.9f, z * 1.35f);
	}

	// value noise (hashed lattice corners, trilinear with quintic fade). Returns [-1,1).
	private static float noise3(float x, float y, float z) {
		// Each of the eight lattice corners gets a hashed value, and these are blended along x,
		// then y, then z.
		int xi = fastFloor(x), yi = fastFloor(y), zi = fastFloor(z);
		float xf = x - xi, yf = y - yi, zf = z - zi;
		float u = fade(xf), v = fade(yf), w = fade(zf);
		float c000 = hashSigned(xi,     yi,     zi);
		float c100 = hashSigned(xi + 1, yi,     zi);
		float c010 = hashSigned(xi,     yi + 1, zi);
		float c110 = hashSigned(xi + 1, yi + 1, zi);
		float c001 = hashSigned(xi,     yi,     zi + 1);
		float c101 = hashSigned(xi + 1, yi,     zi + 1);
		float c011 = hashSigned(xi,     yi + 1, zi + 1);
		float c111 = hashSigned(xi + 1, yi + 1, zi + 1);
		float x00 = c000 + u * (c100 - c000);
		float x10 = c010 + u * (c110 - c010);
		float x01 = c001 + u * (c101 - c001);
		float x11 = c011 + u * (c111 - c011);
		float y0  = x00 + v * (x10 - x00);
		float y1  = x01 + v * (x11 - x01);
		return y0 + w * (y1 - y0);
	}

	/**
	 * The cast truncates toward zero, so negative values step down one: -1.5 casts to -1 and
	 * becomes -2.
	 */
	private static int fastFloor(float v) { int i = (int) v; return v < i ? i - 1 : i; }
	/**
	 * The quintic has zero first and second derivatives at 0 and 1, which keeps the blend smooth
	 * across cell borders.
	 */
	private static float fade(float t) { return t * t * t * (t * (t * 6f - 15f) + 10f); }

	// integer hash -> signed value in [-1,1) at a lattice corner
	private static float hashSigned(int x, int y, int z) {
		// int multiplication wraps on overflow. The low 24 bits divided by 2^23 give [0, 2), and
		// subtracting 1 gives [-1, 1).
		int h = x * 374761393 + y * 668265263 + z * 2147483647;
		h = (h ^ (h >>> 13)) * 1274126177;
		h ^= (h >>> 16);
		return (h & 0x00FFFFFF) / 8388608f - 1f;
	}

	private static float smoothstep(float e0, float e1, float x) {
		float t = clamp((x - e0) / (e1 - e0), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	private static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	// SplitMix64 mixer — stateless, deterministic per-seed
	private static long splitMix(long z) {
		z += 0x9E3779B97F4A7C15L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}

	// maps a long hash to [lo, hi)
	private static float randRange(long h, float lo, float hi) {
		// The top 53 bits scaled by 2^-53 give u in [0, 1).
		double u = (h >>> 11) * (1.0 / (1L << 53));
		return (float) (lo + (hi - lo) * u);
	}
}
