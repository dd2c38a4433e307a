package com.obletra.shatteredpixeldungeon.effects;

/**
 * All times are in seconds: DETONATION is 0.7 and DURATION is 2.0. Radii and offsets use the same
 * world units as the coordinates passed in.
 */
public final class GravityWaveModel {

    private GravityWaveModel() {
    }

    public static final double DETONATION = 14.0 / 20.0;
    public static final double DURATION = 60.0 / 30.0;
    public static final int TOTAL_FRAMES = 60;

    public static final double P_WAVE_VELOCITY = 88.0;
    public static final double S_WAVE_VELOCITY = 48.0;

    public static final double DAMPING_GAMMA = 4.2;
    public static final double RESTORE_K = 6.0;
    public static final double PRIMARY_PHI = -0.2618;

    /**
     * Holds exactly TOTAL_FRAMES strictly increasing entries, about 1/30 s apart. Equal neighbours
     * would divide by zero in getFrameIndex. The last entry is 1.97, so times up to DURATION clamp
     * to the final frame.
     */
    public static final double[] FRAME_TIMESTAMPS = {
            0.0, 0.04, 0.07, 0.1,
            0.14, 0.17, 0.2, 0.24,
            0.27, 0.3, 0.34, 0.37,
            0.4, 0.44, 0.47, 0.5,
            0.54, 0.57, 0.6, 0.64,
            0.67, 0.7, 0.74, 0.77,
            0.8, 0.84, 0.87, 0.9,
            0.94, 0.97, 1.0, 1.04,
            1.07, 1.1, 1.14, 1.17,
            1.2, 1.24, 1.27, 1.3,
            1.34, 1.37, 1.4, 1.44,
            1.47, 1.5, 1.54, 1.57,
            1.6, 1.64, 1.67, 1.7,
            1.74, 1.77, 1.8, 1.84,
            1.87, 1.9, 1.94, 1.97
    };

    /**
     * Maps a time value to the index within the timestamp record array.
     *
     * @param  time  A time value in seconds; expected within [0, DURATION]
     * @return       A continuous frame index value between 0 and TOTAL_FRAMES-1, with fractional components for interpolation
     */
    public static double getFrameIndex(double time) {
        if (time <= FRAME_TIMESTAMPS[0]) return 0.0;
        if (time >= FRAME_TIMESTAMPS[TOTAL_FRAMES - 1]) return TOTAL_FRAMES - 1.0;
        for (int i = 0; i < TOTAL_FRAMES - 1; i++) {
            double t0 = FRAME_TIMESTAMPS[i];
            double t1 = FRAME_TIMESTAMPS[i + 1];
            if (time >= t0 && time <= t1) {
                // Example: time 0.055 lies between 0.04 and 0.07, giving frac 0.5 and index 1.5.
                double frac = (time - t0) / (t1 - t0);
                return i + frac;
            }
        }
        // Reached only when no interval matched, as with a NaN time, where every comparison fails.
        return TOTAL_FRAMES - 1.0;
    }

    /**
     * Evaluates a cubic Hermite interpolation between two scalar values <b>y_0</b> and <b>y_1</b> at time <b>t</b>.
     * Each endpoint has a defined value and derivative.
     * The time elements are used to normalize the interpolation range to [0,1]; <b>t</b> is clamped to that range.
     *
     * @param  t   The time to evaluate the interpolant at
     * @param  t0  The start time of the interpolation range
     * @param  t1  The end time of the interpolation range
     * @param  y0  The scalar value at <b>t_0</b>
     * @param  y1  The scalar value at <b>t_1</b>
     * @param  v0  The first derivative with respect to <b>t</b> at <b>t_0</b>
     * @param  v1  The first derivative with respect to <b>t</b> at <b>t_1</b>
     * @return     The interpolated scalar value at <b>t</b>, or <b>y_0</b> if the range is empty
     */
    public static double evalHermite(double t, double t0, double t1, double y0, double y1, double v0, double v1) {
        double dt = t1 - t0;
        // Guards the division below. An empty or reversed range yields y0, which
        // evalCharacterKinematics relies on when the return phase would start after DURATION.
        if (dt <= 1e-9) {
            return y0;
        }
        double u = (t - t0) / dt;
        if (u < 0.0) u = 0.0;
        else if (u > 1.0) u = 1.0;
        double u2 = u * u;
        double u3 = u2 * u;
        double h00 = 2.0 * u3 - 3.0 * u2 + 1.0;
        double h10 = u3 - 2.0 * u2 + u;
        double h01 = -2.0 * u3 + 3.0 * u2;
        double h11 = u3 - u2;
        // The basis functions work in normalized u, so the derivatives are scaled by dt to stay
        // per second. At u = 0.5, h00 = h01 = 0.5 and h10 = -h11 = 0.125.
        return h00 * y0 + h10 * v0 * dt + h01 * y1 + h11 * v1 * dt;
    }

