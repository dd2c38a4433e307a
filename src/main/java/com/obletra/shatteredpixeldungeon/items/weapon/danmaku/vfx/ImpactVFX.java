/*
 * Plays a repeating impact burst over the IMPACT base sprite. triggerImpact resets a centre flash,
 * a 16-block shockwave ring, 16 debris particles with random velocities and 8 crack marks, and
 * brightens the base sprite. animate fires a new trigger every 1.5 seconds of Game.elapsed and
 * decays each element on its own timer. A brief random shake moves the centre that the flash,
 * ring, debris and cracks are drawn around. All blocks are allocated once and only shown or hidden
 * afterwards.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.utils.Random;

/** 分散 (IMPACT)：地震般的剧烈撞击 */
class ImpactVFX extends MutationVFX {
    private SpriteMutationVFX baseSprite;
    /**
     * Resting alpha of the base sprite; triggerImpact raises it to 1, and animate lowers it at 1.5
     * per second back to 0.4, which takes 0.4 s.
     */
    private float baseSpriteAlpha = 0.4f;
    
    private float realTime = 0;

    // 定时触发计时
    private float cycleTimer = 0;
    /**
     * Seconds of shake left; triggerImpact sets it to 0.18.
     */
    private float shakeTimer = 0;
    
    // 飞溅碎片
    private static final int NUM_DEBRIS = 16;
    private ColorBlock[] debris = new ColorBlock[NUM_DEBRIS];
    private float[] debrisX = new float[NUM_DEBRIS];
    private float[] debrisY = new float[NUM_DEBRIS];
    private float[] debrisVx = new float[NUM_DEBRIS];
    private float[] debrisVy = new float[NUM_DEBRIS];
    /**
     * Counts up from 0, and the particle is hidden once it reaches debrisMaxLife.
     */
    private float[] debrisLife = new float[NUM_DEBRIS];
    private float[] debrisMaxLife = new float[NUM_DEBRIS];
    private int[] debrisColors = new int[NUM_DEBRIS];
    
    // 冲击波环
    private static final int NUM_WAVE_PARTICLES = 16;
    private ColorBlock[] waveRing = new ColorBlock[NUM_WAVE_PARTICLES];
    /**
     * A negative value marks the ring as inactive; animate only advances it while it is ≥ 0.
     */
    private float waveRadius = -1f;
    private float waveAlpha = 0f;
    
    // 震裂纹路
    private static final int NUM_CRACK_SEGS = 8;
    private ColorBlock[] cracks = new ColorBlock[NUM_CRACK_SEGS];
    private float[] crackAngles = new float[NUM_CRACK_SEGS];
    private float[] crackDist = new float[NUM_CRACK_SEGS];
    private float crackAlpha = 0f;
    
    // 冲击闪光
    private ColorBlock centerFlash;
    private float flashAlpha = 0f;
    
    // 暖色调碎片颜色
    private static final int[] IMPACT_PALETTE = {
        0xFFFFFFFF, 0xFFFFFFAA, 0xFFFFEE00, 0xFFFFAA00, 0xFFFF5500, 0xFFFF2200
    };

