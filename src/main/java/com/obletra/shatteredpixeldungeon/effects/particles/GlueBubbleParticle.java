/*
 * Glue bubbles that rise slowly and grow for the first 75% of their life, then pop once and fade.
 * Update splits on progress p: the growth branch returns early. Past that point, the popped flag
 * makes the first later frame spawn three small shrinking drops in the parent emitter, and the
 * remaining quarter of life fades and shrinks the bubble.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

public class GlueBubbleParticle extends Image {

    public static final Emitter.Factory FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((GlueBubbleParticle) emitter.recycle(GlueBubbleParticle.class)).reset(x, y);
        }
        @Override
        public boolean lightMode() {
            return false;
        }
    };

    private static TextureFilm film;
    private float lifespan;
    private float left;
    private float startScale;
    private float targetScale;
    /**
     * Set on the first frame past 75% so the drops spawn only once per life; reset clears it for a
     * recycled bubble.
     */
    private boolean popped;

    public GlueBubbleParticle() {
        super();
        texture("effects/specks.png");
        if (film == null) film = new TextureFilm(texture, 7, 7);
        frame(film.get(12));
        origin.set(3.5f, 3.5f);
    }

    public void reset(float x, float y) {
        revive();
        this.x = x + Random.Float(-2f, 2f);
        this.y = y + Random.Float(-2f, 2f);
        lifespan = Random.Float(2.8f, 4f);
        left = lifespan;
        startScale = Random.Float(0.2f, 0.4f);
        targetScale = Random.Float(1.3f, 1.8f);
        popped = false;
        hardlight(0xFFFFFF);
        color(0xFBF9EE);
        // Slight sideways drift and a rise of 0.6–1.8 px/s, since negative y is up.
        speed.set(Random.Float(-0.4f, 0.4f), -Random.Float(0.6f, 1.8f));
        scale.set(startScale);
        am = 0.95f;
    }

    @Override
    public void update() {
        super.update();
        left -= Game.elapsed;
        if (left <= 0) { kill(); return; }
        float p = 1f - left / lifespan; // 0 → 1

        if (p < 0.75f) {
            // Фаза роста: пузырь раздувается и слабо «дышит» по осям.
            float normP = p / 0.75f;
            float curScale = startScale + (targetScale - startScale) * normP;
            scale.x = curScale * (1f + 0.15f * (float)Math.sin(left * 4f));
            scale.y = curScale * (1f - 0.1f * (float)Math.sin(left * 4f));
            // Alpha reaches 0.95 once normP is 0.38, that is at p ≈ 0.285, and stays capped after
            // that.
            am = Math.min(0.95f, normP * 2.5f);
            return;
        }

        if (!popped) {
            popped = true;
            // Лопаем пузырь: маленькие капли-осколки.
            if (parent instanceof Emitter) {
                Emitter em = (Emitter) parent;
                for (int i = 0; i < 3; i++) {
                    PixelParticle drop = (PixelParticle) em.recycle(PixelParticle.Shrinking.class);
                    // Each drop starts at the bubble's pivot point, with size 2 and a 0.4–0.7 s
                    // life, then flies outward at 10–22 px/s in a random direction and falls under
                    // 30 px/s² of gravity.
                    drop.reset(x + origin.x, y + origin.y, 0xF2F2E4, 2f, Random.Float(0.4f, 0.7f));
                    drop.speed.polar(Random.Float(6.2831853f), Random.Float(10f, 22f));
                    drop.acc.set(0, 30f);
                }
            }
        }
        // Alpha falls linearly from 1 at p 0.75 to 0 at p 1.
        am = (1f - p) / 0.25f;
        // Scale jumps to 1.2× target at the pop and shrinks to 0.95× at death; a target of 1.5
        // goes from 1.8 to 1.425.
        scale.set(targetScale * (1.2f - (p - 0.75f)));
    }
}
