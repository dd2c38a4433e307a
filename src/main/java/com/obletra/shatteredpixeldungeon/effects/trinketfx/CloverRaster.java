/*
 * Draws a clover over 0.68 of time t. After a 0.2 delay the glyph rises in pixel steps, flashes
 * white, then fades, while four leaf pixels burst diagonally. reset places the raster and clears
 * count before start.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

public final class CloverRaster extends TrinketFxRaster {

	public static final double PEAK = 0.2;

	static final int LEAF_PX = 0x8EE05A;
	static final int WHITE = 0xFFFFFF;

	static final Glyph CLOVER = Glyph.of( new String[]{
			".gg.gg.",
			"gGggGgg",
			"ggggggg",
			".gg.gg.",
			"gGggGgg",
			".gg.gg.",
			"...s..."
	}, 'g', 0x3CAA3C, 'G', LEAF_PX, 's', 0x2E6A1A ).outline( 0x103A10 );

	private static final int[][] DIAG = {{-1,-1},{1,-1},{-1,1},{1,1}};

	private static final int[] RISE = {3, 6, 7};
	private static final int[] POP = {3, 5, 6};

	private int ix, iy;

	public void reset( int itemCenterX, int itemTopY ) {
		this.ix = itemCenterX;
		this.iy = itemTopY - 2;
		count = 0;
	}

	@Override
	public double duration() {
		return 0.68;
	}

	@Override
	protected void draw( double t ) {
		double lt = t - 0.2;
		if (lt < 0) return;

		double[] g = ghr( lt, 0.06, 0.30, 0.12 );
		if (g != null) {
			// The rise steps through 3, 6 and 7 pixels, changing every 0.02; at lt 0.045 the index
			// is 2, giving a rise of 7.
			int rise = lt < 0.06 ? RISE[Math.min( 2, (int)(lt / 0.02) )] : 7;
			double gx = ix - CLOVER.w / 2;
			double gy = iy - rise - CLOVER.h / 2 + 2;
			glyph( CLOVER, gx, gy, g[1] );
			if (lt >= 0.06 && lt < 0.10) {
				glyphSolid( CLOVER, gx, gy, WHITE, 0.8 );
			}
		}

		if (lt >= 0.06 && lt < 0.42) {
			// At lt 0.20 the index would be 4, but it is clamped to 2, so the pixels hold at
			// distance 6 while they fade.
			int d = POP[Math.min( 2, (int)((lt - 0.06) / 0.03) )];
			double a = fade3( lt - 0.06, 0.24, 0.12 );
			for (int[] v : DIAG) {
				px( ix + v[0] * (d + 3), iy - 7 + v[1] * (d + 2), LEAF_PX, a );
			}
		}
	}
}
