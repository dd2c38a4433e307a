/*
 * Computes which cells are visible from an origin. castShadow clears the result, marks the origin
 * and runs scan once per octant, each octant mapping the scan's local (dx, dy) onto the map
 * through its own transform. scan walks rows outward and marks the cells that pass the circular
 * rounding table. When it meets a wall, it starts a narrower recursive scan for the light that
 * passes beyond it.
 */
package com.obletra.shatteredpixeldungeon.mechanics;

/**
 * Field of view by recursive shadowcasting over the eight octants, limited to a round radius.
 */
public final class ShadowCaster {

	public static final int MAX_DISTANCE = 20;

	/** rounding[r][dy]: the furthest dx still inside a circle of radius r at row dy. */
	public static int[][] rounding;
	static {
		rounding = new int[MAX_DISTANCE + 1][];
		for (int i = 1; i <= MAX_DISTANCE; i++) {
			rounding[i] = new int[i + 1];
			for (int j = 1; j <= i; j++) {
				// Example: i = 5, j = 3 gives 5 * cos(asin(3 / 5.5)), about 4.19, which rounds to
				// 4, so at radius 5 an offset with minor 3 reaches a major of at most 4.
				rounding[i][j] = (int)Math.min( i, Math.round( i * Math.cos( Math.asin( j / (i + 0.5) ) ) ) );
			}
		}
		rounding[0] = new int[]{ 0 };
		for (int i = 1; i <= MAX_DISTANCE; i++) {
			rounding[i][0] = i;
		}
	}

	private ShadowCaster() {}

	/** Marks in fieldOfView every cell seen from (x, y) within distance; blocking cells stop sight. */
	public static void castShadow( int x, int y, int w, boolean[] fieldOfView, boolean[] blocking, int distance ) {

		// The rounding table has rows only up to MAX_DISTANCE, so a larger distance would index
		// past it.
		if (distance >= MAX_DISTANCE) {
			distance = MAX_DISTANCE;
		}

		java.util.Arrays.fill( fieldOfView, false );
		int start = x + y * w;
		if (start >= 0 && start < fieldOfView.length) fieldOfView[start] = true;
		// With zero distance only the origin is seen.
		if (distance <= 0) return;

		// the eight octants as (xx, xy, yx, yy) transforms
		int[][] octants = {
				{ 1, 0, 0, 1 }, { 0, 1, 1, 0 }, { 0, -1, 1, 0 }, { -1, 0, 0, 1 },
				{ -1, 0, 0, -1 }, { 0, -1, -1, 0 }, { 0, 1, -1, 0 }, { 1, 0, 0, -1 }
		};
		// The map height is taken from the array length, so fieldOfView must hold whole rows of
		// width w.
		int h = fieldOfView.length / w;
		for (int[] o : octants) {
			scan( x, y, w, h, fieldOfView, blocking, distance, 1, 1.0, 0.0, o[0], o[1], o[2], o[3] );
		}
	}

	private static void scan( int cx, int cy, int w, int h, boolean[] fov, boolean[] blocking, int radius,
							  int row, double startSlope, double endSlope, int xx, int xy, int yx, int yy ) {
		// An empty slope window has nothing left to light.
		if (startSlope < endSlope) return;

		double nextStart = startSlope;
		for (int i = row; i <= radius; i++) {
			boolean blocked = false;
			for (int dx = -i, dy = -i; dx <= 0; dx++) {
				double lSlope = (dx - 0.5) / (dy + 0.5);
				double rSlope = (dx + 0.5) / (dy - 0.5);
				// Cells to the right of the window are skipped. The first cell left of it ends the
				// row.
				if (startSlope < rSlope) {
					continue;
				} else if (endSlope > lSlope) {
					break;
				}

				int sax = dx * xx + dy * xy;
				int say = dx * yx + dy * yy;
				int ax = cx + sax;
				int ay = cy + say;
				// Off-map cells are skipped, but the row keeps going.
				if (ax < 0 || ay < 0 || ax >= w || ay >= h) continue;

				int adx = Math.abs( sax );
				int ady = Math.abs( say );
				int major = Math.max( adx, ady );
				int minor = Math.min( adx, ady );
				// Example at radius 5: offset (4, 3) passes, since rounding[5][3] = 4, while (5,
				// 3) fails.
				boolean inRange = major <= radius && rounding[radius][minor] >= major;

				int cell = ax + ay * w;
				if (inRange) {
					// Blocking cells are marked visible too; they only hide what lies behind them.
					fov[cell] = true;
				}

				if (blocked) {
					if (blocking[cell]) {
						// Still inside a wall run, so the next opening starts right of this cell.
						nextStart = rSlope;
					} else {
						blocked = false;
						startSlope = nextStart;
					}
				} else if (blocking[cell] && i < radius) {
					blocked = true;
					// A new wall: scan the next row through the part of the window left of this
					// wall, then keep this row for the part beyond it.
					scan( cx, cy, w, h, fov, blocking, radius, i + 1, startSlope, lSlope, xx, xy, yx, yy );
					nextStart = rSlope;
				}
			}
			// If the row ended in a wall, the recursive scans already cover what lies further out.
			if (blocked) break;
		}
	}
}
