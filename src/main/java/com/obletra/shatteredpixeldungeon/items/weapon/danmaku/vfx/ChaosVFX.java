/*
 * Renders the chaos mutation as an enlarged card icon that jitters and swaps to a random frame.
 * Twelve coloured embers on drifting orbits surround it, along with glitch blocks that are
 * re-rolled every frame. The constructor builds every image once. animate then works in elapsed
 * seconds, advancing realTime for orbit, colour and pulse phases and morphTimer for frame swaps.
 * Ember and glitch colours come from one shared palette applied through setParticleColor.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.Random;

class ChaosVFX extends MutationVFX {

    private Image iconImage;
    private SpellCard card;

    private float realTime = 0f;
    private float morphTimer = 0f;

    private static final int NUM_CHAOS_EMBERS = 12;
    private static final int NUM_GLITCH_BLOCKS = 8;

    /**
     * Parallel arrays indexed by ember: A is an evenly spaced x phase, B a random y phase, and the
     * radius runs from 7.5 to 12 pixels.
     */
    private ColorBlock[] chaosEmbers = new ColorBlock[NUM_CHAOS_EMBERS];
    private float[] emberAngleA = new float[NUM_CHAOS_EMBERS];
    private float[] emberAngleB = new float[NUM_CHAOS_EMBERS];
    private float[] emberRadius = new float[NUM_CHAOS_EMBERS];

    private ColorBlock[] glitchBlocks = new ColorBlock[NUM_GLITCH_BLOCKS];

    // 绚丽混沌炫彩调色板
    private static final int[] CHAOS_PALETTE = {
        0xFF00F3FF, // Cyan
        0xFFFF0077, // Pink
        0xFFFFE600, // Yellow
        0xFF8800FF, // Purple
        0xFF00FF66 // Green
    };

    public ChaosVFX(float w, float h, SpellCard card) {
        super(w, h);
        this.card = card;

        iconImage = new Image("fpd/png/basic_danmaku_projectiles.png");
        // 初始由随机序列帧（索引 0 ~ 6）
        updateIconFrame(Random.Int(7));
        // The scale divisors treat the frame as 22 by 24 pixels, so origin (11,12) is its centre.
        iconImage.origin.set(11, 12);

        // 动态等比例放大图标以适应空间
        float targetW = Math.max(14f, w - 2f);
        // Target size never drops below 14: a 10 by 10 frame still scales the icon by 14/22 and
        // 14/24.
        float targetH = Math.max(14f, h - 2f);
        iconImage.scale.set(targetW / 22f, targetH / 24f);
        iconImage.am = 0.45f; // 作为背景混沌层的半透明度
        add(iconImage);

        // 初始化轨道炫彩飞灰
        for (int i = 0; i < NUM_CHAOS_EMBERS; i++) {
            chaosEmbers[i] = new ColorBlock(2, 2, 0xFFFFFFFF);
            add(chaosEmbers[i]);

            emberAngleA[i] = i * (float) Math.PI * 2f / NUM_CHAOS_EMBERS;
            emberAngleB[i] = Random.Float() * (float) Math.PI * 2f;
            emberRadius[i] = 7.5f + Random.Float() * 4.5f;
        }

        // 初始化科技故障点阵
        for (int i = 0; i < NUM_GLITCH_BLOCKS; i++) {
            int bw = 1 + Random.Int(3);
            int bh = 1 + Random.Int(2);
            glitchBlocks[i] = new ColorBlock(bw, bh, 0xFFFFFFFF);
            glitchBlocks[i].visible = false;
            add(glitchBlocks[i]);
        }

        // realTime and morphTimer are reset after this initial update so animation phases start
        // from zero.
        update();
        realTime = 0f;
        morphTimer = 0f;
    }

    private void updateIconFrame(int mutationIdx) {
        // Callers pass Random.Int(7), giving 0 to 6, so film indices 60 to 66.
        int filmIndex = 60 + mutationIdx; // 图标帧基准索引为 60
        iconImage.frame(DanmakuSpriteSheet.film.get(filmIndex));
    }

    private static void setParticleColor(ColorBlock block, int color) {
        // Unpacks ARGB into red, green and blue in 0..1; the alpha byte is ignored because alpha
        // is set separately through am.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        block.hardlight(r, g, b);
    }

    @Override
    public void setBaseSpriteAlpha(float a) {
        if (iconImage != null) {
            iconImage.am = a;
        }
    }

    @Override
    protected void layout() {
        if (iconImage != null) {
            // Centres the icon in the frame; animate recomputes this same position each frame and
            // adds jitter.
            iconImage.x = x + baseWidth / 2f - iconImage.origin.x;
            iconImage.y = y + baseHeight / 2f - iconImage.origin.y;
        }
    }

    @Override
    protected void animate() {
        float dt = Game.elapsed;
        realTime += dt;
        morphTimer += dt;

        float cx = x + baseWidth / 2f;
        float cy = y + baseHeight / 2f;

        // 图标闪烁变形（每 0.65 秒变化一次）
        if (morphTimer >= 0.65f) {
            // Resetting to zero instead of subtracting 0.65 drops any overshoot, so swaps are at
            // least 0.65 s apart.
            morphTimer = 0f;
            updateIconFrame(Random.Int(7));
        }

        if (iconImage != null) {
            // 采用极速抖动代替呼吸，模拟混沌紊乱不稳定感
            float jitterX = Random.Float() > 0.85f ? (Random.Float() - 0.5f) * 3f : 0f;
            float jitterY = Random.Float() > 0.85f ? (Random.Float() - 0.5f) * 2f : 0f;
            iconImage.x = cx - iconImage.origin.x + jitterX;
            iconImage.y = cy - iconImage.origin.y + jitterY;
        }

        // 1. 炫彩椭圆飞旋粒子
        for (int i = 0; i < NUM_CHAOS_EMBERS; i++) {
            // x and y use different rates, 2.2 and 1.7, so the path keeps shifting rather than
            // closing into an ellipse; the -1 below centres the 2 by 2 block.
            float ox =
                    (float) Math.sin(realTime * 2.2f + emberAngleA[i]) * emberRadius[i];
            float oy =
                    (float) Math.cos(realTime * 1.7f + emberAngleB[i]) * (emberRadius[i] * 0.85f);

            chaosEmbers[i].x = cx + ox - 1f;
            chaosEmbers[i].y = cy + oy - 1f;

            // 颜色混沌按照时间推移跳变
            int col = CHAOS_PALETTE[(i + (int) (realTime * 3f)) % CHAOS_PALETTE.length];
            // The palette index advances every third of a second, and neighbouring embers sit one
            // entry apart: at realTime 1.0, ember 4 uses (4 + 3) % 5 = 2.
            setParticleColor(chaosEmbers[i], col);

            // The 1.2 radian phase step per ember keeps their pulses out of step.
            float pulse = 0.4f + 0.6f * (float) Math.sin(realTime * 4.0f + i * 1.2f);
            chaosEmbers[i].am = pulse;
        }

        // 2. 科技故障碎片 (Glitch)
        for (int i = 0; i < NUM_GLITCH_BLOCKS; i++) {
            // Each block independently appears on about 30% of frames, within 11 pixels of the
            // centre, in a random palette colour.
            if (Random.Float() > 0.7f) { // 概率触发故障
                glitchBlocks[i].visible = true;
                // 在周身随机炸射
                float gx = (Random.Float() - 0.5f) * 22f;
                float gy = (Random.Float() - 0.5f) * 22f;
                glitchBlocks[i].x = cx + gx - 1f;
                glitchBlocks[i].y = cy + gy - 1f;

                // 颜色极度不稳定
                int col = CHAOS_PALETTE[Random.Int(CHAOS_PALETTE.length)];
                setParticleColor(glitchBlocks[i], col);

                glitchBlocks[i].am = 0.5f + Random.Float() * 0.5f;
            } else {
                glitchBlocks[i].visible = false;
            }
        }
    }
}
