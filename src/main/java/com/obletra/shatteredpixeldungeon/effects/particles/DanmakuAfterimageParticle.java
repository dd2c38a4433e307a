/*
 * Leaves a fading copy of a sprite. Reset copies a texture region, rotation, flips and an optional
 * colour. The copy then stays in place for 0.25 s while its scale and alpha fall linearly to zero,
 * with alpha capped by baseAlpha.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

public class DanmakuAfterimageParticle extends Image {

    public float lifespan;
    public float left;
    public float baseAlpha = 1f;

    public DanmakuAfterimageParticle() {
        originToCenter();
    }

    /**
     * colorOrNegative 为 0 时清除着色，保持原色。
     */
    public void reset(float x, float y, Object tex, RectF frame, float angleDeg,
                      int colorOrNegative,
                      boolean flipH, boolean flipV) {

        revive();
        texture(tex);
        frame(frame);
        originToCenter();

        this.x = x - origin.x;
        this.y = y - origin.y;

        speed.set(0f, 0f);
        acc.set(0f);

        if (colorOrNegative != 0) {
            tint(colorOrNegative, 0.9f);
            hardlight(colorOrNegative);
        } else {
            // Restores neutral colour multipliers and zero offsets, so tinting from an earlier use
            // of a recycled instance does not remain.
            bm = 1;
            gm = 1;
            rm = 1;

            ba = 0;
            ga = 0;
            ra = 0;

            am = 1;
            aa = 0;
        }

        this.angle = angleDeg;
        this.angularSpeed = 0;

        this.flipHorizontal = flipH;
        this.flipVertical = flipV;

        scale.set(1f);

        lifespan = 0.25f;
        left = lifespan;
    }

    @Override
    public void update() {
        super.update();

        left -= Game.elapsed;

        if (left <= 0f) {
            kill();
        } else {
            // At half life (left 0.125) with baseAlpha 0.5, scale is 0.5 and alpha 0.25.
            float p = left / lifespan;

            scale.set(1f * p);
            alpha(p * baseAlpha);
        }
    }

    /**
     * Reset leaves baseAlpha as it was, so a recycled instance keeps the last value. Alpha is
     * applied at once, so the next frame already uses it.
     */
    public void setBaseAlpha(float a) {
        baseAlpha = a;
        alpha(a);
    }
}
