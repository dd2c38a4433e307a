/*
 * Rasterizes a mushroom launch-and-landing effect into a flat list of coloured quads for a given
 * time. The caller calls reset with the cell's pixel origin and a direction, optionally
 * setVisibility, then launch, flight and land as the flight goes on. Each tick it calls frame once
 * per layer and reads count and out, plus mushFrame, mushX, mushY and mushAlpha for the mushroom
 * sprite. All times share one clock, and finished tells when nothing is left to draw.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

public final class ElasticMushroomRaster {

	/**
	 * Layer selectors for frame: GROUND emits mushroom, spores and flight shadow, OVER emits
	 * landing dust and speed lines, and ALL emits both.
	 */
	public static final int ALL = 0, GROUND = 1, OVER = 2;

	public int count;
	/**
	 * Eight doubles per quad: x, y, width, height, red, green, blue (each 0 to 255) and alpha.
	 * Only the first count*8 entries are valid, and the array is replaced when it grows.
	 */
	public double[] out = new double[512];

	/**
	 * mushFrame stays -1 when no mushroom sprite should be drawn this frame.
	 */
	public int mushFrame = -1, mushX, mushY;
	public double mushAlpha;

	private int cellX, cellY;

	private double ux = 1, uy = 0;

	/**
	 * A negative value means not launched or not landed yet, which is what launched and landed
	 * test.
	 */
	private double launchT = -1;
	private double landT = -1;
	private double flightP;
	private int offX, offY, landX, landY;

	private boolean[] vis;
	private int visX0, visY0, visW, visH, tile = 16;

	public void reset(int cellX, int cellY, double ux, double uy) {
		this.cellX = cellX;
		this.cellY = cellY;
		// A zero-length direction falls back to pointing right, so normalisation never divides by
		// zero.
		double d = Math.hypot(ux, uy);
		if (d > 0) {
			this.ux = ux / d;
			this.uy = uy / d;
		} else {
			this.ux = 1;
			this.uy = 0;
		}
		landT = launchT = -1;
		flightP = 0;
		landX = landY = offX = offY = 0;
		vis = null;
		count = 0;
		mushFrame = -1;
	}

	public void setVisibility(int x0, int y0, int w, int h, boolean[] visited, int tile) {
		visX0 = x0;
		visY0 = y0;
		visW = w;
		visH = h;
		vis = visited;
		this.tile = tile;
	}

	public void launch(double t) {
		launchT = t;
	}

	public boolean launched() {
		return launchT >= 0;
	}

	public boolean landed() {
		return landT >= 0;
	}

	public void flight(double p, int offX, int offY) {
		// Progress is clamped to 0..1, so arc stays between 0 and ARC.
		flightP = Math.max(0, Math.min(1, p));
		this.offX = offX;
		this.offY = offY;
	}

	public void land(double t, int offX, int offY) {
		landT = t;
		flightP = 1;
		// The landing offset is kept apart from offX/offY, so the dust stays at the landing spot
		// even if flight is called again.
		landX = this.offX = offX;
		landY = this.offY = offY;
	}

	private static final double[] SEQ_T = { 0.06, 0.12, 0.20, 0.28, 0.36, 0.44 };
	private static final int[]    SEQ_F = {    1,    2,    3,    4,    0,    1 };

	/**
	 * Returns the frame of the first bound above t. For example, t=0.15 is below 0.20 and gives
	 * frame 3, while anything from 0.44 on gives 0.
	 */
	public static int frameAt(double t) {
		if (t < 0) return 0;
		for (int i = 0; i < SEQ_T.length; i++) if (t < SEQ_T[i]) return SEQ_F[i];
		return 0;
	}

	/**
	 * Gives 6 before 0.06 and 4 afterwards.
	 */
	public static int sitLift(double t) {
		return 7 - (t < 0.06 ? 1 : 3);
	}

	/**
	 * At p=0.5 this is rint(2)=2 plus arc 22, giving 24; at p=1 it is 0.
	 */
	public static int flightLift(double p) {
		return (int) Math.rint(4 * (1 - p)) + arc(p);
	}

	public static final int ARC = 22;

	/**
	 * The parabola 4·ARC·p(1−p) is 0 at both ends and peaks at ARC when p=0.5.
	 */
	static int arc(double p) {
		return (int) Math.rint(4 * ARC * p * (1 - p));
	}

	public static final double LAUNCH = 0.12;
	public static final double FLIGHT = 0.45;

	public static final double SPEED_LINES = LAUNCH;
	public static final double DEFLATE = 0.62;
	public static final double GONE = 0.75;

	public static final double SPORE_END = 0.95;
	public static final double SPORE_DIM = 0.20;
	public static final double DUST = 0.25;
	public static final double DUST_DIM = 0.12;

	public static final int    FRAME_W = 20, FRAME_H = 20;
	public static final int    FRAME_DX = -2, FRAME_DY = -3;

	/**
	 * Done only once the spores have ended and, if the mushroom landed, the dust has played out.
	 * With landT=0.8 and t=0.96, 0.16 is below DUST, so it goes on.
	 */
	public boolean finished(double t) {
		if (t < SPORE_END) return false;
		if (landT >= 0 && t - landT < DUST) return false;
		return true;
	}

	private static final int[][] SPORE_V = { { -14, -20 }, { 0, -26 }, { 14, -20 } };

	public void frame(double t) {
		frame(t, ALL);
	}

	/**
	 * Clears the previous output and then appends quads for the chosen layer; a negative t emits
	 * nothing.
	 */
	public void frame(double t, int layer) {
		count = 0;
		mushFrame = -1;
		if (t < 0) return;
		boolean wantGround = layer != OVER;
		boolean wantOver   = layer != GROUND;
		if (wantGround) {
			// Visibility of the whole mushroom is judged at the cell centre, and it drops to half
			// alpha once deflating.
			if (t < GONE && visibleAt(cellX + 8, cellY + 8)) {
				mushFrame = frameAt(t);
				mushX = cellX + FRAME_DX;
				mushY = cellY + FRAME_DY;
				mushAlpha = t < DEFLATE ? 1.0 : 0.5;
			}
			if (t >= DEFLATE && t < SPORE_END) {
				// Three spores drift outward and up while 30·d² pulls them back down. At d=0.1 the
				// middle spore sits 2.3 pixels above where it started.
				double d = t - DEFLATE;
				for (int[] v : SPORE_V) px(cellX + 8 + v[0] * d,
					cellY + 8 + 2 + v[1] * d + 30 * d * d,
					SPORE, d < SPORE_DIM ? 1.0 : 0.5);
			}
			// The shadow shows only while airborne, launched but not landed, and follows the
			// flight offset.
			if (launchT >= 0 && landT < 0) {
				rect(cellX + 4 + offX, cellY + 14 + offY, 8, 2, SHADOW, 0.35);
				rect(cellX + 5 + offX, cellY + 13 + offY, 6, 1, SHADOW, 0.20);
			}
		}
		if (wantOver && launchT >= 0) {
			if (landT >= 0) {
				double d = t - landT;
				if (d >= 0 && d < DUST) {
					int bx = cellX + 8 + landX, by = cellY + 8 + landY + 6;
					double a = d < DUST_DIM ? 1.0 : 0.5;
					// s is -1 then 1, giving two puffs on each side of the landing point that
					// spread and rise over time.
					for (int s = -1; s <= 1; s += 2) {
						px(bx + s * (5 + 20 * d), by - 10 * d, DUSTC, a);
						px(bx + s * (8 + 24 * d), by + 1 - 6 * d, DUSTC, a);
					}
				}
			}
			// For SPEED_LINES after launch, three pixels spaced 3 apart form a line perpendicular
			// to the direction, 6 pixels behind the lifted centre.
			if (t - launchT < SPEED_LINES) {
				int lift = arc(flightP);
				int ax = cellX + 8 + offX - (int) Math.rint(6 * ux);
				int ay = cellY + 6 + offY - lift - (int) Math.rint(6 * uy);
				for (int i = -3; i <= 3; i += 3) px(ax + (int) Math.rint(-uy * i), ay + (int) Math.rint(ux * i), WHITE, 0.7);
			}
		}
	}

	private boolean visibleAt(int px, int py) {
		if (vis == null) return true;
		// floorDiv puts negative pixels in the tile to their left, and tiles outside the grid
		// count as hidden.
		int tx = Math.floorDiv(px, tile) - visX0, ty = Math.floorDiv(py, tile) - visY0;
		return tx >= 0 && ty >= 0 && tx < visW && ty < visH && vis[ty * visW + tx];
	}

	private void px(double x, double y, int col, double a) {
		quad((int) Math.rint(x), (int) Math.rint(y), 1, 1, col, a);
	}

	private void rect(int x, int y, int w, int h, int col, double a) {
		// With a grid, a rectangle is split into single pixels, because quad checks visibility
		// only for 1x1 quads.
		if (vis != null) {
			for (int yy = y; yy < y + h; yy++) for (int xx = x; xx < x + w; xx++) quad(xx, yy, 1, 1, col, a);
			return;
		}
		quad(x, y, w, h, col, a);
	}

	private void quad(int x, int y, int w, int h, int col, double a) {
		if (a <= 0 || w <= 0 || h <= 0) return;
		if (vis != null && w == 1 && h == 1 && !visibleAt(x, y)) return;
		int p = count * 8;
		// Doubling keeps appends amortised constant time.
		if (p + 8 > out.length) out = Arrays.copyOf(out, out.length * 2);
		out[p] = x; out[p + 1] = y; out[p + 2] = w; out[p + 3] = h;
		out[p + 4] = col >> 16 & 0xFF; out[p + 5] = col >> 8 & 0xFF; out[p + 6] = col & 0xFF; out[p + 7] = a;
		count++;
	}

	static final int SPORE  = 0xF06E6E;
	static final int DUSTC  = 0xC8C0B4;
	static final int SHADOW = 0x000000;
	static final int WHITE  = 0xFFFFFF;
}
