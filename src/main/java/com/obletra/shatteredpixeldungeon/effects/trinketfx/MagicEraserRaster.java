package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * magic eraser hit: an eraser scrubs across the target and withdraws,
 * while crumbs fall below it.
 */
public final class MagicEraserRaster extends TrinketFxRaster {

	/**
	 * Each phase time in this class is measured from LEAD, so the eraser moves only after 0.08 s.
	 */
	public static final double LEAD = 0.08;
	public static final double S1 = 0.1, S2 = 0.1;

	/** eraser: blue sleeve, pink rubber */
	static final Glyph ERASER = Glyph.of(new String[]{
		"bbpppp",
		"bbpppp",
		"BBPPPP"
	}, 'b', 0x3C64C8, 'B', 0x24408A, 'p', 0xFF9AB4, 'P', 0xC86A84);
	static final int CRUMB = 0xFF9AB4, CRUMB_D = 0xC86A84;

	private static final double[] STEP_A = {1.0, 0.66, 0.33, 0.15};
	private static final int[] CRUMB_X = {2, 6, 10, 5};
	private static final double[] CRUMB_T = {0.03, 0.06, 0.09, 0.15};

	private int x, y, w; //x/y = sprite top-left; w = bounds width

	/** pure reset with the final geometry */
	public void reset(int x, int y, int w) {
		anchor(x, y);
		this.w = w;
		count = 0;
	}

	public void anchor(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** pixel-column boundary of the wipe front at time t */
	public double wipeX(double t) {
		double lt = t - LEAD;
		// Before the lead nothing is wiped and after the scrub everything is. For x=0 and w=16 the
		// front runs from -3 to 17, and is at 7 when lt=0.05.
		if (lt < 0) return Double.NEGATIVE_INFINITY;
		if (lt < S1) {
			double x0 = x - 3, x1 = x + w + 1;
			return x0 + (x1 - x0) * lt / S1;
		}
		return Double.POSITIVE_INFINITY;
	}

	/** dark-bloom multiplier at time t: half early on, full from shortly before the wipe */
	public static double darkAlpha(double t) {
		double lt = t - LEAD;
		if (lt < -0.04) return 0.5;
		return 1.0;
	}

	/** white-flash window: brief whiteout as the eraser withdraws */
	public static boolean whiteFlash(double t) {
		double lt = t - LEAD;
		return 0.2 <= lt && lt < 0.2 + S2 * 0.4;
	}

	@Override
	public double duration() {
		// This is the 0.08 lead plus the 0.6 crumb window.
		return 0.6799999999999999;
	}

	@Override
	protected void draw(double t) {
		double lt = t - LEAD;
		double x0 = x - 3, x1 = x + w + 1; //sprite bounds padded
		int ey = y + 6; //enemy body midline

		if (lt < 0.4) {
			double px, py, a = 1.0;
			if (lt < 0) {
				//phase 0: eraser waits at the left edge, stepping down
				px = x0;
				py = ey - (lt < -0.04 ? 6 : 3);
			} else if (lt < S1) {
				//phase 1: scrub across
				px = x0 + (x1 - x0) * lt / S1;
				py = ey;
			} else if (lt < 0.2) {
				//phase 2: scrub back, a little lower
				px = x1 - (x1 - x0) * (lt - S1) / S1;
				py = ey + 3;
			} else {
				//phase 3: withdraw - step up while fading out
				double l3 = lt - S1 - S2;
				// The clamp keeps the index inside the four STEP_A entries. The eraser steps up
				// and fades every 0.05 s.
				int step = Math.min(3, (int) (l3 / 0.05));
				px = x0;
				py = ey + 3 - 3 * step;
				a = STEP_A[step];
			}
			//body center at the cursor: the sprite draws at px-3,py-3
			glyph(ERASER, px - 3, py - 3, a);
		}

		if (0 <= lt && lt < 0.6) { //crumbs falling below the eraser
			for (int i = 0; i < 4; i++) {
				double cl = lt - CRUMB_T[i];
				if (cl < 0) continue;
				// Each crumb drops one pixel every 0.04 s and stops 4 pixels lower.
				int cy = ey + 1 + Math.min(4, (int) (cl / 0.04)); //step 4px down
				double ca = fade3(cl, 0.25, 0.15);
				px(x + CRUMB_X[i], cy, CRUMB, ca);
				px(x + CRUMB_X[i] + 1, cy, CRUMB_D, ca);
			}
		}
	}
}
