/*
 * Draws a pixel-art bolt in two phases. First, for T_TIP seconds, particles swirl around a growing
 * core at the launch point. Then a projectile flies to the target over T_FLY seconds, and its
 * trail fades for TAIL more. update advances the shared time, fires the callback once when the
 * flight ends, and removes the effect after the tail; draw chooses drawTip, drawBolt or both from
 * that time. Random per-particle values are fixed in the constructor, so each frame only evaluates
 * closed-form motion, and every pixel reuses one 1x1 ColorBlock.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.Random;

public class MagneticBoltEffect extends Group {

    /**
     * Public so callers can time events to this bolt; the projectile reaches the target at T_TIP +
     * T_FLY = 0.62 s.
     */
    public static final float T_TIP  = 0.30f;
    public static final float T_FLY  = 0.32f;

    /**
     * update treats this as seconds after impact, while drawBolt treats it as a particle's maximum
     * age in flight-fraction units.
     */
    private static final float TAIL = 0.45f;
    private static final int NTIP   = 18;
    private static final int NTRAIL = 40;

    private final MagneticFieldModel.Kind kind;
    /**
     * Four colours ordered by role: 0 outline or base, then brighter tones, and 3 for the core.
     */
    private final int[] pal;
    private final float x0, y0;
    private final float x1, y1;
    /**
     * Unit flight direction; the start point is pushed 6 pixels along it, away from the caster's
     * centre.
     */
    private final float ux, uy;

    private Callback callback;
    private float time = 0f;

    /**
     * Tip particles: phase offset, speed factor (0.7..1.6), brightness and reveal order; tR and tA
     * hold a radius and an angle for each of four birth slots.
     */
    private final float[] tPh  = new float[NTIP];
    private final float[] tSp  = new float[NTIP];
    private final float[] tLv  = new float[NTIP];
    private final float[] tOrd = new float[NTIP];
    private final float[][] tR = new float[NTIP][4];
    private final float[][] tA = new float[NTIP][4];

    /**
     * Trail particles: start as a fraction of the flight, sideways offset factor, brightness, and
     * the side of the path (+1 or -1).
     */
    private final float[] sS   = new float[NTRAIL];
    private final float[] sOff = new float[NTRAIL];
    private final float[] sLv  = new float[NTRAIL];
    private final int[] sSide  = new int[NTRAIL];

    /**
     * One pixel sprite, moved and recoloured for every pixel drawn.
     */
    private final ColorBlock dot = new ColorBlock(1, 1, 0xFFFFFFFF);

    /**
     * Adding the effect to the scene's effect group is what gets update and draw called each
     * frame.
     */
    public static MagneticBoltEffect cast( MagneticFieldModel.Kind kind,
                                           PointF from, PointF to, Callback callback ) {
        MagneticBoltEffect fx = new MagneticBoltEffect( kind, from, to, callback );
        GameScene.effectGroup( fx );
        return fx;
    }

    public MagneticBoltEffect( MagneticFieldModel.Kind kind, PointF from, PointF to,
                               Callback callback ) {
        this.kind = kind;
        this.pal  = (kind == MagneticFieldModel.Kind.GRAVITY)
                ? MagneticFieldModel.PAL_GRAVITY : MagneticFieldModel.PAL_REPULSE;
        this.callback = callback;

        float dx = to.x - from.x, dy = to.y - from.y;
        // The 0.001 floor avoids dividing by zero; with equal points the direction becomes (0,0)
        // and the bolt does not move.
        float d = (float) Math.max( 0.001, Math.hypot( dx, dy ) );
        ux = dx / d; uy = dy / d;

        x0 = from.x + ux * 6f;
        y0 = from.y + uy * 6f;
        x1 = to.x; y1 = to.y;

        // A fixed seed plus the kind's ordinal gives every cast of one kind the same particle
        // layout.
        Random rn = new Random( 45079L + kind.ordinal() );
        for ( int i = 0; i < NTIP; i++ ) {
            tPh[i] = rn.nextFloat();
            tSp[i] = 0.7f + 0.9f * rn.nextFloat();
            tLv[i] = rn.nextFloat();
            tOrd[i] = rn.nextFloat();
            for ( int j = 0; j < 4; j++ ) {
                tR[i][j] = rn.nextFloat();
                tA[i][j] = rn.nextFloat();
            }
        }

        for ( int i = 0; i < NTRAIL; i++ ) {
            sS[i]    = rn.nextFloat();
            sOff[i]  = rn.nextFloat();
            sLv[i]   = rn.nextFloat();
            sSide[i] = rn.nextBoolean() ? 1 : -1;
        }

        dot.camera = Camera.main;
    }

    @Override
    public void update() {
        super.update();
        time += Game.elapsed;

        // callback is cleared before it is called, so it fires only once even if the call
        // re-enters update.
        if ( callback != null && time >= T_TIP + T_FLY ) {
            Callback c = callback;
            callback = null;
            c.call();
        }

        if ( time >= T_TIP + T_FLY + TAIL )
            killAndErase();
    }

    private static float clamp( float u ) { return Math.max( 0f, Math.min( 1f, u ) ); }
    /**
     * Smoothstep: 0 at or below e0, 1 at or above e1, with an S-shaped ease between them.
     */
    private static float ss( float e0, float e1, float x ) {
        float u = clamp( (x - e0) / (e1 - e0) );
        return u * u * (3f - 2f * u);
    }
    /** Ход снаряда 0..1: смесь плавного (smoothstep) и равномерного движения. */
    private float progress( float t ) {
        // 35% smoothstep plus 65% linear, so the bolt moves from the first frame but still eases;
        // for example u=0.25 gives 0.35*0.156 + 0.65*0.25 ≈ 0.217.
        float u = clamp( (t - T_TIP) / T_FLY );
        return u * u * (3f - 2f * u) * 0.35f + u * 0.65f;
    }

    @Override
    public void draw() {
        boolean grav = kind == MagneticFieldModel.Kind.GRAVITY;
        // The tip runs 0.05 s past launch so it overlaps the bolt and no frame is blank.
        if ( time < T_TIP + 0.05f ) drawTip( grav );
        if ( time >= T_TIP && time < T_TIP + T_FLY + TAIL ) drawBolt( grav );
    }

    private void drawTip( boolean grav ) {
        float g = ss( 0f, T_TIP, time );

        for ( int i = 0; i < NTIP; i++ ) {
            // Particles appear in tOrd order as g rises from 0 to 1, so the swirl fills in
            // gradually.
            if ( tOrd[i] > g + 0.05f ) continue;
            // Each particle repeats a 0..1 life cycle; the cycle number picks one of four birth
            // slots, so consecutive cycles start at different radii and angles.
            float life = tPh[i] + time * (2.2f + 1.4f * tSp[i]);
            int cyc = (int) Math.floor( life );
            float u = life - cyc;
            int j = Math.floorMod( cyc, 4 );

            float rr = 3f + 7f * tR[i][j];
            float a0 = (float) (2.0 * Math.PI * tA[i][j]);
            float rad, ang;
            // Gravity particles spiral inward and are dropped within 1 pixel of the centre;
            // repulse particles ease outward.
            if (grav) {
                rad = rr * (float) Math.pow( 1f - u, 1.3 );
                ang = a0 + 2.2f * u;
                if (rad < 1f) continue;
            } else {
                rad = rr * ( 1f - (1f - u) * (1f - u) ); // ease-out
                ang = a0 - 0.6f * u;
            }
            float x = x0 + rad * (float) Math.cos( ang );
            // The 0.9 factor squashes the circles into a slightly flat ellipse.
            float y = y0 + rad * (float) Math.sin( ang ) * 0.9f;
            // Gravity particles brighten as they fall in, and repulse particles dim as they fly
            // out.
            float lv = tLv[i] * (grav ? u : 1f - u);
            int col = lv > 0.55f ? pal[2] : lv > 0.25f ? pal[1] : pal[0];
            // точка и её хвостовой пиксель
            float tx = grav ? (float) Math.cos( ang - 0.5 ) : -(float) Math.cos( ang );
            float ty = grav ? (float) Math.sin( ang - 0.5 ) : -(float) Math.sin( ang );
            pixel( x + tx, y + ty, pal[0], 0.6f );
            pixel( x, y, col, 1f );
        }

        // ядро — растущий ромб
        int core = Math.round( 1f + 1.5f * g );
        // core is rounded from 1 + 1.5g, so it runs from 1 to 3; the Manhattan test draws a
        // diamond, and core 2 gives 5 pixels.
        for ( int dy = -core + 1; dy < core; dy++ )
            for ( int dx = -core + 1; dx < core; dx++ )
                if ( Math.abs(dx) + Math.abs(dy) < core )
                    pixel( x0 + dx, y0 + dy,
                            grav ? pal[3] : (Math.abs(dx)+Math.abs(dy) > 0 ? pal[2] : pal[3]), 1f );

        // блик кончика
        if (grav)
            pixel( x0 - 1f, y0 - core, pal[2], 1f );
    }

    /** Летящий снаряд с хвостом. */
    private void drawBolt( boolean grav ) {
        // e is the eased, clamped position; u is the raw flight fraction, which goes past 1 after
        // impact and drives the trail timing.
        float e = progress( time );
        float u = (time - T_TIP) / T_FLY;
        float x = x0 + (x1 - x0) * e;
        float y = y0 + (y1 - y0) * e;
        float vx = -uy, vy = ux; // перпендикуляр к полёту

        // облачный хвост — «живые» пиксели, что отстают и гаснут
        for ( int j = 0; j < NTRAIL; j++ ) {
            // Trail particle j appears when the flight fraction passes sS[j], so particles keep
            // appearing and ageing after impact.
            float age = u - sS[j];
            if ( age < 0f || age > TAIL ) continue;
            float a = age / TAIL;
            float off, back;
            if (grav) {
                // частицы быстро стягиваются к снаряду
                if (age > 0.2f) continue;
                // Within 0.2 of age, a gravity particle's sideways offset shrinks from 6..12
                // pixels to 0 while it falls back from 1.5 to 5.5 pixels.
                off  = (6f + 6f * sOff[j]) * (float)Math.pow(1f - Math.min(1f, age/0.2f), 1.2);
                back = 1.5f + 4f * Math.min(1f, age/0.2f);
            } else {
                // A repulse particle spreads out to 2..11 pixels while it falls back from 3 to 13
                // pixels.
                off  = (2f + 9f * sOff[j]) * ( 1f - (1f - a) * (1f - a) );
                back = 3f + 10f * a;
            }
            float px = x - ux * back + vx * sSide[j] * off;
            float py = y - uy * back + vy * sSide[j] * off;
            float lv = sLv[j] * (1f - a);
            if ( lv < 0.12f ) continue;
            int col = lv > 0.6f ? pal[2] : lv > 0.3f ? pal[1] : pal[0];
            pixel( px, py, col, 1f );
            float s = grav ? 1f : -1f;
            pixel( px + ux * s, py + uy * s, pal[0], 0.6f );
        }

        // After impact only the fading trail is drawn; the head and the dashes stop.
        if ( u >= 1f ) return;

        // след-пунктир
        for ( int k = 1; k <= 4; k++ )
            pixel( x - ux * k, y - uy * k, k < 3 ? pal[1] : pal[0],
                    k < 3 ? 0.9f : 0.6f );

        if (grav) {
            // снаряд-чёрная дыра: плотное ядро + дуга аккреции впереди
            int[][] core = { {0,0},{1,0},{0,1},{1,1},{-1,0},{0,-1} };
            for ( int[] c : core ) pixel( x + c[0], y + c[1], pal[3], 1f );
            float[] arc = { -1.1f, -0.55f, 0f, 0.55f, 1.1f };
            for ( float a : arc ) {
                float ca = (float)Math.cos(a), sa = (float)Math.sin(a);
                // Rotates the flight direction by each arc angle, putting five pixels 2.2 pixels
                // ahead in a fan; the middle three are brighter.
                float dx = (ux*ca - uy*sa) * 2.2f, dy = (ux*sa + uy*ca) * 2.2f;
                pixel( x + dx + 0.5f, y + dy + 0.5f, Math.abs(a) < 0.6f ? pal[2] : pal[1], 1f );
            }
        } else {
            // снаряд-плазма: ядро, оболочка и блик впереди
            int[][] core = { {0,0},{1,0},{0,1},{1,1} };
            for ( int[] c : core ) pixel( x + c[0], y + c[1], pal[3], 1f );
            int[][] body = { {-1,0},{2,0},{0,-1},{1,-1},{0,2},{1,2},{-1,1},{2,1} };
            for ( int[] c : body ) pixel( x + c[0], y + c[1], pal[1], 1f );
            // Highlight two pixels ahead along the flight direction.
            pixel( x + ux*2f + 0.5f, y + uy*2f + 0.5f, pal[2], 1f );
        }
    }

    private void pixel( float x, float y, int argb, float alpha ) {
        dot.size( 1f, 1f );
        // Flooring snaps each pixel to the grid; alpha is set separately because only the RGB bits
        // of the colour are passed.
        dot.x = (float) Math.floor( x );
        dot.y = (float) Math.floor( y );
        dot.color( argb & 0xFFFFFF );
        dot.alpha( alpha );
        dot.draw();
    }

}
