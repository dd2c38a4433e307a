/*
 * Rasterizes a timed camera-snap effect around a SIZE×SIZE screen square into a flat list of
 * coloured rectangles, packed as eight doubles each (x, y, width, height, red, green, blue in
 * 0–255, alpha) with count valid entries. reset fixes the square and drops ghosts, addGhost turns
 * scaled sprite masks into one-pixel-high runs, and frame(t) rebuilds the whole list for time t in
 * seconds. Brackets snap inward before T0, a white flash fades over the next 0.16 s, ghosts show
 * from T0+0.08 to T0+0.28 and an outward-stepping frame lasts to DURATION (0.66 s), all shifted by
 * the shake.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

public final class CameraRaster {

	public static final double T0 = 0.30, DIM_MAX = 0.38, DURATION = T0 + 0.36;

	public static final int SIZE = 48;

	static final int WHITE = 0xFFFFFF, SHADOW = 0x101018,
	                 BRACKET_L = 7, BRACKET_THICK_L = 6;

	static final double SHADOW_A = 0.70;
	private static final double[] FLASH_A = {1, 1, 0.66, 0.33};
	private static final double[] GHOST_A = {0.9, 0.6, 0.3};
	private static final double[] FRAME_A = {1, 1, 0.66, 0.33};

	/**
	 * quad grows this by doubling, so read it after frame rather than keeping an older reference;
	 * only the first count*8 entries belong to the current frame.
	 */
	public double[] out = new double[2048];
	public int count;

	private int x0, y0, x1, y1;

	/**
	 * Triples of screen x, screen y and run length, ghostN of them valid.
	 */
	private int[] ghostRuns = new int[0];
	private int ghostN = 0;
	private int ox;

	public void reset(int screenX0, int screenY0) {
		x0 = screenX0;
		y0 = screenY0;
		x1 = screenX0 + SIZE - 1;
		y1 = screenY0 + SIZE - 1;
		ghostN = 0;
		count = 0;
	}

	public int x0() {
		return x0;
	}

	public int y0() {
		return y0;
	}

	static double smoothstep(double u) {
		return u * u * (3 - 2 * u);
	}

	/**
	 * Example: 0 until t=0.08, eased up to 0.38 by t=0.20, held until T0, then eased back to 0 by
	 * t=0.60.
	 */
	public static double dimAlpha(double t) {
		if (t < 0.08) return 0;
		if (t < 0.20) return DIM_MAX * smoothstep((t - 0.08) / 0.12);
		if (t < T0) return DIM_MAX;
		return DIM_MAX * (1 - smoothstep(Math.min(1, (t - T0) / 0.30)));
	}

	/**
	 * Example: at t=0.05 the brackets sit 4 px outside the square; the -1 between 0.22 and 0.26
	 * pulls them 1 px inside.
	 */
	public static int bracketOffset(double t) {
		if (t < 0.04) return 12;
		if (t < 0.08) return 4;
		if (t < 0.12) return 1;
		if (t < 0.22) return 0;
		if (t < 0.26) return -1;
		return 0;
	}

	public static int shakeX(double t) {
		if (t < T0 || t >= T0 + 0.08) return 0;
		// Example: t in [0.30, 0.34) gives +1 and t in [0.34, 0.38) gives -1.
		return (int) ((t - T0) / 0.04) == 0 ? 1 : -1;
	}

	public static double ghostAlpha(double t) {
		if (t < T0 + 0.08 || t >= T0 + 0.28) return 0;
		// Example: t=0.40 gives index (int)(0.02/0.07)=0, alpha 0.9; the min keeps the index at 2
		// near the window's end.
		return GHOST_A[Math.min(2, (int) ((t - T0 - 0.08) / 0.07))];
	}

	public static boolean ghostActive(double t) {
		return ghostAlpha(t) > 0;
	}

	public void clearGhosts() {
		ghostN = 0;
	}

	public void addGhost(boolean[] solid, int w, int h, float left, float top,
	                     float scaleX, float scaleY) {
		// Mirrored sprites carry negative scale, so magnitudes are used, and near-zero scales add
		// nothing.
		float sx = Math.abs(scaleX), sy = Math.abs(scaleY);
		if (sx <= 0.01f || sy <= 0.01f || solid == null) return;
		int dw = Math.max(1, Math.round(w * sx));
		int dh = Math.max(1, Math.round(h * sy));
		int lx = Math.round(left), ty = Math.round(top);
		for (int y = 0; y < dh; y++) {
			// Nearest-neighbour sampling from destination pixel centres; e.g. w=4 and sx=2 give
			// dw=8, and x=3 samples column (int)(3.5/2)=1.
			int my = Math.min(h - 1, (int) ((y + 0.5f) / sy));
			int run = -1;
			// x runs one past dw with on left false, so a run touching the right edge is still
			// closed and stored.
			for (int x = 0; x <= dw; x++) {
				boolean on = false;
				if (x < dw) {
					int mx = Math.min(w - 1, (int) ((x + 0.5f) / sx));
					on = solid[my * w + mx];
				}
				if (on) {
					if (run < 0) run = x;
				} else if (run >= 0) {
					// Capacity starts at 48 ints (16 runs) and doubles after that.
					if (ghostN * 3 + 3 > ghostRuns.length)
						ghostRuns = Arrays.copyOf(ghostRuns,
								Math.max(48, ghostRuns.length * 2));
					ghostRuns[ghostN * 3]     = lx + run;
					ghostRuns[ghostN * 3 + 1] = ty + y;
					ghostRuns[ghostN * 3 + 2] = x - run;
					ghostN++;
					run = -1;
				}
			}
		}
	}

	public void frame(double t) {
		count = 0;
		ox = shakeX(t);

		if (t < T0) {
			int d = bracketOffset(t);
			bracket(x0 - d, y0 - d, x1 + d, y1 + d, BRACKET_L, true);
			// White bracket core flash.
			if (0.22 <= t && t < 0.26)
				bracket(x0 - d + 1, y0 - d + 1, x1 + d - 1, y1 + d - 1,
						BRACKET_THICK_L, false);
		} else if (t < T0 + 0.16) {
			// One index per 0.04 s step: t=0.35 gives k=1, outer glow alpha 0.25 and corner ticks
			// 4 to 7 px out.
			int k = Math.min(3, (int) ((t - T0) / 0.04));
			if (k < 2) {
				quad(x0 - 4, y0 - 4, SIZE + 8, SIZE + 8, WHITE, k == 0 ? .5 : .25);
				int jEnd = k == 0 ? 12 : 8;
				int[][] corners = {{x0, y0, -1, -1}, {x1, y0, 1, -1},
				                   {x0, y1, -1,  1}, {x1, y1, 1,  1}};
				for (int[] c : corners)
					for (int j = 4; j < jEnd; j++)
						px(c[0] + c[2] * j, c[1] + c[3] * j, WHITE, 1);
			}
			quad(x0, y0, SIZE, SIZE, WHITE, FLASH_A[k]);
		}

		double ga = ghostAlpha(t);
		if (ga > 0)
			for (int i = 0; i < ghostN; i++)
				quad(ghostRuns[3*i], ghostRuns[3*i+1], ghostRuns[3*i+2], 1,
						WHITE, ga);

		if (T0 + 0.08 <= t && t < DURATION) {
			// Each 0.07 s step moves the frame one pixel further out (o from 1 to 4) and lowers
			// alpha per FRAME_A.
			int k = Math.min(3, (int) ((t - T0 - 0.08) / 0.07));
			int o = k + 1;
			double a = FRAME_A[k];
			int xa = x0 - o, ya = y0 - o, xb = x1 + o, yb = y1 + o;
			quad(xa, ya, xb - xa + 1, 1, WHITE, a);
			quad(xa, yb, xb - xa + 1, 1, WHITE, a);
			quad(xa, ya, 1, yb - ya + 1, WHITE, a);
			quad(xb, ya, 1, yb - ya + 1, WHITE, a);
			// Band 3 px tall along the inside of the bottom edge at 60% of the frame alpha.
			quad(xa + 1, yb - 3, xb - xa - 1, 3, WHITE, a * .6);
		}
	}

	private void bracket(int bx0, int by0, int bx1, int by1, int L,
	                     boolean shadow) {
		int[][] corners = {{bx0, by0, 1, 1}, {bx1, by0, -1, 1},
		                   {bx0, by1, 1, -1}, {bx1, by1, -1, -1}};
		for (int[] c : corners) {
			int cx = c[0], cy = c[1], sx = c[2], sy = c[3];
			// The shadow sits one pixel outside the arms and runs from k=-1 to L, so it also
			// covers the corner diagonal.
			if (shadow)
				for (int k = -1; k <= L; k++) {
					px(cx + sx * k, cy - sy, SHADOW, SHADOW_A);
					px(cx - sx, cy + sy * k, SHADOW, SHADOW_A);
				}
			for (int k = 0; k < L; k++) {
				px(cx + sx * k, cy, WHITE, 1);
				px(cx, cy + sy * k, WHITE, 1);
			}
		}
	}

	private void px(int x, int y, int col, double a) {
		quad(x, y, 1, 1, col, a);
	}

	private void quad(int x, int y, int w, int h, int col, double a) {
		// Zero-alpha or empty rectangles are not emitted, so count covers only visible ones.
		if (a <= 0 || w <= 0 || h <= 0) return;
		int p = count * 8;
		if (p + 8 > out.length) out = Arrays.copyOf(out, out.length * 2);
		out[p]     = x + ox;
		out[p + 1] = y;
		out[p + 2] = w;
		out[p + 3] = h;
		out[p + 4] = (col >> 16) & 0xFF;
		out[p + 5] = (col >> 8)  & 0xFF;
		out[p + 6] =  col        & 0xFF;
		out[p + 7] = a;
		count++;
	}
}
