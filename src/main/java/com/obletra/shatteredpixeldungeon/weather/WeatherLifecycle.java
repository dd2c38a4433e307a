/*
 * Static rolls for the lengths and intensities of a weather layer's phases, plus the random calm
 * gap between weather events. Each duration and intensity is a minimum plus Random.Float() times a
 * range, so values fall in [min, min + range). newNaturalLayer sets up a layer in its starting
 * phase. advance moves the layer to its next phase when it is called, and reports whether the
 * layer should continue. The usual path is building, then peak (which may linger), then subsiding,
 * then one drizzle stint, and then the layer ends.
 */
package com.obletra.shatteredpixeldungeon.weather;

import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherPhase;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.utils.Random;

/**
 * 单个天气层的生命周期参数与各阶段转换。
 */
public final class WeatherLifecycle {

    public static final float CALM_MIN = 200f, CALM_RANGE = 150f;        // calm period [200,350)
    /**
     * The calm after weather is longer, in [240, 420).
     */
    public static final float CALM_AFTER_MIN = 240f, CALM_AFTER_RANGE = 180f;

    public static final float BUILD_MIN = 70f, BUILD_RANGE = 40f;       // [70,110)
    public static final float BUILD_INT_MIN = 0.35f, BUILD_INT_RANGE = 0.15f;

    /**
     * This is the probability that building goes on to peak; otherwise the layer drops straight to
     * the early subsiding values.
     */
    public static final float BUILD_TO_PEAK = 0.65f;

    public static final float PEAK_MIN = 90f, PEAK_RANGE = 60f;         // [90,150)
    public static final float PEAK_INT_MIN = 0.70f, PEAK_INT_RANGE = 0.25f;
    /**
     * This is the probability that a peak renews itself at slightly lower intensity, in [0.65,
     * 0.90), instead of subsiding.
     */
    public static final float PEAK_LINGER = 0.25f;

    public static final float LINGER_MIN = 50f, LINGER_RANGE = 30f;
    public static final float LINGER_INT_MIN = 0.65f, LINGER_INT_RANGE = 0.25f;

    public static final float SUB_MIN = 70f, SUB_RANGE = 50f;
    public static final float SUB_INT_MIN = 0.35f, SUB_INT_RANGE = 0.10f;

    public static final float SUB_EARLY_MIN = 60f, SUB_EARLY_RANGE = 40f;
    public static final float SUB_EARLY_INT_MIN = 0.30f, SUB_EARLY_INT_RANGE = 0.10f;

    public static final float DRIZZLE_INT = 0.15f;
    /**
     * A subsiding layer above this intensity gets one drizzle stint at 0.15.
     */
    public static final float DRIZZLE_THRESHOLD = 0.22f;
    public static final float DRIZZLE_MIN = 40f, DRIZZLE_RANGE = 30f;

    private WeatherLifecycle() {}

    /**
     * With a roll of 0.5, the result is 275 turns normally or 330 after weather.
     */
    public static float rollCalm(boolean afterWeather) {
        return afterWeather
                ? CALM_AFTER_MIN + Random.Float() * CALM_AFTER_RANGE
                : CALM_MIN + Random.Float() * CALM_RANGE;
    }

    public static WeatherLayer newNaturalLayer(WeatherType type, WeatherPhase phase) {
        // The 0.5 and 100 given to the constructor are placeholders that every case below
        // overwrites; the fields are assigned directly, not through setIntensity.
        WeatherLayer l = new WeatherLayer(type, phase, 0.5f, 100f);
        switch (phase) {
            case PEAK:
                l.phaseTurnsLeft = PEAK_MIN + Random.Float() * PEAK_RANGE;
                l.intensity = PEAK_INT_MIN + Random.Float() * PEAK_INT_RANGE;
                break;
            case SUBSIDING:
                l.phaseTurnsLeft = SUB_MIN + Random.Float() * SUB_RANGE;
                l.intensity = SUB_INT_MIN + Random.Float() * SUB_INT_RANGE;
                break;
            case BUILDING:
            default:
                // Any phase other than PEAK or SUBSIDING is forced to BUILDING.
                l.phase = WeatherPhase.BUILDING;
                l.phaseTurnsLeft = BUILD_MIN + Random.Float() * BUILD_RANGE;
                l.intensity = BUILD_INT_MIN + Random.Float() * BUILD_INT_RANGE;
                break;
        }
        return l;
    }

    /**
     * Returns true while the layer should go on and false when it should be removed. Unlike
     * newNaturalLayer, intensities here go through setIntensity.
     */
    public static boolean advance(WeatherLayer l) {
        switch (l.phase) {
            case BUILDING:
                if (Random.Float() < BUILD_TO_PEAK) {
                    l.phase = WeatherPhase.PEAK;
                    l.phaseTurnsLeft = PEAK_MIN + Random.Float() * PEAK_RANGE;
                    l.setIntensity(PEAK_INT_MIN + Random.Float() * PEAK_INT_RANGE);
                } else {
                    l.phase = WeatherPhase.SUBSIDING;
                    l.phaseTurnsLeft = SUB_EARLY_MIN + Random.Float() * SUB_EARLY_RANGE;
                    l.setIntensity(SUB_EARLY_INT_MIN + Random.Float() * SUB_EARLY_INT_RANGE);
                }
                return true;
            case PEAK:
                if (Random.Float() < PEAK_LINGER) {
                    l.phaseTurnsLeft = LINGER_MIN + Random.Float() * LINGER_RANGE;
                    l.setIntensity(LINGER_INT_MIN + Random.Float() * LINGER_INT_RANGE);
                } else {
                    l.phase = WeatherPhase.SUBSIDING;
                    l.phaseTurnsLeft = SUB_MIN + Random.Float() * SUB_RANGE;
                    l.setIntensity(SUB_INT_MIN + Random.Float() * SUB_INT_RANGE);
                }
                return true;
            case SUBSIDING:
                // For example, a layer at 0.38 is set to 0.15 for [40, 70) turns. On its next
                // advance, if its intensity is still 0.22 or less, the layer ends.
                if (l.intensity > DRIZZLE_THRESHOLD) {
                    l.setIntensity(DRIZZLE_INT);
                    l.phaseTurnsLeft = DRIZZLE_MIN + Random.Float() * DRIZZLE_RANGE;
                    return true;
                }
                return false;            // layer dies
        }
        // Any phase not handled above also ends the layer.
        return false;
    }
}
