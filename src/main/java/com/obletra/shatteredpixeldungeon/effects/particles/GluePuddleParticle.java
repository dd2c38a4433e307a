/*
 * Flat glue puddle specks that drift very slowly, fade in and out over three to five seconds and
 * gently breathe. The factory recycles an instance and resets it, and update derives alpha and
 * scale from the remaining life.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

public class GluePuddleParticle extends Image {

    public static final Emitter.Factory FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((GluePuddleParticle) emitter.recycle(GluePuddleParticle.class)).reset(x, y);
        }
        @Override
        public boolean lightMode() {
            return false;
        }
    };

    private static TextureFilm film;
    private float lifespan;
    private float left;
    private float baseScaleX;
    private float baseScaleY;

    public GluePuddleParticle() {
        super();
        texture("effects/specks.png");
        if (film == null) film = new TextureFilm(texture, 7, 7);
        frame(film.get(7));
        origin.set(3.5f, 3.5f);
    }

    public void reset(float x, float y) {
        revive();
        this.x = x + Random.Float(-2f, 2f);
        this.y = y + Random.Float(-2f, 2f);
        lifespan = Random.Float(3.2f, 4.8f);
        left = lifespan;
        // Much wider than tall (2.2–3.4 by 0.9–1.4), giving a flattened patch.
        baseScaleX = Random.Float(2.2f, 3.4f);
        baseScaleY = Random.Float(0.9f, 1.4f);
        hardlight(0xF5F3E4);
        speed.set(Random.Float(-0.2f, 0.2f), Random.Float(-0.1f, 0.2f));
        scale.set(baseScaleX, baseScaleY);
        // Invisible until the first update applies the sine fade.
        am = 0f;
    }

    @Override
    public void update() {
        super.update();
        left -= Game.elapsed;
        if (left <= 0) { kill(); return; }
        float p = left / lifespan; // 1 → 0
        // Sine of the remaining fraction gives 0 at birth and death and a peak alpha of 0.9 at
        // mid-life.
        am = (float)Math.sin(p * Math.PI) * 0.9f;
        // Width ±12% and height ∓8%, opposed, with a period of 2π/1.8, about 3.5 s.
        scale.x = baseScaleX * (1f + 0.12f * (float)Math.sin(left * 1.8f));
        scale.y = baseScaleY * (1f - 0.08f * (float)Math.sin(left * 1.8f));
    }
}
