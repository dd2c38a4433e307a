package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * origami boat: a paper boat glides from hero to target, splashes down,
 * and a vulnerability mark pops above the target's head.
 */
public final class OrigamiBoatRaster extends TrinketFxRaster {

	/** tint applied to the target during the flash window */
	public static final int FLASH_COLOR = 0x9AD8FF;
	static final int CREST = 0xCFE8FF;

	static final Glyph BOAT = Glyph.of(new String[]{
		"..w...",
		".ww...",
		"wwwwww",
		".gggg."
	}, 'w', 0xF4F4F0, 'g', 0xB8B8C0).outline(0x404858);
	static final Glyph VULN = Glyph.of(new String[]{
		"sss",
		"s.s",
		".s.",
		"s.s"
	}, 's', 0xFFD0A0).outline(0x5A2010);

	private static final int[] SPLASH_V = {-20, 0, 20};

	private int hx, hy, rx, ry, headY; //hero/target pixel anchors (cell centers)

	/** pure reset with the final geometry */
	public void reset(int hx, int hy, int rx, int ry, int headY) {
		this.hx = hx; this.hy = hy;
		this.rx = rx; this.ry = ry;
		this.headY = headY;
		count = 0;
	}

	/** target flash window */
	public static boolean flash(double t) {
		return 0.18 <= t && t < 0.24;
	}

	@Override
	public double duration() {
		return 0.66;
	}

	@Override
	protected void draw(double lt) {
		int gy = hy + 6, vy = ry + 6; //waterline below the cell centers

		if (lt < 0.22) { //flight: reach the target at 0.16, then linger faded
			// q stops at 1, so from 0.16 to 0.22 the boat sits on the target at half alpha.
			double q = Math.min(1, lt / 0.16);
			double px = hx - 2 + (rx - hx + 2) * q;
			double py = gy + (ry - hy) * q;
			//wake behind the hull
			for (int i = -3; i <= 3; i++) {
				px(px + i - 2, py + 1, CREST, Math.abs(i) < 2 ? 0.8 : 0.4);
			}
			glyph(BOAT, px - 5, py - 4, lt < 0.16 ? 1.0 : 0.5);
		}

		if (0.16 <= lt && lt < 0.5) { //splash droplets arcing out
			// Capping l at 0.2 freezes the droplets in place while they fade out.
			double l = Math.min(lt - 0.16, 0.2);
			double a = fade3(lt - 0.16, 0.18, 0.15);
			for (int i = 0; i < SPLASH_V.length; i++) {
				double cx = rx + SPLASH_V[i] * l;
				// Parabola above the waterline. At l=0.12 it peaks 3.6 pixels above the start, and
				// at l=0.2 it is 2 pixels above.
				double cy = vy - 2 - 60 * l + 250 * l * l;
				px(cx, cy, CREST, a);
			}
		}

		// The mark is drawn only while ghr returns an array. The rise is 1 plus g[0]*3, truncated.
		double[] g = ghr(lt - 0.18, 0.06, 0.3, 0.12); //vulnerability mark above the head
		if (g != null) {
			int rise = 1 + (int) (g[0] * 3);
			glyph(VULN, rx - 2, headY - 4 - rise, g[1]);
		}
	}
}
