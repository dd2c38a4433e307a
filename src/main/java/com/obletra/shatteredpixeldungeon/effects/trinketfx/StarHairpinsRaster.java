package com.obletra.shatteredpixeldungeon.effects.trinketfx;

// A star falls onto the target with a trail, bursts into a cross of light, then small stars
// pop diagonally outward and fade.
public final class StarHairpinsRaster extends TrinketFxRaster {

	public static final double FALL = 0.10, FLASH = 0.08;
	public static final int GOLD = 0xffd23c;
	static final int ORANGE = 0xee9922, CREAM = 0xfffadc, WHITE = 0xffffff;

	// # gold outline, o light center.
	static final Glyph STAR5 = Glyph.of(new String[]{
			"..#..", ".#o#.", "#ooo#", ".#o#.", "..#.."}, '#', GOLD, 'o', WHITE);
	static final Glyph STAR3 = Glyph.of(new String[]{".#.", "#o#", ".#."}, '#', GOLD, 'o', CREAM);

	private static final int[][] DIAG = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
	/**
	 * Pop distances in px, one per 0.03s step; index capped at 2, so 7 holds from 0.06.
	 */
	private static final int[] POP = {3, 6, 7};           // diagonal star-pop dust ring

	private double tx, ty, sx, sy; // strike target center + fall origin

	public void reset(double cx, double cy, int dir) {
		tx = cx; ty = cy - 1; // just above the sprite middle
		// dir picks the side: 1 starts 26px right and 34px up, -1 mirrors it.
		sx = tx + 13 * 2 * dir; sy = ty - 34; // fall origin above, to the side given by dir
		count = 0;
	}

	@Override
	public double duration() { return FALL + 0.42; }

	@Override
	protected void draw(double t) {
		if (t < FALL) {
			double q = t / FALL; // fall: trails chasing the head
			double x = sx + (tx - sx) * q, y = sy + (ty - sy) * q;
			// The two trails start 22% and 40% behind the head, held at the origin early in the
			// fall.
			double qq = Math.max(0, q - 0.22);
			line(sx + (tx - sx) * qq, sy + (ty - sy) * qq, x, y, GOLD, 0.66);
			qq = Math.max(0, q - 0.40);
			line(sx + (tx - sx) * qq, sy + (ty - sy) * qq, x, y, ORANGE, 0.33);
			// -2 centers the 5x5 glyph on the head.
			glyph(STAR5, x - 2, y - 2, 1);
		}
		// impact: a cross-shaped burst over the target center
		double l2 = t - FALL;
		double[] g = ghr(l2, 0.04, 0.08, 0.12);
		if (g != null) {
			// The arm grows with g[0] during the first 0.04, holds 5 until 0.12, then drops to 2.
			int rr = l2 < 0.04 ? 1 + (int) (g[0] * 4) : (l2 < 0.12 ? 5 : 2);
			for (int i = -rr; i <= rr; i++) {
				px(tx + i, ty, CREAM, g[1]);
				px(tx, ty + i, CREAM, g[1]);
			}
		}
		if (0 <= l2 && l2 < 0.42) { // star-pop dust ring, stepped outward
			int d = POP[Math.min(2, (int) (l2 / 0.03))];
			double a = fade3(l2, 0.24, 0.18);
			// -1 centers the 3x3 star on each diagonal point.
			for (int[] v : DIAG) glyph(STAR3, tx + v[0] * d - 1, ty + v[1] * d - 1, a);
		}
	}
}
