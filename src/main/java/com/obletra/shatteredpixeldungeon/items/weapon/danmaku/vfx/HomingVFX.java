/*
 * Draws a looping HOMING overlay on top of its base sprite. Twenty-four butterflies, each made of
 * five one-pixel blocks, spiral out from the centre in eight petal groups. They then keep turning
 * and fade out while sixteen spark dots drift outward. The constructor allocates and adds every
 * block once, and animate only moves, recolours and shows or hides them. The inherited time
 * counter drives a 180-tick cycle: the first 55% is the fly-out phase and the rest is the fade
 * phase.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.ColorBlock;

/** 追踪 (HOMING)：花瓣状螺旋飞出的蝴蝶 */
class HomingVFX extends MutationVFX {
    /**
     * Added to the group before any dot, so every butterfly and spark block added after it is
     * drawn over it.
     */
    private SpriteMutationVFX baseSprite;
    private static final int NUM_PETALS = 8;
    private static final int BIG_PER_PETAL = 3;  // 每花瓣3只蝴蝶
    /**
     * Butterfly index i maps to petal i / BIG_PER_PETAL and sub i % BIG_PER_PETAL; for example, i
     * = 7 gives petal 2, sub 1.
     */
    private static final int BIG_COUNT = NUM_PETALS * BIG_PER_PETAL;  // 24只
    private static final int SPARK_COUNT = 16;
    // 蝴蝶（每只=一个身体点 + 四个翅膀点）
    private ColorBlock[] bBody, bWingTL, bWingTR, bWingBL, bWingBR;
    private ColorBlock[] sparkDots;
    /**
     * Spark angles and base distances are rolled once in the constructor, so each spark reuses the
     * same ray in every cycle.
     */
    private float[] sparkAngle = new float[SPARK_COUNT];
    private float[] sparkDist = new float[SPARK_COUNT];

