/*
 * Animates dandelion seed fluff as one recyclable Image. FACTORY spawns fluff that drifts slowly
 * upward from the emit point. BURST_FACTORY spawns fluff thrown outward at 30 to 75 px/s, which
 * brakes and then joins the same drift. The reset methods differ only in their ranges. Update
 * applies a shared fade-in and fade-out envelope, runs the burst flight until speed drops below 8,
 * and from then on rewrites velocity and tilt each frame from a sine sway keyed to the particle's
 * progress.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

public class DandelionFluffParticle extends Image {

    public static final Emitter.Factory FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            DandelionFluffParticle p =
                    (DandelionFluffParticle) emitter.recycle(DandelionFluffParticle.class);
            p.reset(x, y);
        }

        @Override
        public boolean lightMode() {
            return false;
        }
    };

    public static final Emitter.Factory BURST_FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            DandelionFluffParticle p =
                    (DandelionFluffParticle) emitter.recycle(DandelionFluffParticle.class);
            p.resetBurst(x, y, index);
        }

        @Override
        public boolean lightMode() {
            return false;
        }
    };

    /**
     * Shared by all instances and built from the texture of the first particle constructed.
     */
    private static TextureFilm film;

    private float lifespan;
    private float left;
    private float baseScale;

    /**
     * Sway parameters: phase offsets each fluff's sine, swayFreq sets the half-cycles over its
     * life, swayAmp the sideways speed swing, and tiltAmp the extra rotation in degrees.
     */
    private float phase;
    private float swayFreq;
    private float swayAmp;
    private float windBaseX;
    private float baseSpeedY;
    private float tiltAmp;

    /**
     * True only during burst flight; update clears it once the fluff has slowed.
     */
    private boolean isBurst;

    public DandelionFluffParticle() {
        texture("fpd/png/dandelion_fluff.png");
        if (film == null) {
            film = new TextureFilm(texture, 12, 12);
        }
        origin.set(6, 6);
    }

    public void reset(float x, float y) {
        revive();
        isBurst = false;

        int frameIndex = Random.Int(4);
        frame(film.get(frameIndex));

        this.x = x + Random.Float(-1.5f, 1.5f) - origin.x;
        this.y = y + Random.Float(-1.5f, 1.5f) - origin.y;

        lifespan = left = Random.Float(0.85f, 1.15f);
        baseScale = Random.Float(0.85f, 1.15f);
        scale.set(baseScale * 0.4f);

        phase = Random.Float(6.283185f);
        swayFreq = Random.Float(3.0f, 4.5f);
        swayAmp = Random.Float(1.5f, 2.5f);

        windBaseX = 0f;
        baseSpeedY = Random.Float(-1.8f, -0.6f);
        tiltAmp = Random.Float(6f, 12f);

        speed.set(windBaseX, baseSpeedY);
        acc.set(0, 0);
        am = 0f;
    }

    /**
     * Same as reset, but with a tighter ±0.8 px scatter, a smaller size and a weaker sway.
     */
    public void resetInCell(float x, float y) {
        revive();
        isBurst = false;

        int frameIndex = Random.Int(4);
        frame(film.get(frameIndex));

        this.x = x + Random.Float(-0.8f, 0.8f) - origin.x;
        this.y = y + Random.Float(-0.8f, 0.8f) - origin.y;

        lifespan = left = Random.Float(0.85f, 1.15f);

        baseScale = Random.Float(0.75f, 1.05f);
        scale.set(baseScale * 0.35f);

        phase = Random.Float(6.283185f);
        swayFreq = Random.Float(3.0f, 4.5f);
        swayAmp = Random.Float(1.0f, 1.6f);

        windBaseX = 0f;
        baseSpeedY = Random.Float(-1.5f, -0.5f);
        tiltAmp = Random.Float(6f, 12f);

        speed.set(windBaseX, baseSpeedY);
        acc.set(0, 0);
        am = 0f;
    }

    public void resetBurst(float x, float y, int n) {
        revive();
        isBurst = true;

        int frameIndex = Random.Int(4);
        frame(film.get(frameIndex));

        this.x = x - origin.x;
        this.y = y - origin.y;

        lifespan = left = Random.Float(1.2f, 1.8f);
        baseScale = Random.Float(0.85f, 1.35f);
        scale.set(baseScale * 0.6f);

        phase = Random.Float(6.283185f);
        swayFreq = Random.Float(3.0f, 5.0f);
        swayAmp = Random.Float(10f, 20f);

        windBaseX = Random.Float(-6f, 6f);
        baseSpeedY = Random.Float(-7f, -1f);
        tiltAmp = Random.Float(12f, 22f);

        float angleRad = Random.Float(6.283185f);
        float sp = Random.Float(30f, 75f);
        speed.set((float) Math.cos(angleRad) * sp, (float) Math.sin(angleRad) * sp);
        // Deceleration is 2.2 times the launch speed per second. Update drops it once speed falls
        // below 8, so the direction never reverses.
        acc.set(-speed.x * 2.2f, -speed.y * 2.2f);

        am = 0.40f;
    }

    @Override
    public void update() {
        super.update();

        left -= Game.elapsed;
        if (left <= 0) {
            kill();
            return;
        }

        // Here p is progress: 0 at spawn, 1 at death.
        float p = 1f - left / lifespan;

        // Fades in over the first 20% and out over the last 25%. At p = 0.1, s = 0.5 gives alpha
        // 0.475 and 65% of baseScale. At p = 0.9, s = 0.4 gives alpha 0.38 and 64%.
        if (p < 0.20f) {
            float s = (p / 0.20f);
            am = 0.95f * s;
            scale.set(baseScale * (0.3f + 0.7f * s));
        } else if (p > 0.75f) {
            float s = ((1f - p) / 0.25f);
            am = 0.95f * s;
            scale.set(baseScale * (0.4f + 0.6f * s));
        } else {
            am = 0.95f;
            scale.set(baseScale);
        }

        // During burst flight the fluff points along its velocity and returns early, so the sway
        // below cannot overwrite speed. Below 8 px/s the acceleration is dropped and the fluff
        // sways for the rest of its life.
        if (isBurst && (acc.x != 0 || acc.y != 0)) {
            if (speed.length() < 8f) {
                acc.set(0, 0);
                isBurst = false;
            } else {
                angle = (float) Math.toDegrees(Math.atan2(speed.y, speed.x)) + 90f;
                return;
            }
        }

        // Speed is set directly rather than accelerated. Horizontal speed swings ±swayAmp around
        // windBaseX and vertical speed bobs ±3 around baseSpeedY, so fluff can briefly sink.
        float sway = (float) Math.sin(phase + p * swayFreq * Math.PI) * swayAmp;

        speed.x = windBaseX + sway;
        speed.y = baseSpeedY + (float) Math.cos(phase * 1.3f + p * swayFreq * 0.7f * Math.PI) * 3.0f;

        // Tilt follows horizontal speed, plus the same sine scaled by tiltAmp.
        angle = speed.x * 2.2f + (float) Math.sin(phase + p * swayFreq * Math.PI) * tiltAmp;
    }
}
