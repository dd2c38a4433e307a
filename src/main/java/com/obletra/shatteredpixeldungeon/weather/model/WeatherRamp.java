package com.obletra.shatteredpixeldungeon.weather.model;

/**
 * Render-only smoothing ramp for a weather dial. Rising values glide in over
 * up to RAMP_IN seconds, falling ones over up to RAMP_OUT seconds, in
 * proportion to the size of the change.
 */
public final class WeatherRamp {

	public static final float RAMP_IN = 4.5f;
	public static final float RAMP_OUT = 4f;
	public static final float ENTRY_RAMP = 1.5f;
	public static final float ENTRY_FRACTION = 0.4f;

	//never let one long frame teleport the smoothed values
	public static final float MAX_DT = 0.1f;

	//shortest glide duration
	public static final float MIN_RAMP = 1f;

	private float from = 0f;
	private float to = 0f;
	private float value = 0f;
	private float t = 0f;
	private float dur = 0f;
	//easing curve: false = smoothstep; true = quadratic ease-out, used when
	//retargeted while a glide was still in progress
	private boolean easeOut = false;

	/** Begin a fresh glide toward {@code target}. Entry glides start from a
	 *  fraction of the target and run shorter; others start from zero. */
	public void begin(float target, boolean entry) {
		to = clamp(target);
		if (entry){
			// E.g. target 0.8 starts at 0.32 and reaches 0.8 in 1.5 seconds.
			value = from = to * ENTRY_FRACTION;
			dur = ENTRY_RAMP;
		} else {
			from = value = 0f;
			dur = RAMP_IN;
		}
		t = 0f;
		easeOut = false;
	}

	/** Steer toward a new target from the current (eased) value, only if the
	 *  target really moved. Direction picks the full ramp length. */
	public void setTarget(float target) {
		target = clamp(target);
		// Compared with the previous target, not the current value, so a glide in progress keeps
		// running.
		if (Math.abs(target - to) < 0.004f) return; //steady targets pay nothing
		// Taken before t is reset, to know whether a glide was interrupted.
		boolean moving = t < dur;
		from = value; //retarget smoothly from the current value
		to = target;
		t = 0f;
		float full = target > value ? RAMP_IN : RAMP_OUT;
		//duration is proportional to the gap, within [MIN_RAMP, full]
		dur = Math.max(MIN_RAMP, Math.min(full, full * Math.abs(target - value)));
		easeOut = moving; //ease out when interrupting an in-flight glide
	}

	/** Tick the glide; returns the eased value. */
	public float update(float elapsed) {
		// Negative elapsed counts as zero.
		float dt = Math.max(0f, Math.min(elapsed, MAX_DT));
		if (t < dur){
			t += dt;
			float x = Math.min(1f, t / dur);
			// Smoothstep x²(3−2x) starts and ends flat; ease-out starts at full speed, so a
			// retarget does not stall.
			float k = easeOut ? 1f - (1f - x) * (1f - x) : x * x * (3f - 2f * x);
			value = from + (to - from) * k;
		} else {
			value = to;
		}
		return value;
	}

	public float value() {
		return value;
	}

	public float target() {
		return to;
	}

	public boolean settled() {
		return t >= dur;
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}
}
