/*
 * Coloured sparks emitted in bursts. The BURST factory recycles a pooled image and resets it with
 * one random tint, direction, speed and spin; update then shrinks and fades it in proportion to
 * its remaining life and kills it when that runs out. draw wraps rendering in light blending,
 * matching the factory's lightMode.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

/**
 * Разноцветные «искры»: короткие, гаснущие, разлетающиеся во все стороны.
 */
public class RainbowStarParticle extends Image {

    public static final Emitter.Factory BURST = new Emitter.Factory() {
        @Override
        public void emit(Emitter e, int index, float x, float y) {
            ((RainbowStarParticle) e.recycle(RainbowStarParticle.class)).resetBurst(x, y, index);
        }

        @Override
        public boolean lightMode() {
            return true;
        }
    };

    /**
     * One entry is picked uniformly per spark and applied as a hardlight tint.
     */
    private static final int[] RAINBOW_COLORS = {
            0x7AC1EA,
            0xF2ADF2,
            0xD1EFD6,
            0x9E84E0,
            0xBC93EA,
            0xFFE066,
            0xFF70A6,
    };

    /**
     * Built once by the first instance with 16×16 cells; every spark uses frame 3.
     */
    private static TextureFilm film;

    private float lifespan;
    private float left;
    private float baseScale;

    public RainbowStarParticle() {
        super();
        texture("fpd/png/flight_particle.png");
        if (film == null) film = new TextureFilm(texture, 16, 16);
        origin.set(8f, 8f);
    }

    public void resetBurst(float x, float y, int index) {
        revive();
        frame(film.get(3));

        this.x = x - origin.x;
        this.y = y - origin.y;

        int color = RAINBOW_COLORS[Random.Int(RAINBOW_COLORS.length)];
        hardlight(color);

        // 35–75 px/s in a random direction, braked at 2.4× the start velocity, so the spark's
        // velocity reaches zero at about 0.42 s.
        float angleRad   = Random.Float(6.283185f);
        float burstSpeed = Random.Float(35f, 75f);
        speed.set((float)Math.cos(angleRad) * burstSpeed,
                (float)Math.sin(angleRad) * burstSpeed);
        acc.set(-speed.x * 2.4f, -speed.y * 2.4f);

        // Spins at up to 360° per second either way.
        angularSpeed = Random.Float(-360f, 360f);

        // Спавнимся уже маленькими, чтобы визуал был «всполохом», а не «звездой».
        baseScale = Random.Float(0.55f, 0.9f);
        scale.set(baseScale);

        // Set last; update divides by lifespan, so it must be assigned before the first update.
        lifespan = left = Random.Float(0.35f, 0.55f);
    }

    @Override
    public void update() {
        super.update();
        // Scale and alpha fall linearly with remaining life: at half life, a spark is at 0.5× base
        // scale and 50% alpha.
        float p = left / lifespan;
        scale.set(baseScale * p);
        alpha(p);

        // Decrement comes after the visuals, so the values seen on a frame use the life left
        // before that frame's time.
        if ((left -= Game.elapsed) <= 0) kill();
    }

    @Override
    public void draw() {
        // Light blending is switched on only around this draw and restored right after, so visuals
        // drawn later keep normal blending.
        Blending.setLightMode();
        super.draw();
        Blending.setNormalMode();
    }
}
