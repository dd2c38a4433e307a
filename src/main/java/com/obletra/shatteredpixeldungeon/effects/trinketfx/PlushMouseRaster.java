package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * plush mouse: a pair of mouse ears pops up on the hero's head, twitches
 * twice with whisker sparks, then sinks away while fading out.
 */
public final class PlushMouseRaster extends TrinketFxRaster {

	static final int SNIFF = 0xFFF0F4; //whisker sparks
	static final int WHITE = 0xFFFFFF;

	/** ear, pointing up; mirrored for the right */
	static final Glyph EAR = Glyph.of(new String[]{
		"gg.",
		"gpg",
		"ggg"
	}, 'g', 0xB4AAB4, 'p', 0xFF9AB4).outline(0x3C3040);
	static final Glyph EAR_R = EAR.flipped();

	//twitch start times
	private static final double[] TWITCH = {0.12, 0.26};

	private static final double[] STEP_A = {1.0, 0.66, 0.33, 0.15};

	private int hx, hy;

	/** pure reset with the final geometry */
	public void reset(int hx, int hy) {
		anchor(hx, hy);
		count = 0;
	}

	public void anchor(int hx, int hy) {
		this.hx = hx;
		this.hy = hy;
	}

	@Override
	public double duration() {
		return 0.62;
	}

	@Override
	protected void draw(double lt) {
		//ears pop up in two steps, hold until 0.46, then sink in steps
		int rise; //ears rise off the head top
		if (lt < 0.06) rise = lt < 0.03 ? 2 : 4;
		else if (lt < 0.46) rise = 4;
		else rise = 4 - (1 + Math.min(3, (int) ((lt - 0.46) / 0.04)));

		// Alpha steps on the same 0.04 s beat. The clamp keeps the index inside STEP_A.
		double a = lt < 0.46 ? 1.0 : STEP_A[Math.min(3, (int) ((lt - 0.46) / 0.04))];

		//a twitch flicks the ears outward and down by one pixel
		int tw = 0;
		for (double t0 : TWITCH) if (t0 <= lt && lt < t0 + 0.06) tw = 1;

		int ey = hy - rise + 2; //ear row above the head top
		glyph(EAR, hx - 2 - tw, ey + tw, a); //left
		// The mirrored ear sits 11 pixels right of the left one. A twitch pushes both outward.
		glyph(EAR_R, hx + 9 + tw, ey + tw, a); //right

		for (double t0 : TWITCH) { //whisker sparks on both sides
			if (t0 <= lt && lt < t0 + 0.06) {
				for (int s = -1; s <= 1; s += 2) {
					// With s=-1 or 1 the sparks start at hx-3 and hx+15 and spread away from the
					// head.
					int bx = hx + 6 + s * 9;
					px(bx, hy + 5, SNIFF, 1.0);
					px(bx + s, hy + 5, SNIFF, 1.0);
					px(bx + s, hy + 3, SNIFF, 0.66);
					px(bx + 2 * s, hy + 2, SNIFF, 0.66);
				}
			}
		}

		//glint beside the ears during the first twitch
		if (0.12 <= lt && lt < 0.18) {
			px(hx - 1 - tw, ey + tw + 1, WHITE, 1.0);
			px(hx + 13 + tw, ey + tw + 1, WHITE, 1.0);
		}
	}
}
