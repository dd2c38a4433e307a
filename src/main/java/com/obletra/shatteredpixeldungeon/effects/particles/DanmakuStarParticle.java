/*
 * Draws a star bullet fragment that flies along (dx, dy), faces its direction of travel and pulses
 * its tint, fading out over 0.4 to 0.8 s. While the star moves, each frame has a one-in-six chance
 * to recycle a ghost from the same parent group. The ghost is a stationary copy given the star's
 * centre, colour, rotation and current pulse; it shrinks and fades from half alpha over 0.35 s.
 * Ghosts spawn no further ghosts.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.Random;

public class DanmakuStarParticle extends Image {

    public float lifespan;
    public float left;
    private int myColor;
    public boolean isGhost = false;

    public DanmakuStarParticle() {
        originToCenter();
    }

    public void reset(float x, float y, float dx, float dy, int color) {
        revive();
        isGhost = false;

        texture("fpd/png/basic_danmaku_projectiles.png");
        // The 16×16 region at (0, 16) of the projectile sheet.
        frame(0, 16, 16, 16);
        originToCenter();

        this.x = x - origin.x;
        this.y = y - origin.y;

        speed.set(dx, dy);
        acc.set(0);
        myColor = color;

        tint(color, 0.9f);
        hardlight(color);

        angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        angularSpeed = 0;

        scale.set(0.4f);

        left = lifespan = Random.Float(0.4f, 0.8f);
    }

    public void resetGhost(float x, float y, int color, float angleDeg, float pulseIntensity) {
        revive();
        isGhost = true;

        texture("fpd/png/basic_danmaku_projectiles.png");
        frame(0, 16, 16, 16);
        originToCenter();

        this.x = x - origin.x;
        this.y = y - origin.y;

        speed.set(0, 0);
        acc.set(0);

        myColor = color;
        tint(color, pulseIntensity);
        hardlight(color);

        this.angle = angleDeg;
        angularSpeed = 0;

        scale.set(0.4f);

        this.lifespan = 0.35f;
        this.left = lifespan;
    }

    @Override
    public void update() {
        super.update();

        // Track pulse intensity so ghost can inherit it
        float pulse = 0.9f;

        if (!isGhost) {
            // The pulse swings between 0.5 and 1 on the time left; ghosts keep the 0.9 default.
            pulse = 0.5f + 0.5f * (float) Math.abs(Math.sin(left * 20f));
            // 每帧按脉冲强度重新着色
            tint(myColor, pulse);
        }

        // The parent check skips recycling while the star is detached from any group.
        if (!isGhost && parent != null && (speed.x != 0 || speed.y != 0) && Random.Int(6) == 0) {
            DanmakuStarParticle ghost = (DanmakuStarParticle) parent.recycle(DanmakuStarParticle.class);

            // 重影继承当前的颜色、角度和闪烁强度
            ghost.resetGhost(x + origin.x, y + origin.y, myColor, this.angle, pulse);
        }

        left -= Game.elapsed;

        if (left <= 0) {
            kill();
        } else {
            float p = left / lifespan;

            // At half life a ghost is at scale 0.2 and alpha 0.25, while a star stays at scale 0.4
            // with alpha 0.5.
            if (isGhost) {
                scale.set(0.4f * p);
                alpha(p * 0.5f);
            } else {
                alpha(p);
            }
        }
    }
}
