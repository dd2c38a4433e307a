/*
 * Timing curves for a staggered roll of several parts. Part i starts i * STAGGER seconds in and
 * slides over SLIDE seconds on a back-ease curve that overshoots before settling. pos() and
 * progress() place each part and speed() gives its normalised velocity. impactTime() is when a
 * part's ease first reaches IMPACT_K, and hitProgress() eases out over HIT_SLIDE after that
 * impact.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

public final class AnacondaRollFx {

    public static final float STAGGER    = 0.022f;
    public static final float SLIDE      = 0.21f;
    public static final double BACK      = 1.25;
    public static final double IMPACT_K  = 0.30;
    public static final float HIT_SLIDE  = 0.16f;
    public static final float SPRAY_LIFE = 0.36f;

    private AnacondaRollFx() {}

    // nine staggers followed by one slide
    public static float total()   { return 0.408f; }
    public static float fxEnd()   { return total() + SPRAY_LIFE; }

    public static double localU(int i, double t) {
        double u = (t - i * STAGGER) / SLIDE;
        return u <= 0 ? 0 : (u >= 1 ? 1 : u);
    }

    public static double ease(double u) {
        if (u <= 0) return 0;
        if (u >= 1) return 1;
        double v = u - 1;
        return 1 + (BACK + 1) * v * v * v + BACK * v * v;
    }

    public static double easeSlope(double u) {
        if (u <= 0 || u >= 1) return 0;
        double v = u - 1;
        return 3 * (BACK + 1) * v * v + 2 * BACK * v;
    }

    public static double speed(int i, double t) {
        double u = (t - i * STAGGER) / SLIDE;
        if (u <= 0 || u >= 1) return 0;
        // Normalised by the slope near u = 0, which is 3 * 2.25 - 2 * 1.25 = 4.25. Past the peak
        // the slope is negative and is clamped to 0.
        return Math.max(0, easeSlope(u) / easeSlope(1e-9));
    }

    public static double progress(int i, double t) { return ease(localU(i, t)); }

    public static float pos(float from, float to, int i, double t) {
        double u = localU(i, t);
        if (u >= 1) return to;
        // Rounded to whole pixels until the slide ends, then exactly to.
        return (float) Math.rint(from + (to - from) * ease(u));
    }

    static double uAt(double k) {
        // ease() peaks at this u; bisect the rising part below it
        double uStar = 0.6296296296296297;
        double lo = 0, hi = uStar;
        for (int n = 0; n < 40; n++) {
            double m = (lo + hi) / 2;
            if (ease(m) < k) lo = m; else hi = m;
        }
        return (lo + hi) / 2;
    }

    public static float impactTime(int i) {
        return (float) (i * STAGGER + SLIDE * uAt(IMPACT_K));
    }

    public static double hitProgress(float impact, double t) {
        double u = (t - impact) / HIT_SLIDE;
        if (u <= 0) return 0;
        if (u >= 1) return 1;
        double v = 1 - u;
        return 1 - v * v * v;
    }

    public static float animEnd(float lastImpact) {
        // The animation ends when the base slide is over or when the last impact's follow-up slide
        // finishes, whichever is later.
        return Math.max(total(), lastImpact + HIT_SLIDE);
    }
}
