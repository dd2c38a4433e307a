package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

/**
 * Pure (Bresenham) procedure for the magnifier lock-on: produces a set of colored quads
 * for a given time.
 *
 * reset() once per arm; frame(t) recomputes the whole set.
 */
public final class MagnifierRaster {

	// ---- main timings ----
	public static final double FOC   = 0.80;
	public static final int    SEGMENTS = 2;

	// ---- internal timings ----
	static final double LINGER     = 0.15;
	static final double CROSS_IN   = 0.05;
	static final double CROSS_HOLD = 0.10;
	static final double CROSS_OUT  = 0.08;
	static final int    PALE       = 0xFFF0AA; // pale side tracers
	static final int    WHITE      = 0xFFFFFF; // center line, pips, wink, cross
	static final int    SPOT       = 0xFFE066; // target disc and cross corners

	private static final int[][] N4   = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	private static final int[][] PLUS = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	/** Per quad: x, y, w, h, r, g, b, a. */
	public double[] out = new double[512 * 8];
	public int count;

	private int lx, ly, tx, ty;

	/** Arm for one shot. */
	public void reset(int lensX, int lensY, int targetX, int targetY) {
		lx = lensX; ly = lensY; tx = targetX; ty = targetY;
		count = 0;
	}

	/** Seconds from arm to fully lifted (the Visual lifetime). */
	public static double duration() {
		// 0.80 + max(0.15, 0.23) + 0.01 = 1.04 s, until the longest after-focus phase ends.
		return FOC + Math.max(LINGER, CROSS_IN + CROSS_HOLD + CROSS_OUT) + 0.01;
	}

	/** Which segment is active at time t (-1 before 0 or from FOC on). */
	public static int segment(double t) {
		if (t < 0 || t >= FOC) return -1;
		// e.g. t = 0.5 gives 0.5 / 0.8 * 2 = 1.25, segment 1.
		return (int) (t / FOC * SEGMENTS);
	}

	static int crossLen(double lt) {
		if (lt < 0) return 0;
		// Arms grow 1 to 4 over CROSS_IN, e.g. lt = 0.025 gives 3; then 5 while held and 2 while
		// fading.
		if (lt < CROSS_IN) return 1 + (int) (lt / CROSS_IN * 4);
		if (lt < CROSS_IN + CROSS_HOLD) return 5;
		if (lt < CROSS_IN + CROSS_HOLD + CROSS_OUT) return 2;
		return 0;
	}

	static double crossAlpha(double lt) {
		double hold = CROSS_IN + CROSS_HOLD;
		if (lt < hold) return 1.0;
		final double[] led = {0.66, 0.33};
		// Two steps over CROSS_OUT: lt = 0.17 gives 0.66, lt = 0.20 gives 0.33; min keeps the
		// index in range past the end.
		return led[Math.min(1, (int) ((lt - CROSS_IN - CROSS_HOLD) / (CROSS_OUT / 2)))];
	}

	/** Rebuild the full quad set for time t (seconds since arm). */
	public void frame(double t) {
		count = 0;
		if (t < 0) return;

		if (t < FOC) {
			double p = t / FOC;
			int s = (int) (p * SEGMENTS);
			// Disc radius falls from 5 at t = 0 toward 0, and the tracer offset from 4; rint
			// rounds half to even, so p = 0.5 gives 2.
			int r = (int) Math.rint(5 * (1 - p));
			int w = Math.max(0, (int) Math.rint(4 * (1 - p)));
			// Pale tracers lens->target, converging as p grows.
			line(lx, ly - w, tx, ty, PALE, 0.45);
			line(lx, ly + w, tx, ty, PALE, 0.45);
			// Flickering center line.
			line(lx, ly, tx, ty, WHITE, ((int) (t / 0.08) % 2 != 0) ? 0.80 : 0.55);
			// 0.35 in segment 0, 0.50 in segment 1.
			double sa = 0.35 + 0.15 * s;
			// filled disc around the target, shrinking over time
			for (int dy = -r; dy <= r; dy++) {
				// half becomes the widest dx inside radius r for this row, so each row is a single
				// quad of width 2*half+1.
				int half = -1;
				for (int dx = 0; dx <= r; dx++)
					if (dx * dx + dy * dy <= r * r) half = dx;
				if (half >= 0) quad(tx - half, ty + dy, 2 * half + 1, 1, SPOT, sa);
			}
			quad(tx, ty, 1, 1, WHITE, 1.0); // center pip
			if (r >= 2) for (int[] d : N4) quad(tx + d[0], ty + d[1], 1, 1, WHITE, 0.80); // neighbour pips while the disc is large
			// plus wink at the lens at the start of each segment
			if (p * 2 % 1.0 < 0.25)
				for (int[] d : PLUS) quad(lx + d[0], ly + d[1], 1, 1, WHITE, 1.0);
		} else {
			double lt = t - FOC;
			if (lt < LINGER) {
				// 0.80, 0.50, 0.25 for each CROSS_IN of the linger, clamped to the last.
				double ba = new double[]{0.80, 0.50, 0.25}[Math.min(2, (int) (lt / CROSS_IN))];
				line(lx, ly, tx, ty, WHITE, ba);
			}
			int rr = crossLen(lt);
			if (rr > 0) {
				double ca = crossAlpha(lt);
				// The centre pixel is emitted by both arms.
				for (int i = -rr; i <= rr; i++) {
					quad(tx + i, ty, 1, 1, WHITE, ca);
					quad(tx, ty + i, 1, 1, WHITE, ca);
				}
				// Corner spots at (±2, ±2) only during the hold.
				if (CROSS_IN <= lt && lt < CROSS_IN + CROSS_HOLD)
					for (int d = -2; d <= 2; d += 4) {
						quad(tx + d, ty + d, 1, 1, SPOT, 1.0);
						quad(tx + d, ty - d, 1, 1, SPOT, 1.0);
					}
			}
		}
	}

	private void quad(int x, int y, int w, int h, int col, double a) {
		// Zero alpha adds nothing, so no quad is stored.
		if (a <= 0) return;
		int p = count * 8;
		// Grows by doubling and replaces out, so readers must fetch out after frame().
		if (p + 8 > out.length) out = Arrays.copyOf(out, out.length * 2);
		out[p] = x; out[p + 1] = y; out[p + 2] = w; out[p + 3] = h;
		// 0xRRGGBB unpacked to 0-255 channels.
		out[p + 4] = (col >> 16) & 0xFF; out[p + 5] = (col >> 8) & 0xFF; out[p + 6] = col & 0xFF;
		out[p + 7] = a;
		count++;
	}

	private void line(int x0, int y0, int x1, int y1, int col, double a) {
		// Bresenham over all octants: both endpoints are drawn, max(dx, |dy|) + 1 pixels in all,
		// and the loop ends on reaching the end point.
		int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
		int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
		int err = dx + dy;
		for (;;) {
			quad(x0, y0, 1, 1, col, a);
			if (x0 == x1 && y0 == y1) break;
			int e2 = 2 * err;
			if (e2 >= dy) { err += dy; x0 += sx; }
			if (e2 <= dx) { err += dx; y0 += sy; }
		}
	}
}
