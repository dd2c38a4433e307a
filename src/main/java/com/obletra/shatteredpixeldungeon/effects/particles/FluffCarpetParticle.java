/*
 * Stationary, softly tinted specks that fade in and out over about a second while their x and y
 * scales breathe in opposite directions. The factory recycles an instance and resets it; update
 * then drives alpha and scale from the remaining life.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

public class FluffCarpetParticle extends Image {

    public static final Emitter.Factory FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((FluffCarpetParticle) emitter.recycle(FluffCarpetParticle.class)).reset(x, y);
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

    public FluffCarpetParticle() {
        super();
        texture("effects/specks.png");
        // Static sheet of 7×7 cells built by the first instance; every particle shows frame 7.
        if (film == null) film = new TextureFilm(texture, 7, 7);
        frame(film.get(7));
        origin.set(3.5f, 3.5f);
    }

    public void reset(float x, float y) {
        revive();
        this.x = x - origin.x;
        this.y = y - origin.y;
        lifespan = left = Random.Float(0.9f, 1.2f);
        baseScaleX = Random.Float(2.1f, 2.3f);
        baseScaleY = Random.Float(1.9f, 2.1f);
        scale.set(baseScaleX, baseScaleY);
        hardlight(0xFFFFF2);
        // No motion at all; only alpha and scale change, and alpha stays 0 until the first update.
        speed.set(0, 0);
        acc.set(0, 0);
        am = 0f;
    }

    @Override
    public void update() {
        super.update();
        left -= Game.elapsed;
        if (left <= 0) { kill(); return; }
        float p = left / lifespan; // 1 → 0
        // Alpha is 0 at birth and death, peaking at 0.38 at mid-life.
        am = (float)Math.sin(p * Math.PI) * 0.38f;
        // Width swings ±5% while height swings ∓4%, with a period of 2π/3, about 2.1 s.
        scale.x = baseScaleX * (1f + 0.05f * (float)Math.sin(left * 3f));
        scale.y = baseScaleY * (1f - 0.04f * (float)Math.sin(left * 3f));
    }
}
