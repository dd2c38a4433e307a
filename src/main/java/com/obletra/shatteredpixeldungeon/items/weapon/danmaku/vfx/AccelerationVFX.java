/*
 * Draws a speed-streak effect inside a mutation frame using a fixed pool of one-pixel dots. The
 * dots form two streaks, each a bright head followed by fading dots that sample the same path
 * slightly earlier. Each frame, animate advances every streak and restarts any that pass the end
 * with a new random height, bow and speed. It then places each dot through renderDotAt and
 * clipAndRenderDot. The foreground variant runs left to right; the background variant runs right
 * to left over a faint, breathing acceleration sprite.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.utils.Random;

class AccelerationVFX extends MutationVFX {

    private SpriteMutationVFX baseSprite;
    private boolean isForeground;

    private int numLines;
    private static final int DOTS_PER_LINE = 30;
    /**
     * Flat pool indexed by line * DOTS_PER_LINE + dot; dot 0 of each line is the head.
     */
    private ColorBlock[] dots;

    private float[] lineT;       // 当前进度 [0, 1]
    private float[] lineSpeed;   // 单帧速度
    private float[] lineYBase;   // 基础高度 (框内随机)
    private float[] lineCurveA;  // 振荡幅度 (小幅波动)
    private float[] linePow;     // 指数 (控制加速缓动感)

    public AccelerationVFX(float w, float h, boolean isForeground) {
        super(w, h);
        this.isForeground = isForeground;

        if (!isForeground) {
            // 后景：加载加速图标原型，且设为极低透明度作为背景晕染
            baseSprite =
                    new SpriteMutationVFX(DanmakuPactBuff.MutationType.ACCELERATION, w, h);
            baseSprite.setAlpha(0.18f);
            add(baseSprite);
            numLines = 2; // 后景备用背景线条
        } else {
            numLines = 2; // 前景：双线疾速播放
        }

        // 初始化点资源
        dots = new ColorBlock[numLines * DOTS_PER_LINE];
        lineT = new float[numLines];
        lineSpeed = new float[numLines];
        lineYBase = new float[numLines];
        lineCurveA = new float[numLines];
        linePow = new float[numLines];

        int leadColor = 0xFFFFFFFF; // 亮白领头
        int tailColor = 0xFF00F3FF; // 天青色尾迹

        for (int i = 0; i < numLines; i++) {
            for (int d = 0; d < DOTS_PER_LINE; d++) {
                // 第 0 索引是领头光点，后续是渐逝的尾迹
                int color = (d == 0) ? leadColor : tailColor;
                int idx = i * DOTS_PER_LINE + d;
                dots[idx] = new ColorBlock(1, 1, color);
                add(dots[idx]);
            }
            // resetLine still supplies height, bow and speed, but the zero progress it sets is
            // overwritten just below with a random start, so the two streaks begin out of step.
            resetLine(i);
            // 初始随机跳转到不同进度，避免开局瞬间连成一片
            lineT[i] = Random.Float();
        }

        // time is zeroed after this first update so the sine in animate starts from zero phase.
        update();
        time = 0; // 归零对齐波形
    }

    // 重置某条线的参数与初始随机位置
    private void resetLine(int i) {
        // Progress restarts at 0; the speed picked below is 0.028 to 0.05 per frame, so one pass
        // takes roughly 20 to 36 frames at time scale 1.
        lineT[i] = 0f;
        // 在框内随机散布 Y 坐标基准点
        lineYBase[i] = 5f + Random.Float() * (baseHeight - 10f);
        lineCurveA[i] = 2f + Random.Float() * 2f; // 小幅度贴近直线
        linePow[i] = 1f + Random.Float() * 0.06f; // 极小微扰，几乎是精准的一次直线传送

        // 每帧推进速度，带少量随机差异
        lineSpeed[i] = 0.028f + Random.Float() * 0.022f;
    }

    @Override
    protected void layout() {
        if (baseSprite != null) {
            baseSprite.setPos(x, y);
        }
    }

    @Override
    protected void animate() {
        // 后景：图标原型透明度缓慢起伏
        if (!isForeground && baseSprite != null) {
            // Alpha swings between 0.13 and 0.23 around the constructor's 0.18.
            float breath = 0.18f + (float) Math.sin(time * 0.12f) * 0.05f;
            baseSprite.setAlpha(breath);
        }

        // 多线时序极速运转
        for (int i = 0; i < numLines; i++) {
            // 前进进度 (转化至帧缩放)
            lineT[i] += lineSpeed[i] * Game.timeScale;

            // 如果这条线飞出出口，重置并在起点重新布光
            if (lineT[i] >= 1f) {
                // Restarting skips rendering for this frame, so this line's dots keep last frame's
                // positions until the next call.
                resetLine(i);
                continue;
            }

            // 渲染沿当前线条缓动加速的粒子带
            for (int d = 0; d < DOTS_PER_LINE; d++) {
                // 每个尾巴粒子附带轻微的时序位移差，形成沿轨迹拖尾
                float tOffset = d * 0.015f; // 每个点之间隔开极少的参数时序差

                // 尾迹粒子亮度按指数递减，模拟能量尾巴的喷射衰减
                float alphaDecay = (float) Math.pow(1.0f - (d / (float) DOTS_PER_LINE), 1.2f);

                // Dot d samples progress 0.015 * d earlier, so dot 29 trails by 0.435; its alpha
                // factor (1 - d/30)^1.2 is 1 for the head and about 0.44 at d = 15.
                int idx = i * DOTS_PER_LINE + d;

                // 直接计算该粒子所处的前沿进度坐标 (处于之前的时刻)
                renderDotAt(dots[idx], lineT[i] - tOffset, i, alphaDecay);
            }
        }
    }

    private void renderDotAt(ColorBlock block, float tVal, int idx, float alphaMult) {
        // Tail dots whose sampled progress is still negative early in a pass stay hidden.
        if (tVal < 0f || tVal > 1f) {
            block.visible = false;
            return;
        }

        // 坐标计算
        // 缓动行进在屏幕内是从 -1...1 跨越
        float u = 2f * tVal - 1f;
        // With an exponent of exactly 1, rx reduces to baseWidth * t: t = 0.25 gives u = -0.5 and
        // rx = halfW * 0.5, a quarter of the width; the slightly larger exponent pulls positions a
        // little toward the centre.
        float sign = u >= 0 ? 1f : -1f;
        float pow = (float) Math.pow(Math.abs(u), linePow[idx]);

        float rx, ry;
        float halfW = baseWidth / 2f;

        if (isForeground) {
            // 前景：从左到右猛冲穿行
            rx = halfW + (halfW * sign * pow);
            // Y 轴微轻正弦微扰，几乎保持笔直穿行
            ry = lineYBase[idx] + lineCurveA[idx] * (float) Math.sin(tVal * Math.PI);
        } else {
            // 后景：从右到左，反向弯曲
            rx = halfW - (halfW * sign * pow);
            // Mirror of the foreground path: rx becomes baseWidth * (1 - t), and the sine bow is
            // subtracted so it curves to the other side.
            ry = lineYBase[idx] - lineCurveA[idx] * (float) Math.sin(tVal * Math.PI);
        }

        // 动态闪光：根据进度在中点最强
        float baseA = isForeground ? 0.45f : 0.25f;
        // sin(pi t) is 0 at both ends and 1 at t = 0.5, so a foreground streak fades from 0.45 at
        // mid-pass to 0.09 at its ends.
        float perspectiveAlpha = baseA * (0.2f + 0.8f * (float) Math.sin(tVal * Math.PI));

        // 强制框内渲染裁剪
        clipAndRenderDot(block, rx, ry, perspectiveAlpha * alphaMult);
    }

    private void clipAndRenderDot(ColorBlock block, float rx, float ry, float alpha) {
        // The frame is inset 2 pixels per side; rx and ry are relative to this group and are made
        // absolute before the test.
        float frameLeft = this.x + 2f;
        float frameRight = this.x + baseWidth - 2f;
        float frameTop = this.y + 2f;
        float frameBottom = this.y + baseHeight - 2f;

        float absX = this.x + rx;
        float absY = this.y + ry;

        if (absX >= frameLeft && absX < frameRight && absY >= frameTop && absY < frameBottom
                && alpha > 0.01f) {
            block.visible = true;
            block.x = absX;
            block.y = absY;
            block.am = alpha;
        } else {
            block.visible = false;
        }
    }
}
