package com.obletra.shatteredpixeldungeon.weather.model;

/**
 * Per-emitter accumulator integrating spawn budget by time, so the spawn
 * rate does not depend on the frame rate.
 */
public final class WeatherSpawnBudget {

	private final float perSecond;
	private final int perFrame;
	private float acc = 0f;

	public WeatherSpawnBudget(float perSecond, int perFrame) {
		this.perSecond = perSecond;
		this.perFrame = perFrame;
	}

	/** Accrue for {@code elapsed}, return whole spawns allowed, clamped to
	 *  {@code target - live}. At the target the accumulator resets. */
	public int take(float elapsed, int live, int target) {
		if (live >= target) {
			acc = 0f;
			return 0;
		}
		float dt = Math.max(0f, Math.min(elapsed, WeatherRamp.MAX_DT));
		// E.g. 60 per second at 16 ms frames adds 0.96 per frame: no spawn on the first frame, one
		// on the second with 0.92 carried over.
		acc = Math.min(acc + perSecond * dt, perFrame); //frame cap bounds hitches
		int n = Math.min((int) acc, target - live);
		acc -= n;
		return n;
	}

	/** 0..1 presence factor: ramps linearly with intensity, full from 0.15 up. */
	public static float envelope(float intensity) {
		// E.g. intensity 0.075 gives 0.5.
		return Math.max(0f, Math.min(1f, intensity / 0.15f));
	}
}
