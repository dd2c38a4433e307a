/*
 * A deterministic model of a magnetic field's particles. Static helpers map an integer amount to
 * particle count, radius scale, strength and fade amplitude, and an instance holds seeded
 * per-particle parameters for MAX_PARTICLES lines. particle computes one particle's offset from
 * the centre, trail and tone at a given time from those parameters alone, writing into a Particle
 * the caller owns. The same inputs therefore always give the same picture.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;

import java.util.Random;

public final class MagneticFieldModel {

    /**
     * Seconds per loop; each particle completes 2 to 4 life cycles in one loop.
     */
    public static final float LOOP = 2.4f;
    public static final float FADE_IN = 0.45f;
    public static final float FADE_OUT = 0.55f;

    public enum Kind { GRAVITY, REPULSE }

    public enum Strength { WEAK, STRONG }

    public static final int[] PAL_GRAVITY = {
            0xFF192D78, // 0 outline (тёмно-синий обод)
            0xFF3769E1, // 1 mid (синяя орбита)
            0xFFAFD4FF, // 2 light bright (самая светлая)
            0xFF060A24  // 3 core (почти чёрное ядро)
    };

    public static final int[] PAL_REPULSE = {
            0xFF690F19, // 0 base (тёмно-красный)
            0xFFD72D2D, // 1 light (красный)
            0xFFFFA582, // 2 extra (персиковый)
            0xFFFFE6D2  // 3 core (почти белое ядро)
    };

    public final Kind kind;
    /**
     * Always MAX_PARTICLES, so indices up to that bound are valid whatever the amount.
     */
    public final int count;

    public static final int STRONG_THRESHOLD = 4;
    public static final int MAX_PARTICLES = 320;
    public static int radiusTiles( int amount ) { return Math.max( 0, amount ); }
    public static int particleCount( int amount ) {
        if ( amount <= 0 ) return 0;
        // For example, amount 3 gives 72 lines and 5 gives 130, while 13 would give 338 and is
        // capped at 320.
        int n = amount > STRONG_THRESHOLD ? 26 * amount : 24 * amount;
        return Math.min( MAX_PARTICLES, n );
    }
    public static float scale( int amount ) {
        float design = amount > STRONG_THRESHOLD
                ? 46f
                : 36f;
        // Radius in world pixels divided by the design radius of the sprite, with a floor of 0.25,
        // so amount 0 still yields a small positive scale.
        return Math.max( 0.25f, radiusTiles( amount ) * DungeonTilemap.SIZE / design );
    }
    public static float particleRadius( boolean strong, float scale ) {
        return (strong ? 40f
                       : 30f) * scale;
    }

    public static Strength strengthOf( int amount ) {
        return amount > STRONG_THRESHOLD ? Strength.STRONG : Strength.WEAK;
    }

    public static float amplitude( float time, float stopAt ) {
        // Eases from 0 to 1 over FADE_IN, then, once stopAt has passed, eases back to 0 over
        // FADE_OUT.
        float in = smooth( Math.min( 1f, time / FADE_IN ) );
        float out = time <= stopAt ? 1f
                : 1f - smooth( Math.min( 1f, ( time - stopAt ) / FADE_OUT ) );
        return in * out;
    }

    private final int[] cycles;
    private final float[] phase;
    private final float[] level;
    private final float[] spin;
    private final boolean[] big;
    private final float[][] birthR;
    private final float[][] birthA;

    public MagneticFieldModel( Kind kind, long seed ) {
        this.kind = kind;
        this.count = MAX_PARTICLES;

        Random rng = new Random( seed );
        cycles = new int[count];
        phase  = new float[count];
        level  = new float[count];
        spin   = new float[count];
        big    = new boolean[count];
        birthR = new float[count][4];
        birthA = new float[count][4];
        for ( int i = 0; i < count; i++ ) {
            // 2, 3 or 4 cycles per loop, which is also the number of birth slots used.
            cycles[i] = 2 + rng.nextInt( 3 );
            phase[i]  = rng.nextFloat();
            // About 18% of particles may be drawn large.
            big[i]    = rng.nextFloat() < 0.18f;
            level[i]  = rng.nextFloat();
            spin[i]   = 0.7f + 0.9f * rng.nextFloat();
            for ( int j = 0; j < 4; j++ ) {
                birthR[i][j] = rng.nextFloat();
                birthA[i][j] = rng.nextFloat();
            }
        }
    }

    /**
     * Output of particle: offset from the centre, unit trail direction, trail length, palette
     * index and size.
     */
    public static final class Particle {
        public boolean visible;
        public float x, y;
        public float tx, ty;
        public int trail;
        public int tone;
        public boolean big;
    }

    public float drainTime() { return 1.25f; }

    /** Состояние {@code i}-й частицы на момент {@code time}. */
    public void particle( int i, float time, float startAt, float stopAt,
                          float rMax, Particle out ) {
        out.visible = false;
        int n = cycles[i];
        float rate = n / LOOP;
        float life = phase[i] + time * rate;
        int cyc = (int) Math.floor( life );
        float u = life - cyc;
        // The cycle is drawn only if it began inside the line's start..stop window, so stopping
        // lets running cycles finish rather than cutting them off.
        float born = ( cyc - phase[i] ) / rate; // момент рождения текущего цикла
        if ( born < startAt || born > stopAt ) return;

        int j = Math.floorMod( cyc, n );
        // The square root spreads birth points evenly over the disk area, and rr runs from 0.35 to
        // 1.
        float rr = 0.35f + 0.65f * (float) Math.sqrt( birthR[i][j] );
        float a0 = (float) (2.0 * Math.PI * birthA[i][j]);

        float rad, ang, fade;
        if ( kind == Kind.GRAVITY ) {
            // Gravity particles spiral in faster near the end (the cubic term) and are dropped
            // within 1.2 pixels of the centre.
            rad  = rMax * rr * (float) Math.pow( 1f - u, 1.25 );
            ang  = a0 + spin[i] * ( 2.4f * u + 1.6f * u * u * u );
            fade    = Math.min( 1f, u / 0.15f );
            if (rad < 1.2f) return;
        } else {
            // Repulse particles ease out to 1.1 times rMax and fade over the last 30% of their
            // cycle.
            rad  = rMax * 1.1f * rr * (1f - (float) Math.pow( 1f - u, 2.2 ));
            ang  = a0 - 0.9f * spin[i] * u;
            fade    = Math.min( 1f, ( 1f - u ) / 0.3f ) * Math.min( 1f, u / 0.05f );
        }
        if (fade < 0.2f) return;

        out.visible = true;
        out.x = rad * (float) Math.cos( ang );
        // The 0.9 factor gives the same slight vertical squash as the bolt effect.
        out.y = rad * (float) Math.sin( ang ) * 0.9f;
        float lv = level[i] * fade;
        // Tone is the palette index from faded brightness: above 0.62 is 2, above 0.30 is 1,
        // otherwise 0.
        out.tone = lv > 0.62f ? 2 : lv > 0.30f ? 1 : 0;

        if ( kind == Kind.GRAVITY ) {
            out.tx = (float) Math.cos( ang - 0.5 );
            out.ty = (float) Math.sin( ang - 0.5 );
            out.trail = rad < rMax * 0.5f ? 2 : 1;
        } else {
            out.tx = -(float) Math.cos( ang );
            out.ty = -(float) Math.sin( ang );
            out.trail = u < 0.35f ? 2 : 1;
        }
        out.big = big[i] && fade > 0.6f; // крупные — только при достаточной яркости
    }

    /**
     * Smoothstep for input already in 0..1.
     */
    private static float smooth( float x ) { return x * x * (3f - 2f * x); }
}
