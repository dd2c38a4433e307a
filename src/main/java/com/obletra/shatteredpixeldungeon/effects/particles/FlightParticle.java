/*
 * Pooled image particles drawn from a 16×16 sprite sheet, with three emitter factories that each
 * recycle an instance and call one of three resets: a slow downward drift, a radial burst that
 * brakes to a stop, or an upward dive. Each reset randomizes the lifespan, base scale and sway
 * values. Each frame, update counts down the remaining life, fades alpha and scale in and out
 * around the base values, and then either aims a bursting particle along its velocity or replaces
 * its horizontal speed with wind plus sway. The frame sheet is static and shared by every
 * instance.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

public class FlightParticle extends Image {

    /**
     * Recycles a pooled particle and gives it the drift reset; lightMode false keeps normal
     * blending.
     */
    public static final Emitter.Factory FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((FlightParticle) emitter.recycle(FlightParticle.class)).reset(x, y);
        }
        @Override
        public boolean lightMode() {
            return false;
        }
    };

    public static final Emitter.Factory BURST_FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((FlightParticle) emitter.recycle(FlightParticle.class)).resetBurst(x, y, index);
        }
        @Override
        public boolean lightMode() {
            return false;
        }
    };


    public static final Emitter.Factory DIVE_FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((FlightParticle) emitter.recycle(FlightParticle.class)).resetDive(x, y, index);
        }
        @Override
        public boolean lightMode() {
            return false;
        }
    };

    /**
     * Built once by the first constructed instance with 16×16 cells; the resets pick frames 0 to 3
     * from it.
     */
    private static TextureFilm film;

    /**
     * Total life in seconds; left counts down from the same value, and update derives progress
     * from their ratio.
     */
    private float lifespan;
    private float left;
    /**
     * Full size that update scales around during the fade-in and fade-out.
     */
    private float baseScale;

    // Параметры колыхания: фаза, частота и амплитуда качания, снос и наклон.
    private float phase;
    private float swayFreq;
    private float swayAmp;
    private float windBaseX;
    private float baseSpeedY;
    private float tiltAmp;

    // Режим взрыва: одноразовая радиальная вспышка с постепенным торможением.
    private boolean isRadialBurst;

    public FlightParticle() {
        super();
        texture("fpd/png/flight_particle.png");
        if (film == null) film = new TextureFilm(texture, 16, 16);
        // Centres the pivot in the 16×16 cell, so scale and angle act around the middle; the
        // resets subtract origin so the emit point lands on that centre.
        origin.set(8f, 8f);
    }

    public void reset(float x, float y) {
        revive();
        isRadialBurst = false;

        int frameIndex = Random.Int(4);
        frame(film.get(frameIndex));

        // Horizontal jitter of ±3 around the emit point, while the vertical offset only goes
        // downward, by 0 to 6.
        this.x = x + Random.Float(-3f, 3f) - origin.x;
        // Лёгкий разброс и короткая траектория вниз.
        this.y = y + Random.Float(0f, 6f) - origin.y;
        lifespan = left = Random.Float(0.7f, 1.1f);

        baseScale = Random.Float(0.6f, 0.95f);
        scale.set(baseScale * 0.3f);

        // У каждой частицы свои независимые параметры качания.
        phase = Random.Float(6.283185f);
        swayFreq = Random.Float(3.5f, 5.0f);
        swayAmp = Random.Float(2f, 4f);
        windBaseX = Random.Float(-1.5f, 1.5f);
        baseSpeedY = Random.Float(3f, 7f);
        tiltAmp = Random.Float(8f, 16f);

        // Vertical speed stays constant because acc is zero, but update overwrites speed.x every
        // frame with wind plus sway.
        speed.set(windBaseX, baseSpeedY);
        acc.set(0f, 0f);
        // Starts invisible; the first update sets alpha from the fade-in curve.
        am = 0f;
    }

    public void resetBurst(float x, float y, int index) {
        revive();
        isRadialBurst = true;

        int frameIndex = Random.Int(4);
        frame(film.get(frameIndex));

        this.x = x - origin.x;
        this.y = y - origin.y;
        lifespan = left = Random.Float(0.8f, 1.4f);

        baseScale = Random.Float(0.75f, 1.1f);
        scale.set(baseScale * 0.5f);

        phase      = Random.Float(6.283185f);
        swayFreq   = Random.Float(4f, 6f);
        swayAmp    = Random.Float(8f, 15f);
        windBaseX  = 0f;
        baseSpeedY = 0f;
        tiltAmp    = Random.Float(15f, 30f);

        // Random direction at 25–60 px/s; the acceleration is fixed at −2× that velocity, so speed
        // falls by twice its start value per second: a 30 px/s spark drops below update's cutoff
        // of 6 after 0.4 s.
        float angleRad   = Random.Float(6.283185f);
        float burstSpeed = Random.Float(25f, 60f);
        speed.set((float)Math.cos(angleRad) * burstSpeed,
                (float)Math.sin(angleRad) * burstSpeed);
        acc.set(-speed.x * 2f, -speed.y * 2f);

        am = 0.5f;
    }

    // Дайв: короткая вспышка, разлетающаяся вверх и в стороны.
    public void resetDive(float x, float y, int index) {
        revive();
        isRadialBurst = false;

        int frameIndex = Random.Int(4);
        frame(film.get(frameIndex));

        this.x = x + Random.Float(-4f, 4f) - origin.x;
        this.y = y + Random.Float(-2f, 4f) - origin.y;
        lifespan = left = Random.Float(0.6f, 1.0f);

        baseScale = Random.Float(0.7f, 1.1f);
        scale.set(baseScale * 0.6f);

        phase = Random.Float(6.283185f);
        swayFreq = Random.Float(5f, 8f);
        swayAmp = Random.Float(4f, 8f);

        // Стартовый разброс «вспышки»: смесь бокового движения и движения вверх.
        windBaseX = Random.Float(-6f, 6f);
        // Negative y moves up; with 15 px/s² of gravity, a start of −25 needs about 1.7 s to stop,
        // longer than the 0.6–1.0 s life, so the particle only slows while it rises.
        baseSpeedY = Random.Float(-45f, -25f);
        tiltAmp = Random.Float(20f, 45f);

        speed.set(windBaseX, baseSpeedY);
        // Гравитация постепенно тянет частицы вниз.
        acc.set(0f, 15f);

        am = 0.8f;
    }

    @Override
    public void update() {
        super.update();
        left -= Game.elapsed;
        if (left <= 0) { kill(); return; }

        // For example, with lifespan 1.0 and left 0.25, p is 0.75, inside the fade-out phase.
        float p = 1f - left / lifespan; // 0→1 прогресс жизни

        // Альфа/масштаб в фазах появления, полета и медленного исчезновения.
        if (p < 0.2f) {
            float norm = p / 0.2f;
            am = norm * 0.95f;
            scale.set(baseScale * (0.4f + 0.6f * norm));
        } else if (p > 0.7f) {
            float norm = (1f - p) / 0.3f;
            am = norm * 0.95f;
            scale.set(baseScale * (0.3f + 0.7f * norm));
        } else {
            am = 0.95f;
            scale.set(baseScale);
        }

        // While bursting, the sprite points along its velocity and the early return keeps the sway
        // below from overwriting speed.x. Once speed drops under 6, acceleration is cleared so
        // braking stops, and the particle falls through to drift with whatever vertical speed it
        // has left.
        if (isRadialBurst && (acc.x != 0f || acc.y != 0f)) {
            // Когда радиальная скорость почти стихла — выключаем радиальный режим
            // и переходим к обычному дрейфу.
            if (speed.length() < 6f) {
                acc.set(0f, 0f);
                isRadialBurst = false;
            } else {
                angle = (float)Math.toDegrees(Math.atan2(speed.y, speed.x)) + 90f;
                return;
            }
        }

        // Дрейф-режим (пыль, вспышка после торможения, дайв).
        float sway = (float) Math.sin(phase + p * swayFreq * Math.PI) * swayAmp;
        speed.x = windBaseX + sway;

        // Tilt combines the lean from horizontal speed with the same sway wave scaled by tiltAmp.
        angle = speed.x * 2.5f + (float) Math.sin(phase + p * swayFreq * Math.PI) * tiltAmp;
    }
}
