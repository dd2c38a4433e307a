/*
 * Shows a spinning star that pulses for 0.24 seconds and then bursts. When its timer runs out,
 * detonate adds a ring of the same color at the star's centre and fires a particle burst from the
 * scene emitter. The nested ring then grows and fades on its own timer.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.effects.particles.StardustCrossParticle;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * Charge focus: a spinning, pulsing star that pops into an expanding
 * ring and a particle burst.
 */
public class PrismaticStar extends Image {

    private float timeLeft;
    private float duration;
    /**
     * Kept so that detonate can tint the ring to match the star.
     */
    private int starColor;

    public PrismaticStar(PointF pos, int color) {
        super("fpd/png/prismatic_beam.png");
        frame(0, 16, 16, 16);
        origin.set(8, 8);

        x = pos.x - origin.x;
        y = pos.y - origin.y;
        starColor = color;
        hardlight(color);

        // The star spins at a random 360 to 720 degrees per second, clockwise or
        // counter-clockwise.
        angularSpeed = Random.Float(360f, 720f) * (Random.Int(2) == 0 ? 1 : -1);
        scale.set(0.6f);

        timeLeft = 0.24f;
        duration = 0.24f;
    }

    @Override
    public void update() {
        super.update();

        float p = timeLeft / duration; // 1 → 0
        // The pulse is 0.8 at both ends and peaks at 1.4 halfway through. It replaces the 0.6
        // scale set in the constructor from the first update onward.
        float pulse = 0.8f + 0.6f * (float) Math.sin((1f - p) * Math.PI);
        scale.set(pulse);

        // detonate runs before killAndErase because it needs the star's parent to add the ring.
        if ((timeLeft -= Game.elapsed) <= 0f) {
            detonate();
            killAndErase();
        }
    }

    private void detonate() {
        // With no parent there is nowhere to add the ring, so the particle burst is skipped as
        // well.
        if (parent == null) return;

        // Adding origin undoes the constructor's offset, so the ring is centred where the star is.
        PrismaticNova ring = new PrismaticNova(
                x + origin.x,
                y + origin.y,
                starColor);
        parent.add(ring);

        if (GameScene.emitter() != null) {
            Emitter em = GameScene.emitter();
            em.pos(x + origin.x, y + origin.y);
            em.burst(StardustCrossParticle.BURST, 5);
        }
    }

    @Override
    public void draw() {
        Blending.setLightMode();
        super.draw();
        Blending.setNormalMode();
    }

    public static class PrismaticNova extends Image {

        private float timeLeft;
        private float duration = 0.22f;

        public PrismaticNova(float cx, float cy, int color) {
            super("fpd/png/prismatic_beam.png");
            frame(32, 16, 32, 32);
            origin.set(16, 16);

            x = cx - origin.x;
            y = cy - origin.y;
            hardlight(color);

            scale.set(0.4f);
            timeLeft = duration;
        }

        @Override
        public void update() {
            super.update();
            float p = timeLeft / duration;
            // Scale grows linearly from 0.4 to 1.5 while alpha falls as p², so at the halfway
            // point the ring is 0.95 scale at 0.25 alpha.
            float s = 0.4f + 1.1f * (1f - p);
            scale.set(s);
            alpha(p * p);
            if ((timeLeft -= Game.elapsed) <= 0f) killAndErase();
        }

        @Override
        public void draw() {
            Blending.setLightMode();
            super.draw();
            Blending.setNormalMode();
        }
    }
}