    /**
     * Evaluates the radial position displacement and shock-wave rim-light brightness for a character.
     * Before detonation the character is pulled towards the hero, holds there until the wavefront arrives,
     * is then thrown outward, settles, and finally returns to its origin by the end of the effect.
     *
     * @param  t          The simulation time
     * @param  feetX      The X world coordinate of the character's feet
     * @param  feetY      The Y world coordinate of the character's feet
     * @param  heroX      The X world coordinate of the hero's chest
     * @param  heroY      The Y world coordinate of the hero's chest
     * @param  hitTime    The time when the wavefront hits the character; computed from the distance if not positive
     * @param  outDispAndRim  A double array to receive outputs: [0] = offsetDx, [1] = offsetDy, [2] = rimEffectAlpha
     */
    public static void evalCharacterKinematics(double t,
                                               double feetX, double feetY,
                                               double heroX, double heroY,
                                               double hitTime,
                                               double[] outDispAndRim) {
        double dxE = feetX - heroX;
        double dyE = feetY - heroY;
        double distE = Math.hypot(dxE, dyE);
        // The direction points from the hero outward. A character on the hero's spot gets a zero
        // direction and so no offset.
        double uxDir = distE > 1e-5 ? (dxE / distE) : 0.0;
        double uyDir = distE > 1e-5 ? (dyE / distE) : 0.0;
        if (hitTime <= 0.0) {
            // 8.0 is the wavefront's starting radius in evaluate, so this is the time rFront
            // reaches distE. Example: distE 52 gives 0.7 + 44 / 88 = 1.2 s.
            hitTime = DETONATION + Math.max(0.0, distE - 8.0) / P_WAVE_VELOCITY;
        }
        double pMax = 3.0;
        double rMax = 6.8;
        double rSettle = 4.8;
        double tBlast = 0.09;
        double tSettle = 0.45;
        // With hitTime 1.2 the return starts at 1.74. For hitTime 1.46 or later it starts at or
        // after DURATION, the return segment is empty and the offset stays at rSettle.
        double tRetStart = hitTime + tBlast + tSettle;

        double radialDisp;
        double rimLight;

        // Negative offsets pull towards the hero. Each segment starts at the value the previous
        // one ends with, and every joint has zero slope, so the motion never jumps. A positive
        // hitTime earlier than DETONATION skips the hold.
        if (t < DETONATION) {
            radialDisp = evalHermite(t, 0.0, DETONATION, 0.0, -pMax, 0.0, 0.0);
            rimLight = 0.0;
        } else if (t < hitTime) {
            radialDisp = -pMax;
            rimLight = 0.0;
        } else {
            double tau = t - hitTime;
            if (tau < tBlast) {
                radialDisp = evalHermite(tau, 0.0, tBlast, -pMax, rMax, 0.0, 0.0);
            } else if (tau < tBlast + tSettle) {
                radialDisp = evalHermite(tau, tBlast, tBlast + tSettle, rMax, rSettle, 0.0, 0.0);
            } else {
                radialDisp = evalHermite(t, tRetStart, DURATION, rSettle, 0.0, 0.0, 0.0);
            }
            // Rim light is 1 at impact and about 0.05 half a second later.
            rimLight = Math.exp(-RESTORE_K * tau);
        }

        // outDispAndRim needs at least 3 elements.
        outDispAndRim[0] = uxDir * radialDisp;
        outDispAndRim[1] = uyDir * radialDisp;
        outDispAndRim[2] = rimLight;
    }

