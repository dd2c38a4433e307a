package com.obletra.shatteredpixeldungeon.effects;

/**
 * The predator bite animation as pure functions of time, with no rendering dependencies,
 * so the same curves can be sampled by any caller.
 *
 * <p>Wall time {@code t} runs from 0 to {@link #DURATION}. After each bite's snap the animation
 * clock is held for {@link #STOP} seconds; {@link #animTime} maps wall time to animation time.
 */
public final class PredatorTimeline {
    private PredatorTimeline() {}

    /**
     * Used by every ease below so out-of-range progress saturates at 0 or 1 instead of
     * extrapolating.
     */
    public static float clamp01(float x) { return x < 0f ? 0f : x > 1f ? 1f : x; }

    /** easeOutBack: overshoots and settles to 1; {@code s} sets the overshoot. */
    public static float easeOutBack(float t, float s) {
        // Shifts progress into [-1, 0]: input 0 gives 1 + (s+1)(-1) + s = 0, input 1 gives exactly
        // 1, with overshoot above 1 in between.
        t = clamp01(t) - 1f;
        return 1f + (s + 1f) * t * t * t + s * t * t;
    }

    /** Cubic ease-in (an accelerating snap). */
    public static float easeIn(float t) {
        t = clamp01(t);
        return t * t * t;
    }

    /** Mild smoothstep. */
    public static float easeInOut(float t) {
        t = clamp01(t);
        return t * t * (3f - 2f * t);
    }

    /** Damped oscillation: 1 for t < 0, then decaying toward 0. */
    public static float spring(float t, float freq, float damp) {
        // Negative time returns full amplitude, so callers can pass time measured from the end of
        // an arrest and get a held value during it.
        if (t < 0f) return 1f;
        return (float) (Math.exp(-damp * t) * Math.cos(freq * t));
    }

    // ---------------------------------------------------------------- bite schedule
    // Snap moments (wall time); the wave front leaves bite i at BITES[i] + STOP[i].
    public static final float[] BITES = {0.72f, 1.10f, 1.58f};
    // Anticipation length before each snap (animation time).
    public static final float[] ANTIC = {0.20f, 0.20f, 0.32f};
    // Openness reached at the end of each anticipation.
    public static final float[] PEAK = {1.05f, 1.12f, 1.25f};
    // Post-snap arrest (seconds) during which the animation clock is held.
    public static final float[] STOP = {0.050f, 0.060f, 0.120f};
    // Length of the snap shut, and the openness it slams to (slightly past shut).
    public static final float SNAP = 0.05f;
    /**
     * Negative, so each snap closes slightly past shut before springing back to REST.
     */
    public static final float OVERSHOOT = -0.06f;
    // Openness the jaw settles to after each bite.
    public static final float[] REST = {0.55f, 0.55f, 0.12f};
    public static final float RETRACT_START = 1.80f;
    public static final float RETRACT_END = 2.02f;
    /**
     * With all arrests (0.23 s total), wall time 2.33 maps to animation time 2.10, past
     * RETRACT_END, so the retract has finished by the end.
     */
    public static final float DURATION = 2.33f;
    public static final float IMPACT_LEN = 0.02f;
    public static final float CLOSE_ROT = 50f;
    public static final float SMEAR_MIN = 0.12f;

    // ---------------------------------------------------------------- reveal + openness

    // The reveal is [0, REVEAL_END) in animation time; the jaw then opens until OPEN_END.
    public static final float REVEAL_END = 0.14f;
    public static final float OPEN_START = REVEAL_END;
    public static final float OPEN_END = 0.40f;

    /**
     * Creature scale/glow rise: easeOutBack capped at 1.06, then held at 1 until it retracts
     * between {@link #RETRACT_START} and {@link #RETRACT_END}.
     */
    public static float reveal(float a) {
        if (a < REVEAL_END) {
            float v = easeOutBack(a / REVEAL_END, 1.2f);
            // Clips the overshoot at 1.06 and keeps the start non-negative.
            return Math.max(0f, Math.min(1.06f, v));
        }
        // Compared against animation time; easeIn reaches 1 at RETRACT_END, and clamping holds the
        // result at 0 after that.
        if (a > RETRACT_START) return 1f - easeIn((a - RETRACT_START) / (RETRACT_END - RETRACT_START));
        return 1f;
    }

    /**
     * Jaw openness in animation time: closed during the reveal, opens with an overshoot, then for
     * each bite rises to {@link #PEAK} with a slight tremble, snaps past shut to
     * {@link #OVERSHOOT}, and springs back toward {@link #REST}.
     */
    public static float openness(float a) {
        if (a < REVEAL_END) return 0f;
        // Ends at exactly 1, matching settled(-1), so the hold before the first bite is
        // continuous.
        if (a < OPEN_END) return easeOutBack((a - OPEN_START) / (OPEN_END - OPEN_START), 1.9f);
        for (int i = 0; i < BITES.length; i++) {
            // Each bite has three windows in animation time: [a0, cta) anticipation, [cta, tb)
            // snap, then its settle. For bite 1: tb = 1.05, cta = 1.00, a0 = 0.80.
            float tb = biteAnim(i);
            float cta = tb - SNAP;
            float a0 = cta - ANTIC[i];
            // Before this bite's anticipation, keep the previous bite's settle, or 1 if there is
            // none.
            if (a < a0) return settled(i - 1, a);
            if (a < cta) {
                float p = easeInOut((a - a0) / ANTIC[i]);
                float from = settled(i - 1, a);
                // Scaled by p, so it starts at zero and joins the settle without a jump; amplitude
                // grows per bite (0.012, 0.024, 0.036).
                float wiggle = 0.012f * (i + 1) * p * (float) Math.sin(a * 95f);
                return from + (PEAK[i] - from) * p + wiggle;
            }
            if (a < tb) {
                float p = easeIn((a - cta) / SNAP);
                // Reaches OVERSHOOT at tb, which is exactly settled(i, tb), because spring(0) = 1.
                return PEAK[i] + (OVERSHOOT - PEAK[i]) * p;
            }
        }
        return settled(BITES.length - 1, a);
    }

