package com.obletra.shatteredpixeldungeon.sprites.jungle;

/**
 * Burst dash and crawl motion maths: a pull-back windup followed by an
 * accelerate / cruise / decelerate burst along a polyline.
 *
 * Pure functions with no gdx state.
 */
public final class AnacondaDashFx {

	private AnacondaDashFx() {}

	// Burst dash timings: a pull-back retract during the windup, released before the forward run.

	/** Pull-back retract, windup seconds. */
	public static final float DASH_WINDUP = 0.06f;
	/** Pull-back length, cells. */
	public static final float DASH_PULL   = 2f;
	/** Per-cell dash time. */
	public static final float DASH_CELL   = 0.042f;
	/** Release time of the pull-back after the windup, seconds. */
	public static final float PULL_RELEASE = 0.04f;

	/** crawl windup, windup seconds. */
	public static final float CRAWL_WINDUP = 0.00f;
	/** crawl pull-back length, cells. */
	public static final float CRAWL_PULL = 0.00f;
	/** per-cell crawl time. */
	public static final float CRAWL_CELL  = 0.11f;

	/** Acceleration distance in cells: half the dash, at most one cell. */
	static double accelDist(int k) { return Math.min(1.0, k / 2.0); }

	/**
	 * Windup plus burst duration for
	 * {@code k} cells over cell time {@code cellTime}
	 */
	public static float duration(int k, float windup, float cellTime) {
		return k <= 0 ? 0f : windup + burst(k, cellTime);
	}

	/** the accel/cruise/decel burst alone. Run time after the windup only. */
	public static float burst(int k, float cellTime) {
		if (k <= 0) return 0f;
		// Trapezoid fit to k cells / cellTime calibration. Short dashes collapse to a triangle.
		double v = 1f / cellTime, a = v * v / 2.0;
		// With k >= 2, accelDist is 1 cell. Acceleration and deceleration each take 2/v, with
		// cruising for k-2 cells. That gives (k+2)/v. For k=4 and 0.042 s per cell, T = 0.252 s.
		if (k >= 2) return (float) ((k + 2) / v);
		// With k=1, the run is a triangle peaking at half a cell: 2*sqrt(2)/v, about 0.119 s for
		// 0.042 s per cell.
		return (float) (2.0 * Math.sqrt(k / a));
	}

	/**
	 * Forward progress at relative time {@code t}: 0 through windup, then the burst curve,
	 * settling at k.
	 */
	public static double headProgress(int k, double t, float windup, float cellTime) {
		if (k <= 0) return 0;
		double tb = t - windup;
		if (tb <= 0) return 0;
		double T = burst(k, cellTime);
		if (tb >= T) return k;
		double v = 1f / cellTime, a = v * v / 2.0;
		double da = accelDist(k);
		double ta = Math.sqrt(2.0 * da / a), vp = a * ta;
		// This is zero when k=1, so the curve goes straight from accelerating to decelerating.
		double cruise = (k - 2.0 * da) / vp;
		if (tb < ta)            return 0.5 * a * tb * tb;            // accelerating
		if (tb < ta + cruise)   return da + vp * (tb - ta);          // cruising
		double r = T - tb;                                           // decelerating
		// Deceleration mirrors acceleration, so progress reaches exactly k at T and is continuous
		// with the tb >= T branch.
		return k - 0.5 * a * r * r;
	}

	/**
	 * Retract amount: eases out over the windup, then eases back to zero over PULL_RELEASE.
	 */
	public static double pullBack(double t, float windup, float pull) {
		if (pull <= 0 || t <= 0) return 0;
		if (t < windup) return pull * smooth(t / windup);
		double u = (t - windup) / PULL_RELEASE;
		// The retract is back to zero PULL_RELEASE seconds after the windup.
		return u >= 1 ? 0 : pull * (1 - smooth(u));
	}

	private static double smooth(double u) {
		u = u <= 0 ? 0 : (u >= 1 ? 1 : u);
		return u * u * (3 - 2 * u); // smoothstep, zero velocity at both ends
	}

	/**
	 * point at fractional index {@code s} along polyline {@code (vx,vy)}. s<=0 = first vertex, s>= n-1 =
	 * last vertex. Fractional so progress moves every frame.
	 */
	public static void pointAt(float[] vx, float[] vy, int n, double s, float[] out) {
		if (s <= 0) { out[0] = vx[0]; out[1] = vy[0]; return; }
		// n must be at least 1. Clamping here keeps j+1 within n-1 below.
		if (s >= n - 1) { out[0] = vx[n - 1]; out[1] = vy[n - 1]; return; }
		int j = (int) Math.floor(s);
		double f = s - j;
		out[0] = (float) (vx[j] + (vx[j + 1] - vx[j]) * f);
		out[1] = (float) (vy[j] + (vy[j + 1] - vy[j]) * f);
	}

	/**
	 * Places {@code nSeg} points along the polyline: segment i sits at index {@code base - i + p}.
	 * {@code tmp} is a scratch array of at least two floats.
	 */
	public static void follow(float[] vx, float[] vy, int n, int base, int nSeg, double p, float[] ox, float[] oy,
			float[] tmp) {
		for (int i = 0; i < nSeg; i++) {
			// Segment i trails the head by i vertices. p shifts all of them by the same fraction.
			pointAt(vx, vy, n, base - i + p, tmp);
			ox[i] = tmp[0];
			oy[i] = tmp[1];
		}
	}

}