    /**
     * Evaluates the Hero's cool-blue flash brightness multiplier.
     * Rises smoothly to full intensity at detonation, drops to half shortly after,
     * and then decays exponentially until the end of the effect.
     *
     * @param  t  Simulation time in seconds
     * @return    Flash blending intensity in the range [0, 1]
     */
    public static double evalHeroFlash(double t) {
        if (t <= 0.0) return 0.0;
        if (t <= DETONATION) {
            return 0.5 * (1.0 - Math.cos(Math.PI * t / DETONATION));
        } else if (t <= 0.78) {
            // 0.08 is the gap from DETONATION to 0.78, so the flash falls linearly from 1 to 0.5
            // and the decay below continues from 0.5 without a jump.
            double tauF = (t - DETONATION) / 0.08;
            return 1.0 - 0.5 * tauF;
        } else if (t <= DURATION) {
            return 0.5 * Math.exp(-RESTORE_K * (t - 0.78));
        }
        // Near DURATION the decay is about 0.0003, so the drop to zero here is not visible.
        return 0.0;
    }

    public static double evalCenterWellDepth(double t) {
        if (t <= 0.0) return 0.0;
        if (t <= DETONATION) {
            // 0.175 * 2 gives a peak of 0.35 at detonation, matching the start of the decay below.
            // For example, t = 0.8 gives about 0.039. There is no cutoff at DURATION.
            return 0.175 * (1.0 - Math.cos(Math.PI * t / DETONATION));
        }
        return 0.35 * Math.exp(-22.0 * (t - DETONATION));
    }

    public static double evalCenterWellSpatial(double r) {
        // Example: r = 11 gives 0.5^1.5 ≈ 0.354. Negative r clamps to full depth.
        double norm = Math.max(0.0, Math.min(1.0, 1.0 - r / 22.0));
        return Math.pow(norm, 1.5);
    }

    /**
     * Evaluates the combined distortion well depth at time <b>t</b> and radial distance <b>r</b>.
     * Multiplying <i>evalCenterWellDepth(t)</i> by <i>evalCenterWellSpatial(r)</i>.
     *
     * @param  t  Simulation time in seconds
     * @param  r  Radial distance from the center; the well vanishes at 22 and beyond
     * @return    Local well distortion depth
     */
    public static double evalCenterWell(double t, double r) {
        return evalCenterWellDepth(t) * evalCenterWellSpatial(r);
    }

    /**
     * Samples the global values of the gravity wave at specified time <b>t</b>.
     *
     * @param  t    Simulation time in seconds; expected within [0, DURATION]
     * @param  out  Preallocated double array to receive 5 scalar outputs: [0]=charge-in, [1]=well depth,
     *              [2]=wavefront radius, [3]=blast decay, [4]=hero flash
     */
    public static void evaluate(double t, double[] out) {
        if (t < 0.0) {
            // Out-of-range times return the start and end states, so callers need not clamp. out
            // needs at least 5 elements.
            out[0] = 0.0; out[1] = 0.0; out[2] = 8.0; out[3] = 0.0; out[4] = 0.0;
            return;
        }
        if (t > DURATION) {
            // 122.4 is the wavefront radius at DURATION: 8 + 88 × (2.0 − 0.7).
            out[0] = 0.0; out[1] = 0.0; out[2] = 122.4; out[3] = 0.0; out[4] = 0.0;
            return;
        }

        // Same cosine ease as the hero flash: reaches 1 at detonation and is 0 after it.
        double cIn = t <= DETONATION ? 0.5 * (1.0 - Math.cos(Math.PI * t / DETONATION)) : 0.0;
        double wellDepth = evalCenterWellDepth(t);
        double rFront = 8.0 + (t > DETONATION ? P_WAVE_VELOCITY * (t - DETONATION) : 0.0);
        // At DURATION this is about exp(−5.46) ≈ 0.004.
        double blastDecay = t >= DETONATION ? Math.exp(-DAMPING_GAMMA * (t - DETONATION)) : 0.0;
        double heroFlash = evalHeroFlash(t);

        out[0] = cIn;
        out[1] = wellDepth;
        out[2] = rFront;
        out[3] = blastDecay;
        out[4] = heroFlash;
    }
}
