/*
 * For each target pair, draws an arc centred on the hero and aimed at the target. Its radius eases
 * out toward a point just past the target over 0.30 s, after a 0.03 s delay. Brightness and arc
 * width then shrink until 0.54 s. Every frame is computed from t and the inputs set by reset
 * alone. Each pixel is dropped when the passable test rejects it.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

// Per target, an arc expands from the hero toward the target: an inner amber band trailing an
// outer cyan rim. Pixels over LOS-blocking cells are skipped.
public final class ShortTelescopeRaster extends TrinketFxRaster {

	static final int AMBER_D = 0x9c5a18;
	static final int AMBER_M = 0xd2862a;
	static final int AMBER_L = 0xf2b848;
	static final int CYAN_D = 0x166868;
	static final int CYAN_M = 0x2ea8a4;
	static final int CYAN_L = 0x8ceae2;

	public static final double WAVE_DUR = 0.54;
	public static final double START_DELAY = 0.03;
	public static final double MIN_HALF_SPAN = 0.15;
	public static final double MAX_HALF_SPAN = 0.34;
	// Target half-arc length in px; converted to an angle by halfSpanRad.
	public static final double TARGET_HALF_ARC_PX = 18.0;

	public interface PassableTest {
		boolean passable(int px, int py);
	}

	private double hx, hy;
	private double rBasePx = 28;
	private int[] targetXYs = new int[0];
	private PassableTest passable;

	// Half-angle of the arc at the given distance, clamped.
	public static double halfSpanRad(double distPx) {
		// At 90 px the ratio is 18/90=0.2 rad, which is kept. At 30 px it is 0.6, clamped to 0.34.
		// At 200 px it is 0.09, raised to 0.15.
		double s = TARGET_HALF_ARC_PX / Math.max(16.0, distPx);
		return Math.max(MIN_HALF_SPAN, Math.min(MAX_HALF_SPAN, s));
	}

	public void reset(double hx, double hy, double rBasePx, int[] targetXYs, PassableTest passable) {
		this.hx = hx;
		this.hy = hy;
		this.rBasePx = Math.max(16.0, rBasePx);
		// Cloning keeps later writes to the caller's array out of the drawing.
		this.targetXYs = targetXYs != null ? targetXYs.clone() : new int[0];
		this.passable = passable;
		count = 0;
	}

	@Override
	public double duration() { return targetXYs.length >= 2 ? WAVE_DUR : 0.0; }

	@Override
	protected void draw(double t) {
		if (t < START_DELAY || t >= WAVE_DUR || targetXYs.length < 2) return;
		for (int i = 0; i + 1 < targetXYs.length; i += 2) {
			drawOneWave(targetXYs[i], targetXYs[i + 1], t);
		}
	}

	private void drawOneWave(double targetX, double targetY, double t) {
		double lt = t - START_DELAY;
		double ang0 = Math.atan2(targetY - hy, targetX - hx);
		double distTarget = Math.hypot(targetX - hx, targetY - hy);
		if (distTarget < 8.0) return;
		// The arc starts 14 px short of the target, capped at rBasePx and never below 16. For a
		// target 80 px away with rBasePx 40, that gives 40; for one 30 px away, it gives 16.
		double rStart = Math.max(16.0, Math.min(rBasePx, distTarget - 14.0));
		double rEnd = distTarget + 5.0;
		double q = Math.min(1.0, lt / 0.30); // expansion takes 0.30s
		// ease-out
		double e = 1.0 - (1.0 - q) * (1.0 - q);
		// The curve is an ease-out: at q=0.5, e=0.75, so the arc covers three quarters of the
		// distance in half the time.
		double rCur = rStart + (rEnd - rStart) * e;

		// stepped brightness envelope, fading out after 0.30
		double env;
		// The envelope steps on absolute t, not on the delayed lt.
		if (t < 0.09) env = 0.56;
		else if (t < 0.15) env = 0.84;
		else if (t < 0.30) env = 0.94;
		else env = 0.94 * fade3(t, 0.30, 0.24);
		// Scales the arc width down linearly from 1.0 at 0.30 s to 0.45 at 0.54 s.
		double spanScale = t < 0.30 ? 1.0 : Math.max(0.45, 1.0 - 0.55 * ((t - 0.30) / 0.24));
		double halfAng = halfSpanRad(distTarget) * spanScale;
		// Gives about 1.1 points per pixel of arc length, with at least 9 points. For rCur 50 and
		// halfAng 0.3, that is 33 points.
		int nPts = Math.max(9, (int) Math.rint(rCur * halfAng * 2.2));

		// inner amber band, slightly behind the rim and narrower
		double amberR = rCur - (t < 0.36 ? 1.8 : 1.2);
		// At the start amberR is rStart-1.8, so the band stays hidden until the rim has moved out
		// by about 0.8 px.
		if (amberR >= rStart - 1.0) {
			for (int j = 0; j < nPts; j++) {
				double u = (double) j / Math.max(1, nPts - 1) * 2.0 - 1.0;
				// The amber band covers only the inner 78% of the arc. Its cosine taper falls to
				// zero at that edge.
				if (Math.abs(u) > 0.78) continue;
				double taper = Math.cos(u / 0.78 * (Math.PI / 2.0));
				double ang = ang0 + u * halfAng;
				double ax = hx + Math.cos(ang) * amberR;
				double ay = hy + Math.sin(ang) * amberR;
				if (!isPassable(ax, ay)) continue;
				int col = t >= 0.42 ? AMBER_D : (Math.abs(u) < 0.32 && 0.12 <= t && t < 0.36 ? AMBER_L : AMBER_M);
				px(ax, ay, col, env * 0.70 * taper);
			}
		}

		// outer cyan rim
		for (int j = 0; j < nPts; j++) {
			double u = (double) j / Math.max(1, nPts - 1) * 2.0 - 1.0; // -1..1 across the arc
			double taper = Math.cos(u * (Math.PI / 2.0));
			double ang = ang0 + u * halfAng;
			double cx = hx + Math.cos(ang) * rCur;
			double cy = hy + Math.sin(ang) * rCur;
			if (!isPassable(cx, cy)) continue;
			int col;
			if (t >= 0.42) {
				col = CYAN_D;
			} else if (Math.abs(u) < 0.36 && 0.15 <= t && t < 0.33) {
				col = CYAN_L;
			} else if (Math.abs(u) < 0.72) {
				col = CYAN_M;
			} else {
				col = CYAN_D; // flanks
			}
			px(cx, cy, col, env * 0.92 * taper);
		}
	}

	private boolean isPassable(double x, double y) {
		// A null test lets every pixel through. Coordinates are rounded to the nearest pixel.
		return passable == null || passable.passable((int) Math.rint(x), (int) Math.rint(y));
	}
}
