package com.obletra.shatteredpixeldungeon.effects.trinketfx;

// A seed that sprouts: seed -> sprout -> stem+2 leaves -> root ticks, then fades out.
public final class SeedlingArrowRaster extends TrinketFxRaster {

	// Color of the held hit flash on the target sprite.
	public static final int FLASH_COLOR = 0x58b030;
	static final int STEM = 0x58b030, LEAF = 0x8ee05a, ROOT = 0x2e6a1a;

	static final Glyph SEED = Glyph.of(new String[]{
			"bs",
			"sb"}, 'b', 0x6a4a22, 's', 0x9a7a3a);
	/**
	 * Index 0 is never drawn: draw only picks tiers 1 to 3.
	 */
	static final Glyph[] SPROUT = {null,
			// 1 nub
			Glyph.of(new String[]{"s", "s"}, 's', STEM),
			// 2 thin stem
			Glyph.of(new String[]{".s.", ".s.", ".s."}, 's', STEM),
			// 3 stem + leaves
			Glyph.of(new String[]{"ll.ll", ".lsl.", "..s..", "..s.."}, 's', STEM, 'l', LEAF)};

	private int x0, y0; // seed px position

	public void reset(int seedX, int seedY) {
		anchor(seedX, seedY); // own position first — never leave 0,0 between reset and onTime
		count = 0;
	}

	public void anchor(int seedX, int seedY) { x0 = seedX; y0 = seedY; }

	// Time window of the green flash.
	public static boolean flash(double t) { return 0.06 <= t && t < 0.10; }

	@Override
	public double duration() { return 0.70; }

	@Override
	protected void draw(double lt) {
		double a = fade3(lt, 0.52, 0.18);
		glyph(SEED, x0, y0, a);

		// sprout grows in tiers from t=0.06, then shrinks back before fading
		if (lt >= 0.06) {
			// Tiers grow 1 from 0.06, 2 from 0.10, 3 from 0.14; after 0.40 they step back through
			// 2 (until 0.46) and 1 (until 0.52).
			int st = lt < 0.10 ? 1 : (lt < 0.14 ? 2 : 3);
			if (lt < 0.40) {
				Glyph sp = SPROUT[st];
				// Centered on the seed's columns and stacked just above it: the 5-wide tier 3
				// starts at x0 + 1 - 2 = x0 - 1, 4 rows up.
				glyph(sp, x0 + 1 - sp.w / 2, y0 - sp.h, a);
			} else if (lt < 0.52) {
				Glyph sp = SPROUT[lt < 0.46 ? 2 : 1];
				glyph(sp, x0 + 1 - sp.w / 2, y0 - sp.h, 1.0);
			}
		}

		// root ticks (2px then a touch longer by 0.28)
		if (0.22 <= lt) {
			int n = lt < 0.28 ? 2 : 4;
			for (int i = 0; i < n; i++) {
				// i / 2 pushes each pair of ticks one pixel outward: with n = 4 the left ticks sit
				// at x0-1, x0-1, x0-2, x0-2 on rows y0+2..y0+5.
				px(x0 - 1 - i / 2, y0 + 2 + i, ROOT, a);
				px(x0 + 2 + i / 2, y0 + 2 + i, ROOT, a);
			}
		}
	}
}
