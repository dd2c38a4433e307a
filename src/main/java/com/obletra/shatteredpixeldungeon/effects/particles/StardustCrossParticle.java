/*
 * Each particle is one 8×8 sprite frame tinted with a random palette color. It bursts out in a
 * random direction with an upward push, sways sideways each frame, fades with its remaining life
 * and is drawn additively. The BURST factory recycles a pooled instance through the emitter and
 * calls resetBurst, which must run before update so that lifespan and left are nonzero.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

/**
 * 流光碎屑粒子：取 fpd/png/prismatic_beam.png 中的 8×8 单粒，
 * 每个粒子随机着一个彩虹色，散开后混合出彩虹效果。
 * 随机方向喷出并带向上初速，叠加横向正弦摇曳，以 lightMode 绘制，寿命结束自动回收。
 */
public class StardustCrossParticle extends Image {

    // 流光彩虹调色
    private static final int[] RAINBOW_COLORS = {
            0x7AC1EA, 0xF2ADF2, 0xD1EFD6, 0x9E84E0, 0xBC93EA, 0xFFE066, 0xFF70A6
    };

    private float lifespan;
    private float left;

    private float swayPhase;
    private float swayFreq;

    public StardustCrossParticle() {
        texture("fpd/png/prismatic_beam.png");
        frame(0, 32, 8, 8);
        origin.set( 4 ); // 8×8 的中心为渲染/旋转中心
    }

    public void resetBurst(float x, float y, int index) {
        revive();

        // Subtracting the origin makes the given point the particle's center rather than its
        // top-left corner.
        this.x = x - origin.x;
        this.y = y - origin.y;

        int color = RAINBOW_COLORS[Random.Int(RAINBOW_COLORS.length)];
        hardlight(color);

        // 随机方向喷射，并附加一点向上的初速
        float angle = Random.Float(6.283185f);
        float speedVal = Random.Float(10f, 28f);
        // Screen y grows downward, so subtracting 8–16 from the vertical speed biases every burst
        // upward.
        speed.set((float) Math.cos(angle) * speedVal, (float) Math.sin(angle) * speedVal - Random.Float(8f, 16f));

        // 反向水平加速度让横向位移逐渐收拢，起势后减速收束不飞远
        acc.set(-speed.x * 1.2f, -10f);

        // 横向正弦摇摆（频率 + 起相位随机），避免视觉上“卡在格子中心”
        swayFreq = Random.Float(4f, 7f);
        swayPhase = Random.Float(6.283185f);

        // 参差大小（8→最小4.8/最大8）
        scale.set(Random.Float(0.6f,1f));

        lifespan = left = Random.Float(0.45f, 0.75f);
    }

    @Override
    public void update() {
        super.update();
        // Alpha is read before left is reduced, so it falls linearly from 1 toward 0; e.g. a
        // lifespan of 0.6 with 0.15 left gives alpha 0.25.
        float p = left / lifespan;
        alpha(p);

        // 每帧小幅横向摇摆，叠加在速度带来的位移上
        x += (float) Math.sin(Game.timeTotal * swayFreq + swayPhase) * 0.25f;

        if ((left -= Game.elapsed) <= 0) {
            kill();
        }
    }

    @Override
    public void draw() {
        Blending.setLightMode();
        super.draw();
        Blending.setNormalMode();
    }

    public static final Emitter.Factory BURST = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((StardustCrossParticle) emitter.recycle(StardustCrossParticle.class)).resetBurst(x, y, index);
        }

        @Override
        public boolean lightMode() {
            return true;
        }
    };
}