    public ImpactVFX(float w, float h) { super(w, h); {
        baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.IMPACT, w, h);
        baseSprite.setAlpha(baseSpriteAlpha);
        add(baseSprite);
        
        // 中心闪光
        centerFlash = new ColorBlock(6, 6, 0xFFFFFFFF);
        centerFlash.visible = false;
        add(centerFlash);
        
        // 预分配冲击波环
        for (int i = 0; i < NUM_WAVE_PARTICLES; i++) {
            waveRing[i] = new ColorBlock(2, 2, 0xFFFFFFFF);
            waveRing[i].visible = false;
            add(waveRing[i]);
        }
        
        // 预分配碎片
        for (int i = 0; i < NUM_DEBRIS; i++) {
            debris[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            debris[i].visible = false;
            add(debris[i]);
        }
        
        // 预分配裂纹
        for (int i = 0; i < NUM_CRACK_SEGS; i++) {
            cracks[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            cracks[i].visible = false;
            add(cracks[i]);
        }

        // 首次立即触发一次冲击
        triggerImpact();
        // Runs one update so the first frame already shows the burst, then clears the timers so
        // the next trigger comes a full 1.5 s later.
        update();
        realTime = 0; cycleTimer = 0;
    }}

    /** 将 ColorBlock 着色为指定 RGB 颜色 */
    private static void setParticleColor(ColorBlock block, int color) {
        // Scales each 8-bit channel to 0–1 and ignores the alpha byte; for example, 0xFFFFAA00
        // gives r 1, g ≈ 0.667, b 0.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        block.hardlight(r, g, b);
    }

    private void triggerImpact() {
        // The centre is relative to the effect's origin, because debrisX and debrisY are stored
        // relative and x and y are added in animate.
        float cx = baseWidth / 2f, cy = baseHeight / 2f;
        // 震动
        shakeTimer = 0.18f;
        // 中心闪光
        flashAlpha = 1f; centerFlash.visible = true;
        setParticleColor(centerFlash, 0xFFFFFFFF);
        // 冲击波（快速扩张后消散）
        waveRadius = 2f; waveAlpha = 1f;
        for (int i = 0; i < NUM_WAVE_PARTICLES; i++) {
            waveRing[i].visible = true;
            setParticleColor(waveRing[i], 0xFFFFFFCC);
        }
        // 飞溅碎片
        for (int i = 0; i < NUM_DEBRIS; i++) {
            debrisX[i] = cx; debrisY[i] = cy;
            float angle = Random.Float() * (float)(Math.PI * 2);
            // Speeds range from 25 to 65 px/s, and the −6 biases vertical velocity toward smaller
            // y.
            float speed = 25 + Random.Float() * 40;
            debrisVx[i] = (float)Math.cos(angle) * speed;
            debrisVy[i] = (float)Math.sin(angle) * speed - 6f; // 带轻微上抛初速度
            debrisLife[i] = 0;
            // Each fragment lives between 0.25 and 0.6 s.
            debrisMaxLife[i] = 0.25f + Random.Float() * 0.35f;
            debrisColors[i] = IMPACT_PALETTE[Random.Int(IMPACT_PALETTE.length)];
            debris[i].visible = true; debris[i].am = 1f;
        }
        // 裂纹标记（停留更长）
        crackAlpha = 1f;
        for (int i = 0; i < NUM_CRACK_SEGS; i++) {
            // Eight cracks sit 45° apart with ±0.3 rad of jitter, at 4 to 12 px from the centre.
            crackAngles[i] = i * (float)(Math.PI / 4) + (Random.Float() - 0.5f) * 0.6f;
            crackDist[i] = 4 + Random.Float() * 8;
            cracks[i].visible = true; cracks[i].am = 1f;
            int col = IMPACT_PALETTE[Random.Int(IMPACT_PALETTE.length)];
            setParticleColor(cracks[i], col);
        }
        // 底图闪亮
        baseSpriteAlpha = 1f;
        if (baseSprite != null) baseSprite.setAlpha(baseSpriteAlpha);
    }

    @Override protected void layout() { if (baseSprite != null) baseSprite.setPos(x, y); }

    @Override protected void animate() {
        float dt = Game.elapsed;
        realTime += dt;
        cycleTimer += dt;
        
        // 定时触发（每1.5秒）
        if (cycleTimer >= 1.5f) {
            // The timer is set to 0 rather than reduced by 1.5, so any overshoot from a long frame
            // is dropped.
            cycleTimer = 0;
            triggerImpact();
        }
        
        // 底座衰减
        if (baseSpriteAlpha > 0.4f) {
            baseSpriteAlpha -= dt * 1.5f;
            if (baseSpriteAlpha < 0.4f) baseSpriteAlpha = 0.4f;
            if (baseSprite != null) baseSprite.setAlpha(baseSpriteAlpha);
        }
        
        // 震动偏移（随时间减弱）
        float shakeOffsetX = 0, shakeOffsetY = 0;
        if (shakeTimer > 0) {
            shakeTimer -= dt;
            // Intensity falls linearly from 1 to 0 over 0.18 s, which gives offsets of up to ±2 px
            // on each axis.
            float intensity = Math.max(0, shakeTimer / 0.18f);
            shakeOffsetX = (Random.Float() - 0.5f) * 4f * intensity;
            shakeOffsetY = (Random.Float() - 0.5f) * 4f * intensity;
        }
        
        // Absolute centre including the shake, shared by the flash, ring and cracks below.
        float cx = x + baseWidth / 2f + shakeOffsetX;
        float cy = y + baseHeight / 2f + shakeOffsetY;
        
        // 中心闪光（急剧衰减）
        if (flashAlpha > 0) {
            // At 6 per second the flash lasts about 0.17 s.
            flashAlpha -= dt * 6f;
            if (flashAlpha <= 0) {
                flashAlpha = 0; centerFlash.visible = false;
            } else {
                centerFlash.x = cx - 3; centerFlash.y = cy - 3;
                centerFlash.am = flashAlpha;
            }
        }
        
        // 冲击波环
        if (waveRadius >= 0) {
            // The ring starts at radius 2 and grows 35 px/s while alpha drops 2.8/s. Alpha reaches
            // 0 after about 0.357 s at radius ≈ 14.5, just before the radius-15 limit at about
            // 0.371 s.
            waveRadius += dt * 35f;
            waveAlpha -= dt * 2.8f;
            if (waveAlpha <= 0 || waveRadius >= 15) {
                waveRadius = -1f; waveAlpha = 0;
                for (int i = 0; i < NUM_WAVE_PARTICLES; i++) waveRing[i].visible = false;
            } else {
                // 颜色渐变：白 -> 黄 -> 橙红
                int ringColor = waveRadius < 6 ? 0xFFFFFFFF : waveRadius < 10 ? 0xFFFFEE00 : 0xFFFF5500;
                // The colour changes at radius 6 (about 0.11 s after a trigger) and at radius 10
                // (about 0.23 s).
                for (int i = 0; i < NUM_WAVE_PARTICLES; i++) {
                    float angle = i * (float)(Math.PI * 2 / NUM_WAVE_PARTICLES);
                    // 略带椭圆
                    waveRing[i].x = cx + (float)Math.cos(angle) * waveRadius - 1;
                    waveRing[i].y = cy + (float)Math.sin(angle) * (waveRadius * 0.9f) - 1;
                    setParticleColor(waveRing[i], ringColor);
                    waveRing[i].am = waveAlpha;
                }
            }
        }
        
        // 碎片
        for (int i = 0; i < NUM_DEBRIS; i++) {
            // Invisible fragments are skipped, so only debris launched by the last trigger moves.
            if (!debris[i].visible) continue;
            debrisLife[i] += dt;
            if (debrisLife[i] >= debrisMaxLife[i]) {
                debris[i].visible = false; continue;
            }
            // 拖尾阻力与重力
            debrisVx[i] *= (float)Math.pow(0.15f, dt);
            debrisVy[i] *= (float)Math.pow(0.15f, dt);
            debrisVy[i] += dt * 15f;
            debrisX[i] += debrisVx[i] * dt;
            debrisY[i] += debrisVy[i] * dt;
            debris[i].x = x + debrisX[i] + shakeOffsetX;
            debris[i].y = y + debrisY[i] + shakeOffsetY;
            setParticleColor(debris[i], debrisColors[i]);
            // Alpha fades linearly with age, from 1 at launch to 0 at debrisMaxLife.
            debris[i].am = 1f - debrisLife[i] / debrisMaxLife[i];
        }
        
        // 裂纹（长留后缓慢消散）
        if (crackAlpha > 0) {
            // At 2.2 per second the cracks last about 0.45 s.
            crackAlpha -= dt * 2.2f;
            if (crackAlpha <= 0) {
                crackAlpha = 0;
                for (int i = 0; i < NUM_CRACK_SEGS; i++) cracks[i].visible = false;
            } else {
                for (int i = 0; i < NUM_CRACK_SEGS; i++) {
                    // Distance grows from 0.8× the rolled value at full alpha toward 1× as the
                    // cracks fade, so they creep outward.
                    float dist = crackDist[i] * (1 - crackAlpha * 0.2f);
                    float px = cx + (float)Math.cos(crackAngles[i]) * dist;
                    float py = cy + (float)Math.sin(crackAngles[i]) * dist;
                    cracks[i].x = px - 0.5f; cracks[i].y = py - 0.5f;
                    cracks[i].am = crackAlpha;
                }
            }
        }
    }
}