    public HomingVFX(float w, float h) { super(w, h);
        baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.HOMING, w, h);
        add(baseSprite);
        bBody = new ColorBlock[BIG_COUNT];
        bWingTL = new ColorBlock[BIG_COUNT];
        bWingTR = new ColorBlock[BIG_COUNT];
        bWingBL = new ColorBlock[BIG_COUNT];
        bWingBR = new ColorBlock[BIG_COUNT];
        for (int i = 0; i < BIG_COUNT; i++) {
            bBody[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            bWingTL[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            bWingTR[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            bWingBL[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            bWingBR[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            // The four wings are added before the body, so the darker body pixel is drawn above
            // any wing that overlaps it.
            add(bWingTL[i]); add(bWingTR[i]);
            add(bWingBL[i]); add(bWingBR[i]);
            add(bBody[i]);
        }
        sparkDots = new ColorBlock[SPARK_COUNT];
        for (int s = 0; s < SPARK_COUNT; s++) {
            sparkDots[s] = new ColorBlock(1, 1, 0xFFFFFFFF);
            add(sparkDots[s]);
            // Sparks are spaced 2π/16 ≈ 0.39 rad apart with up to ±0.15 rad of jitter, and start 9
            // to 13 px from the centre.
            sparkAngle[s] = s * (float)(Math.PI * 2 / SPARK_COUNT) + (float)(Math.random() * 0.3 - 0.15);
            sparkDist[s] = 9f + (float)(Math.random() * 4);
        }
    }
    @Override public void setBaseSpriteAlpha(float a) {
        // Below 0.01 alpha the sprite is hidden outright, not only made transparent.
        if (baseSprite != null) { ((SpriteMutationVFX)baseSprite).visible = a > 0.01f; baseSprite.setAlpha(a); }
    }
    @Override protected void layout() {
        // Only the base sprite is placed here; all dots are recomputed from x and y in animate, so
        // they follow a setPos on the next update.
        if (baseSprite != null) baseSprite.setPos(x, y);
    }
    @Override protected void animate() {
        // time grows by Game.timeScale per update, so one cycle lasts 180 updates at a time scale
        // of 1.
        float cycleDuration = 180f;
        float loopProgress = (time % cycleDuration) / cycleDuration;
        float cx = baseWidth / 2f + 1, cy = baseHeight / 2f + 1;
        float maxRadius = 13f;           // 花瓣集合半径
        // Vertical radii are scaled by this factor to flatten the circles into a tilted-looking
        // ellipse.
        float perspectiveY = 0.82f;
        if (loopProgress < 0.55f) {
            // 飞出阶段：蝴蝶从中心螺旋飞向周围
            float phaseT = loopProgress / 0.55f;
            for (int i = 0; i < BIG_COUNT; i++) {
                int p = i / BIG_PER_PETAL;
                int sub = i % BIG_PER_PETAL;
                // 飞出延迟：主蝴蝶(sub=0)先出发，跟随者(sub=1,2)稍后
                float stagger = sub * 0.12f;
                // Delays sub 1 and sub 2 by 0.12 and 0.24 of the phase, then rescales so each
                // still reaches 1 at phaseT = 1; for example, sub 2 at phaseT 0.62 gives (0.62 −
                // 0.24) / 0.76 = 0.5.
                float localT = Math.max(0, Math.min(1, (phaseT - stagger) / (1f - stagger)));
                // 缓出动画（ease-out cubic）
                float moveT = 1 - (1 - localT) * (1 - localT) * (1 - localT);
                // 螺旋旋转：每朵花瓣绕中心旋转~72°
                float spinAngle = moveT * 1.25f;
                float baseAngle = p * (float)(Math.PI * 2 / NUM_PETALS);
                // 每只蝴蝶角度略有偏移形成丛形（向心分布，紧凑）
                float subSpread = (sub - 1) * 0.22f;
                float angle = baseAngle + subSpread + spinAngle;
                // 半径按sub递增：sub0最内，sub2最外
                float subRadiusMult = 0.60f + sub * 0.20f; // 0.60, 0.80, 1.00
                // Final radii are 7.8, 10.4 and 13 px for subs 0, 1 and 2.
                float radius = moveT * maxRadius * subRadiusMult;
                // Shifts sub 0 down 1 px and sub 2 up 1 px to fake depth within a petal.
                float zOffset = (1 - sub) * 1.0f;
                float px = x + cx + (float)Math.cos(angle) * radius;
                float py = y + cy + (float)Math.sin(angle) * radius * perspectiveY + zOffset;
                // 拍翅：轻微振翅动画
                float flap = (float)Math.sin(time * 0.25f + i * 0.7f) * 0.5f;
                // 配色：身体深色核心，翅膀亮色（白/粉/紫）
                int wingColor, bodyColor;
                float alpha;
                if (sub == 0) { // 主蝴蝶：白色翅膀 + 灰色身体
                    wingColor = 0xFFFFFF; bodyColor = 0x888888;
                    // Alpha reaches its cap once localT passes one third, so each butterfly fades
                    // in quickly after it launches.
                    alpha = Math.min(1, localT * 3) * 0.9f;
                } else if (sub == 1) { // 跟随1：粉色
                    wingColor = 0xFF69B4; bodyColor = 0x665566;
                    alpha = Math.min(1, localT * 3) * 0.85f;
                } else { // 跟随2：紫色
                    wingColor = 0x9370DB; bodyColor = 0x443344;
                    alpha = Math.min(1, localT * 3) * 0.60f;
                }
                // Butterflies that have not launched yet (localT ≤ 0.01) would all sit on the
                // centre, so they stay hidden. Any point within 3 px of the top or left edge, or
                // within 4 px of the right or bottom edge, is also hidden.
                if (localT > 0.01f && px >= x + 3 && px < x + baseWidth - 4 && py >= y + 3 && py < y + baseHeight - 4) {
                    // 身体
                    bBody[i].visible = true; bBody[i].size(1, 1); bBody[i].x = px; bBody[i].y = py;
                    bBody[i].color(bodyColor); bBody[i].am = alpha;
                    // 左上翅
                    bWingTL[i].visible = true; bWingTL[i].size(1, 1);
                    // The upper wings move by the full flap and the lower wings by half of it.
                    bWingTL[i].x = px - 1f - flap; bWingTL[i].y = py - 1f;
                    bWingTL[i].color(wingColor); bWingTL[i].am = alpha * 0.7f;
                    // 右上翅
                    bWingTR[i].visible = true; bWingTR[i].size(1, 1);
                    bWingTR[i].x = px + 1f + flap; bWingTR[i].y = py - 1f;
                    bWingTR[i].color(wingColor); bWingTR[i].am = alpha * 0.7f;
                    // 左下翅
                    bWingBL[i].visible = true; bWingBL[i].size(1, 1);
                    bWingBL[i].x = px - 1f - flap * 0.5f; bWingBL[i].y = py + 1f;
                    bWingBL[i].color(wingColor); bWingBL[i].am = alpha * 0.55f;
                    // 右下翅
                    bWingBR[i].visible = true; bWingBR[i].size(1, 1);
                    bWingBR[i].x = px + 1f + flap * 0.5f; bWingBR[i].y = py + 1f;
                    bWingBR[i].color(wingColor); bWingBR[i].am = alpha * 0.55f;
                } else {
                    hideButterfly(i);
                }
            }
            // Sparks belong only to the fade phase.
            for (int s = 0; s < SPARK_COUNT; s++) sparkDots[s].visible = false;
        } else {
            // 消散阶段：蝴蝶继续旋转并渐隐
            float phaseT = (loopProgress - 0.55f) / 0.45f;
            // 渐隐（(1-t)^1.5 曲线）
            float bigAlpha = (float)Math.pow(1f - phaseT, 1.5);
            // 持续旋转：和飞出阶段接上，让螺旋自然继续
            float spinAngle = 1.25f + phaseT * 0.35f;
            // phaseT runs from 0 to 1 over the last 45% of the cycle; at phaseT 0.5, bigAlpha =
            // 0.5^1.5 ≈ 0.35.
            for (int i = 0; i < BIG_COUNT; i++) {
                int p = i / BIG_PER_PETAL;
                int sub = i % BIG_PER_PETAL;
                float baseAngle = p * (float)(Math.PI * 2 / NUM_PETALS);
                float subSpread = (sub - 1) * 0.22f;
                float angle = baseAngle + subSpread + spinAngle;
                float subRadiusMult = 0.60f + sub * 0.20f;
                // 轻微向外漂移（最多约1.5px）
                float driftExtra = (float)(1.0 - Math.exp(-phaseT * 2.0)) * 1.5f;
                // The base radius equals the fly-out radius at moveT = 1, so the butterflies
                // continue from where they stopped.
                float radius = maxRadius * subRadiusMult + driftExtra;
                float zOffset = (1 - sub) * 1.0f;
                float px = x + cx + (float)Math.cos(angle) * radius;
                float py = y + cy + (float)Math.sin(angle) * radius * perspectiveY + zOffset;
                float flap = (float)Math.sin(time * 0.25f + i * 0.7f) * 0.5f;
                int wingColor, bodyColor;
                float shadowAlphaMult;
                if (sub == 0) { wingColor = 0xFFFFFF; bodyColor = 0x888888; shadowAlphaMult = 1.0f; }
                else if (sub == 1) { wingColor = 0xFF69B4; bodyColor = 0x665566; shadowAlphaMult = 0.85f; }
                else { wingColor = 0x9370DB; bodyColor = 0x443344; shadowAlphaMult = 0.60f; }
                // At the start of the phase, alpha is 0.75, about 0.64 and 0.45 for subs 0, 1 and
                // 2.
                float alpha = bigAlpha * 0.75f * shadowAlphaMult;
                // bigAlpha falls below 0.03 once 1 − phaseT is under about 0.097, so butterflies
                // are already gone for the last tenth of the phase.
                if (bigAlpha > 0.03f && px >= x + 3 && px < x + baseWidth - 4 && py >= y + 3 && py < y + baseHeight - 4) {
                    bBody[i].visible = true; bBody[i].size(1, 1); bBody[i].x = px; bBody[i].y = py;
                    bBody[i].color(bodyColor); bBody[i].am = alpha;
                    bWingTL[i].visible = true; bWingTL[i].size(1, 1);
                    bWingTL[i].x = px - 1f - flap; bWingTL[i].y = py - 1f;
                    bWingTL[i].color(wingColor); bWingTL[i].am = alpha * 0.7f;
                    bWingTR[i].visible = true; bWingTR[i].size(1, 1);
                    bWingTR[i].x = px + 1f + flap; bWingTR[i].y = py - 1f;
                    bWingTR[i].color(wingColor); bWingTR[i].am = alpha * 0.7f;
                    bWingBL[i].visible = true; bWingBL[i].size(1, 1);
                    bWingBL[i].x = px - 1f - flap * 0.5f; bWingBL[i].y = py + 1f;
                    bWingBL[i].color(wingColor); bWingBL[i].am = alpha * 0.55f;
                    bWingBR[i].visible = true; bWingBR[i].size(1, 1);
                    bWingBR[i].x = px + 1f + flap * 0.5f; bWingBR[i].y = py + 1f;
                    bWingBR[i].color(wingColor); bWingBR[i].am = alpha * 0.55f;
                } else {
                    hideButterfly(i);
                }
            }
            // 火花扩散消散（缓慢扩散+缓和渐隐）
            for (int s = 0; s < SPARK_COUNT; s++) {
                // Spark distance grows by up to 3 × (1 − e^−3) ≈ 2.85 px over the phase.
                float dist = sparkDist[s] + (float)(1.0 - Math.exp(-phaseT * 3)) * 3f;
                float angle = sparkAngle[s];
                float px = x + cx + (float)Math.cos(angle) * dist;
                float py = y + cy + (float)Math.sin(angle) * dist * perspectiveY;
                // Fades in over the first 20% of the phase, then falls as 1 − phaseT^0.6; for
                // example, at phaseT 0.2 it is 1 × (1 − 0.38) ≈ 0.62.
                float sparkAlpha = Math.min(1, phaseT * 5) * Math.max(0, 1 - (float)Math.pow(phaseT, 0.6f));
                // Spark bounds are 2 px and 3 px inset, one pixel looser than the butterfly
                // bounds, and sparks get no depth offset.
                if (sparkAlpha > 0.02f && px >= x + 2 && px < x + baseWidth - 3 && py >= y + 2 && py < y + baseHeight - 3) {
                    sparkDots[s].visible = true;
                    sparkDots[s].x = px; sparkDots[s].y = py;
                    sparkDots[s].color(0x00F3FF); sparkDots[s].am = sparkAlpha * 0.7f;
                } else {
                    sparkDots[s].visible = false;
                }
            }
        }
    }
    /**
     * Hides all five blocks of butterfly i and leaves their last positions and colours as they
     * were.
     */
    private void hideButterfly(int i) {
        bBody[i].visible = false; bWingTL[i].visible = false;
        bWingTR[i].visible = false; bWingBL[i].visible = false; bWingBR[i].visible = false;
    }
}