    private static float settled(int i, float a) {
        // No bite yet: fully open.
        if (i < 0) return 1f;
        float bite = biteAnim(i);
        // Starts at OVERSHOOT and decays toward REST. The clock is held during an arrest, so the
        // value stays at OVERSHOOT for those STOP seconds.
        return REST[i] - (REST[i] - OVERSHOOT) * spring(a - bite, 24f, 9f);
    }

    public static float heroOffset(float t) {
        // A small rise early in the animation, then a downward push on each bite that springs back.
        float a = animTime(t);
        // Rises 0 to 2 and back to 0 over the first 0.30 s of animation time, then stays at 0.
        float wind = 2f * (float) Math.sin(Math.PI * clamp01(a / 0.30f));
        float off = wind;
        for (int i = 0; i < BITES.length; i++) {
            // Bites are gated on wall time, not animation time.
            if (t < BITES[i]) continue;
            float after = t - BITES[i] - STOP[i];
            // Full push while the arrest lasts, then a spring back.
            float k = after > 0f ? spring(after, 28f, 10f) : 1f;
            // Push depth grows per bite: 1, 1.5, 2.
            off -= (1f + i * 0.5f) * k;
        }
        return off;
    }

    /** Impact wave travelling away from the hinge, only after each bite's arrest. */
    public static float wave(float t, float x, float hingeX) {
        float d = 0f;
        for (int i = 0; i < BITES.length; i++) {
            float after = t - BITES[i] - STOP[i];
            // Each bite's wave lives for 0.25 s after its arrest ends.
            if (after < 0f || after > 0.25f) continue;
            // The front moves toward lower x at 260 units/s, so it is 65 units from the hinge when
            // it fades out.
            float front = hingeX - after * 260f;
            float amp = (1.2f + 0.6f * i) * (1f - after / 0.25f);
            float u = (x - front) / 5f;
            // Consecutive bites alternate sign.
            d += amp * (float) Math.exp(-u * u) * ((i % 2 == 0) ? 1 : -1);
        }
        return d;
    }

    /** Red flash after the final bite, decaying fast. */
    public static float redFlash(float t) {
        float dt = t - BITES[BITES.length - 1];
        // Peaks at 0.4 on the last snap; at the 0.45 s cutoff it is about 0.4·e^-4.5 ≈ 0.004, so
        // the drop to 0 is invisible.
        return (dt < 0f || dt > 0.45f) ? 0f : 0.4f * (float) Math.exp(-10f * dt);
    }

    // ---------------------------------------------------------------- helpers

    /** Animation time of bite i's snap: its wall time minus the arrests of earlier bites. */
    public static float biteAnim(int i) {
        float stopsBefore = 0f;
        // i must be within BITES; biteAnim(2) = 1.58 - 0.05 - 0.06 = 1.47.
        for (int k = 0; k < i; k++) stopsBefore += STOP[k];
        return BITES[i] - stopsBefore;
    }

    /** The wall-to-animation warp: normal until each bite's snap, then an arrest plateau. */
    public static float animTime(float t) {
        float a = t;
        // Flat during each arrest, otherwise advances 1:1; t = 2.33 gives 2.10.
        for (int i = 0; i < BITES.length; i++) if (t > BITES[i]) a -= Math.min(t - BITES[i], STOP[i]);
        return a;
    }

    /** Index of a bite crossed between prevT (exclusive) and t (inclusive), or -1. */
    public static int biteCrossed(float prevT, float t) {
        // Half-open window, so a bite is reported once when consecutive calls share endpoints; if
        // one step spans several bites, only the lowest index is returned.
        for (int i = 0; i < BITES.length; i++) if (prevT < BITES[i] && t >= BITES[i]) return i;
        return -1;
    }

    /** True once the timeline has fully played out. */
    public static boolean finished(float t) { return t >= DURATION; }

    /** True within a short window right after a bite's snap. */
    public static boolean impact(float t) {
        for (float b : BITES) if (t >= b && t < b + 0.02f) return true;
        return false;
    }

    /** Camera kick: recoil amplitude on each snap, spring shake after. */
    public static float kick(float t) {
        float k = 0f;
        // Indexed by bite, so it needs as many entries as BITES.
        float[] mag = {1.5f, 2.0f, 4f};
        for (int i = 0; i < BITES.length; i++) {
            if (t < BITES[i]) continue;
            float after = t - BITES[i] - STOP[i];
            k += mag[i] * (after > 0f ? spring(after, 32f, 11f) : 1f);
        }
        return k;
    }
}
