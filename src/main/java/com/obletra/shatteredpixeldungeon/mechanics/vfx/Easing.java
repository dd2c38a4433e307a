/*
 * Holds easing curves that map progress t, normally 0 to 1, to an eased value. Most curves go from
 * 0 to 1. The back curves overshoot outside that range and EASE_OUT_ELASTIC oscillates before
 * settling. pulse curves start and end at 0, while BELL peaks at 1 at t = 0.5 and is about 0.05 at
 * either end. Only EASE_OUT_ELASTIC and pulse treat inputs outside 0 to 1 specially.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

public class Easing {

    public interface Ease {
        float get(float t);
    }

    public static final Ease LINEAR = t -> t;

    public static final Ease EASE_IN_QUAD = t -> t * t;

    public static final Ease EASE_OUT_QUAD = t -> t * (2 - t);

    public static final Ease EASE_IN_OUT_QUAD = t ->
            t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;

    public static final Ease EASE_IN_CUBIC = t -> t * t * t;

    public static final Ease EASE_OUT_CUBIC = t -> {
        float f = t - 1;
        return f * f * f + 1;
    };

    public static final Ease EASE_IN_OUT_CUBIC = t ->
            t < 0.5f ? 4 * t * t * t : (t - 1) * (2 * t - 2) * (2 * t - 2) + 1;

    /**
     * The special case makes t = 0 return exactly 0; the formula alone gives 2^-10, about 0.001.
     */
    public static final Ease EASE_IN_EXPO = t ->
            t == 0 ? 0 : (float) Math.pow(2, 10 * (t - 1));

    /**
     * Likewise pins t = 1 to exactly 1 instead of 1 − 2^-10.
     */
    public static final Ease EASE_OUT_EXPO = t ->
            t == 1 ? 1 : 1 - (float) Math.pow(2, -10 * t);

    public static final Ease EASE_IN_BACK = t -> {
        float s = 1.70158f;
        return t * t * ((s + 1) * t - s);
    };

    public static final Ease EASE_OUT_BACK = t -> {
        float s = 1.70158f;
        float f = t - 1;
        return f * f * ((s + 1) * f + s) + 1;
    };

    public static final Ease EASE_OUT_ELASTIC = t -> {
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        float p = 0.3f;
        return (float) (Math.pow(2, -10 * t) * Math.sin((t - p / 4) * (2 * Math.PI) / p) + 1);
    };

    /**
     * Peak is clamped to 0.01–0.99 so neither half divides by zero. The curve rises with an
     * ease-out quad to 1 at the peak, then falls quadratically to 0; with peak 0.2, t = 0.1 gives
     * 0.75 and t = 0.6 gives 0.25.
     */
    public static Ease pulse(float peakPos) {
        final float safePeak = Math.max(0.01f, Math.min(0.99f, peakPos));
        return t -> {
            if (t <= 0) return 0f;
            if (t >= 1) return 0f;
            if (t < safePeak) {
                float p = t / safePeak;
                return p * (2 - p);
            } else {
                float p = (t - safePeak) / (1 - safePeak);
                float inv = (1 - p);
                return inv * inv;
            }
        };
    }

    public static final Ease BURST_PULSE = pulse(0.2f);

    /**
     * A Gaussian bump centred on t = 0.5, where x runs from -1 to 1 across the 0 to 1 range.
     */
    public static final Ease BELL = t -> {
        float x = (t - 0.5f) * 2;
        return (float) Math.exp(-3 * x * x);
    };
}
