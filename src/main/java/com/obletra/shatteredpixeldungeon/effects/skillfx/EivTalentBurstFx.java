/*
 * Plays two short talent effects around the hero: a dust dodge that fades the hero sprite while
 * silhouette particles, smoke puffs, two swirling ribbons and a star burst play around it, and a
 * brass ring with teeth and a locking star for the shield. The public entry points build an effect
 * straight away and return it when already on the render thread; otherwise they queue construction
 * there and return null. The headless factories build the same classes with no sprite, so calling
 * code can drive their timing and read the computed hero alpha. Each effect redraws every frame
 * from elapsed time alone, using fixed per-particle seeds rather than fresh random values.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.utils.RectF;

import java.util.ArrayList;

/**
 * Shared Evan talent visuals (dodge + shield).
 *
 * <ul>
 *   <li>Dodge: body dissipates into dust in place, then reappears; the hero sprite is only faded, never moved.</li>
 *   <li>Shield: ring/star effect.</li>
 * </ul>
 *
 * All public trigger methods are safe to call off the GL thread.
 */
public final class EivTalentBurstFx {

    private EivTalentBurstFx() {}

    /**
     * Colours are packed 0xRRGGBB with no alpha byte; every draw call gets its alpha as a separate
     * float.
     */
    private static final int C_INK   = 0x14141C;
    private static final int C_SOOT  = 0x424652;
    private static final int C_ASH   = 0x888A96;
    private static final int C_SILT  = 0xC0B8A8;
    private static final int C_MIST  = 0xD0D4DE;
    private static final int C_PEARL = 0xEEF0F6;
    private static final int C_WHT   = 0xFFFFFF;
    private static final int C_BRASS = 0xD4AE68;
    private static final int C_GOLD  = 0xF8DC92;

    /** Four-pointed star: a rotated diamond crossed with a smaller perpendicular one. */
    private static void star4(SmoothCanvas c,
                              float cx, float cy, float rMaj, float rMin,
                              float ang, int rgb, float a) {
        // Skips stars that would be invisible or too small to draw, which also covers the faded
        // tail of every burst that calls this.
        if (a <= 0.004f || rMaj <= 0.15f) return;
        c.diamond(cx, cy, rMaj, rMin, ang, rgb, a);
        // The second diamond is turned a quarter turn, is 70% as long and 80% as wide, and is
        // drawn at 85% alpha, so the cross has a shorter secondary axis.
        c.diamond(cx, cy, rMaj * 0.7f, rMin * 0.8f, ang + 1.5707964f, rgb, a * 0.85f);
    }

    // ═══════════════════════════════════════════════════════════════
    //  DUST BILLOW / CLOUD DODGE
    // ═══════════════════════════════════════════════════════════════

    public static DustDodgeFx playDustDodge(Hero hero, Char attacker) {
        if (hero == null) return null;
        if (Gdx.app == null) return null;
        // The attacker's tile is captured at call time, so a queued spawn still aims from where
        // the attacker stood when the dodge was triggered.
        int attackerPos = attacker != null ? attacker.pos : -1;
        if (Game.isRenderThread()) {
            return spawnDustDodge(hero, attacker, attackerPos);
        } else {
            // Off the render thread the effect is created later and its handle is discarded, so
            // callers must accept the null returned below.
            Game.runOnRenderThread(() -> spawnDustDodge(hero, attacker, attackerPos));
        }
        return null;
    }

    private static DustDodgeFx spawnDustDodge(Hero hero, Char attacker, int attackerPos) {
        // Checked again here because a queued spawn can run after the hero has died or lost its
        // sprite.
        if (hero == null || hero.sprite == null || !hero.isAlive()) return null;
        CharSprite es = hero.sprite;
        // The anchor is the horizontal centre, 82% of the way down the sprite; attacker positions
        // and particle offsets all use this same reference point.
        float ex = es.x + es.width() * 0.5f;
        float ey = es.y + es.height() * 0.82f;
        float ddx = -1f, ddy = 0f;
        // The dodge direction points from the attacker toward the hero, so the dust drifts away
        // from the hit. If the two are under half a pixel apart, the default (-1, 0) is kept.
        if (attacker != null && attacker.sprite != null) {
            float ax = attacker.sprite.x + attacker.sprite.width() * 0.5f;
            float ay = attacker.sprite.y + attacker.sprite.height() * 0.82f;
            float vx = ex - ax, vy = ey - ay;
            float len = (float) Math.hypot(vx, vy);
            if (len > 0.5f) { ddx = vx / len; ddy = vy / len; }
        } else if (Dungeon.level != null && (attackerPos >= 0 || (attacker != null && attacker.pos >= 0))) {
            int pos = attackerPos >= 0 ? attackerPos : attacker.pos;
            // Math.max keeps the modulo and division defined if the level reports a width of zero.
            int lw = Math.max(1, Dungeon.level.width());
            float ax = ((pos % lw) + 0.5f) * DungeonTilemap.SIZE;
            float ay = ((pos / lw) + 0.5f) * DungeonTilemap.SIZE + 2f;
            float vx = ex - ax, vy = ey - ay;
            float len = (float) Math.hypot(vx, vy);
            if (len > 0.5f) { ddx = vx / len; ddy = vy / len; }
        }
        // Sprite pixels for the silhouette particles
        int[] argb = readFrame(es);
        // These defaults only feed the length check in the constructor; when readFrame returned
        // null, the constructor uses its built-in grid instead.
        int fw = 24, fh = 30;
        if (argb != null && es.texture != null && es.texture.bitmap != null) {
            RectF f = es.frame();
            // The frame size is rounded exactly as readFrame rounds it, so fw * fh matches the
            // length of argb and the constructor accepts the pixels.
            fw = Math.max(1, Math.round(f.width() * es.texture.bitmap.getWidth()));
            fh = Math.max(1, Math.round(f.height() * es.texture.bitmap.getHeight()));
        }
        // Absolute values keep a mirrored sprite from flipping the offsets; readFrame already
        // mirrors the pixels when flipHorizontal is set.
        float sx = Math.abs(es.scale.x), sy = Math.abs(es.scale.y);
        DustDodgeFx fx = new DustDodgeFx(es, ex, ey, ddx, ddy, argb, fw, fh, sx, sy, false);
        fx.play();
        return fx;
    }

    /** Headless instance without GL drawing. */
    public static DustDodgeFx createDustDodgeHeadless(float ex, float ey, float dodgeDirX, float dodgeDirY,
                                                         int[] evanArgb, int fw, int fh, float sx, float sy) {
        // Passing a null sprite means no alpha is ever written, and the headless flag skips the
        // redraw in the constructor.
        return new DustDodgeFx(null, ex, ey, dodgeDirX, dodgeDirY, evanArgb, fw, fh, sx, sy, true);
    }

    public static final class DustDodgeFx extends SmoothSkillFx {
        /**
         * Every phase window in render closes by 0.88, so the effect is fully drawn before this
         * end time.
         */
        private static final float DUR = 0.95f;
        private final CharSprite heroSprite;
        private float ex, ey;
        private final float dirX, dirY;
        private final float perpX, perpY;
        private final int nP;
        /**
         * The particle arrays are parallel: a pixel offset from the anchor, an RGB colour without
         * alpha, and a hash seed, all indexed by particle.
         */
        private final float[] pOx;
        private final float[] pOy;
        private final int[] pCol;
        private final int[] pSeed;
        /**
         * Stores the alpha computed for the hero in the last frame, so headless callers can apply
         * it themselves.
         */
        private float lastHeroAlpha = 1f;
        // reusable polyline scratch
        private final float[] tmpX = new float[12];
        private final float[] tmpY = new float[12];
        private final float[] tmpW = new float[12];

        private DustDodgeFx(CharSprite heroSprite, float ex, float ey,
                            float dirX, float dirY, int[] argb, int fw, int fh, float sx, float sy, boolean headless) {
            super(128, 112, true, 3f, 1.5f, headless);
            this.heroSprite = heroSprite;
            this.ex = ex;
            this.ey = ey;
            float len = (float) Math.hypot(dirX, dirY);
            // Normalises the direction. A near-zero vector falls back to (-1, 0), the same default
            // spawnDustDodge uses.
            this.dirX = len < 0.0001f ? -1f : dirX / len;
            this.dirY = len < 0.0001f ? 0f : dirY / len;
            // The perpendicular is the direction turned 90 degrees and drives the sideways scatter
            // of the particles.
            this.perpX = -this.dirY;
            this.perpY = this.dirX;

            // Silhouette particles
            ArrayList<float[]> pts = new ArrayList<>();
            ArrayList<Integer> cols = new ArrayList<>();
            ArrayList<Integer> seeds = new ArrayList<>();
            // Only pixels with alpha above 120 count as body. The length check rejects pixel
            // arrays that don't match the stated frame size.
            if (argb != null && fw > 0 && fh > 0 && argb.length >= fw * fh) {
                int idx = 0;
                for (int py = 0; py < fh; py++) {
                    for (int px = 0; px < fw; px++) {
                        int c = argb[py * fw + px];
                        int a = (c >>> 24) & 0xFF;
                        if (a <= 120) continue;
                        // idx advances only on opaque pixels, so every second opaque pixel becomes
                        // a particle, which halves the count.
                        if (((idx++) & 1) != 0) continue;
                        float ox = (px + 0.5f - fw * 0.5f) * sx;
                        // Offsets are measured from the same anchor used in spawnDustDodge (centre
                        // x, 82% down) and scaled by the sprite scale, so the particles overlay
                        // the drawn sprite.
                        float oy = (py + 0.5f - fh * 0.82f) * sy;
                        pts.add(new float[]{ox, oy});
                        cols.add(c & 0xFFFFFF);
                        // The seed depends only on pixel position, so each particle scatters the
                        // same way in every frame.
                        seeds.add(px * 31 + py * 17);
                    }
                }
            } else {
                // Fallback grid: rows 4 to 24 and columns 6 to 16 in steps of 2 give 11 × 6 = 66
                // particles in a rough body shape.
                for (int py = 4; py < 26; py += 2) {
                    for (int px = 6; px < 18; px += 2) {
                        float ox = (px + 0.5f - 12f) * 0.65f;
                        float oy = (py + 0.5f - 24.6f) * 0.65f;
                        pts.add(new float[]{ox, oy});
                        cols.add((px + py) % 4 == 0 ? C_PEARL : C_SILT);
                        seeds.add(px * 31 + py * 17);
                    }
                }
            }
            nP = pts.size();
            pOx = new float[nP];
            pOy = new float[nP];
            pCol = new int[nP];
            pSeed = new int[nP];
            for (int i = 0; i < nP; i++) {
                pOx[i] = pts.get(i)[0];
                pOy[i] = pts.get(i)[1];
                pCol[i] = cols.get(i);
                pSeed[i] = seeds.get(i);
            }

            // The origin is set before the first redraw so the layers start at the anchor; render
            // repeats this every frame as the anchor moves.
            originAll(ex - 64f, ey - 56f);
            if (!headless) redraw();
        }

        public float getLastHeroAlpha() { return lastHeroAlpha; }

        @Override
        protected boolean finished(float t) {
            return t >= DUR;
        }

        @Override
        protected void onEnd() {
            // Restores full opacity at the end, so an interrupted fade cannot leave the hero
            // translucent.
            if (!headless && heroSprite != null) heroSprite.alpha(1f);
        }

        @Override
        protected void render(float dt) {
            // 每帧跟随英雄精灵当前位置
            if (!headless && heroSprite != null) {
                // Re-reads the sprite each frame, so the effect follows a hero that moves
                // mid-dodge.
                ex = heroSprite.x + heroSprite.width() * 0.5f;
                ey = heroSprite.y + heroSprite.height() * 0.82f;
            }
            originAll(ex - 64f, ey - 56f);
            // Outside the active window the hero is forced back to alpha 1 and nothing is drawn.
            if (dt <= 0f || dt >= DUR) {
                lastHeroAlpha = 1f;
                if (!headless && heroSprite != null) heroSprite.alpha(1f);
                return;
            }

            // ── 精灵：原地消散 → 淡到 alpha 0.18；再原地显现回 alpha=1 ──
            float disp;
            // Hero alpha runs 1 down to 0.18 during the first 0.14 s, holds at 0.18 until 0.30,
            // and climbs back to 1 by 0.48. disp follows the same curve and controls how far the
            // particles scatter.
            if (dt < 0.14f) {
                // 瞬间被烟尘吞没
                disp = SmoothCanvas.easeOut(dt / 0.14f);
                lastHeroAlpha = 1f - disp * 0.82f;     // alpha: 1 → 0.18
            } else if (dt < 0.30f) {
                disp = 1f;
                lastHeroAlpha = 0.18f;                 // 已成烟尘，保持半透明（仍 visible）
            } else if (dt < 0.48f) {
                // 缓慢显现：烟尘先淡、英雄身影后显
                disp = 1f - SmoothCanvas.smoothstep((dt - 0.30f) / 0.18f);
                // For example, disp = 0.5 gives alpha 0.18 + 0.5 × 0.82 = 0.59.
                lastHeroAlpha = 0.18f + (1f - disp) * 0.82f;
            } else {
                disp = 0f;
                lastHeroAlpha = 1f;
            }
            if (!headless && heroSprite != null) heroSprite.alpha(lastHeroAlpha);

            // ═══════════════════════════════════════════════════════════
            //  ① 身形粒子（沿闪避方向散开，随 disp 收回）
            // ═══════════════════════════════════════════════════════════
            if (disp > 0.02f) {
                // Each particle moves along the dodge direction by longD and sideways by latD,
                // lifting 1.5 px at full scatter. Both scale with disp, so the particles fall back
                // onto the silhouette as disp returns to zero.
                for (int i = 0; i < nP; i++) {
                    int seed = pSeed[i];
                    float r1 = SmoothCanvas.hash(seed, 11);
                    float r2 = SmoothCanvas.hash(seed, 13);
                    float r3 = SmoothCanvas.hash(seed, 17);
                    float longD = (3.2f + 10.5f * r1) * disp;
                    float latD  = (r2 - 0.55f) * 7.2f * disp;
                    float px = ex + pOx[i] + dirX * longD + perpX * latD;
                    float py = ey + pOy[i] + dirY * longD + perpY * latD - 1.5f * disp;
                    float mix = 0.82f * disp;
                    int targetC = r3 > 0.65f ? C_PEARL : (r3 > 0.3f ? C_SILT : C_ASH);
                    // Sprite colours blend up to 82% toward a dust tone picked by r3, so the
                    // scattered body reads as grey dust.
                    int col = lerpRgb(pCol[i], targetC, SmoothCanvas.clamp(mix));
                    float sz = (0.34f + 0.16f * r3) * (1f - 0.25f * disp);
                    float a = 0.9f * (0.35f + 0.65f * disp);
                    // Even-index particles go on the front layer and odd ones on the back,
                    // splitting the silhouette across depth.
                    SmoothCanvas lay = (i & 1) == 0 ? front : back;
                    lay.ellipseFill(px, py, sz, sz, col, a);
                }
            }

            // ═══════════════════════════════════════════════════════════
            //  ② 施放云团（闪现前在原位短暂冒一坨烟）
            // ═══════════════════════════════════════════════════════════
            if (dt < 0.56f) {
                // Five puffs spread outward over 0.56 s and fan around the dodge angle, fading in
                // over the first 10% and out from 26%.
                float bu = dt / 0.56f;
                // easeOut 入场 + 渐隐
                float ba = SmoothCanvas.smoothstep(bu / 0.10f)
                        * (1f - SmoothCanvas.smoothstep((bu - 0.26f) / 0.74f));
                float baseAng = (float) Math.atan2(dirY, dirX);
                for (int i = 0; i < 5; i++) {
                    float ang = baseAng + (SmoothCanvas.hash(i, 31) - 0.5f) * 1.4f;
                    float dist = (2.5f + 8.5f * SmoothCanvas.hash(i, 37))
                            * SmoothCanvas.easeOut(bu);
                    float px = ex + (float) Math.cos(ang) * dist;
                    float py = ey - 6.2f + (float) Math.sin(ang) * dist * 0.75f;
                    float rad = (2.0f + 1.2f * SmoothCanvas.hash(i, 41))
                            * (0.65f + 0.6f * SmoothCanvas.easeOut(bu));
                    // Puffs 0 and 1 sit in front of the hero; puffs 2 to 4 sit behind.
                    SmoothCanvas lay = i > 1 ? back : front;
                    lay.dustBillow(px, py, rad, C_SOOT, C_SILT, C_MIST, C_PEARL, 0.54f * ba, 910 + i * 19);
                }
            }

            // ═══════════════════════════════════════════════════════════
            //  ③ 云团焕发高光旋花（一卷尘风）
            // ═══════════════════════════════════════════════════════════
            if (dt >= 0.26f && dt < 0.88f) {
                // The swirl runs from 0.26 to 0.88 s. ce fades it in over the first 16% of that
                // span and out from 45%.
                float cu = (dt - 0.26f) / 0.62f;
                float ce = SmoothCanvas.smoothstep(cu / 0.16f)
                        * (1f - SmoothCanvas.smoothstep((cu - 0.45f) / 0.55f));
                // 两条细卷风：每条用 polyline 描
                for (int si = 0; si < 2; si++) {
                    // The two ribbons start half a turn apart and rotate together as cu advances.
                    float ang0 = si * 3.1415927f + 0.6f + cu * 2.5f;
                    for (int s = 0; s <= 10; s++) {
                        float u = s / 10f;
                        // 螺旋旋转收束
                        float p = SmoothCanvas
                                .clamp(cu - (1f - u) * 0.30f);
                        // Points near the tail (small u) lag up to 0.30 behind in progress, so
                        // each ribbon trails like a stroke.
                        float ep = SmoothCanvas.easeOut(p);
                        // The ellipse shrinks from 12.5 × 5.6 to 2.2 × 1.5 as ep goes from 0 to 1,
                        // drawing the ribbons into the centre.
                        float rx = (12.5f + -10.3f * ep);
                        float ry = (5.6f  + -4.1f  * ep);
                        float ang = ang0 + p * 2.2f;
                        tmpX[s] = ex + (float) Math.cos(ang) * rx;
                        tmpY[s] = ey - 5.5f + (float) Math.sin(ang) * ry;
                        // Width follows sin(u·π)^0.75, so both ends taper to zero and the widest
                        // part is mid-ribbon.
                        tmpW[s] = 0.92f * (float) Math.pow(Math.sin(u * 3.141592653589793), 0.75) * ce;
                    }
                    SmoothCanvas lay = si == 0 ? front : back;
                    // 11 points match s running from 0 to 10, which fits within the 12-slot
                    // scratch arrays.
                    lay.taperedRibbon(tmpX, tmpY, tmpW, 11,
                            si == 0 ? C_PEARL : C_SILT, 0.80f * ce);
                }
                // 交汇十字星爆
                if (dt >= 0.44f && dt < 0.72f) {
                    // The star burst peaks at the start and shrinks in alpha. At dt = 0.58, su =
                    // 0.5 and sa = 0.5^1.3 ≈ 0.41.
                    float su = (dt - 0.44f) / 0.28f;
                    float sa = (float) Math.pow(1f - su, 1.3);
                    float s65 = 0.4f + 0.65f * SmoothCanvas.easeOut(su);
                    star4(front, ex, ey - 6.2f, 4.8f * s65, 0.52f * sa, 0f, C_PEARL, 0.90f * sa);
                    star4(frontGlow, ex, ey - 6.2f, 6.2f * s65, 0.85f * sa, 0f, C_SILT, 0.55f * sa);
                }
            }
        }

        /**
         * Blends each channel separately and rounds. For example, 0x000000 toward 0xFFFFFF at u =
         * 0.5 gives 0x808080.
         */
        private static int lerpRgb(int c0, int c1, float u) {
            int r0 = (c0 >> 16) & 0xff, g0 = (c0 >> 8) & 0xff, b0 = c0 & 0xff;
            int r1 = (c1 >> 16) & 0xff, g1 = (c1 >> 8) & 0xff, b1 = c1 & 0xff;
            int r = Math.round(r0 + (r1 - r0) * u);
            int g = Math.round(g0 + (g1 - g0) * u);
            int b = Math.round(b0 + (b1 - b0) * u);
            return (r << 16) | (g << 8) | b;
        }

    }

    /**
     * Snapshot sprite pixels (packed ARGB) to build the silhouette.
     */
    private static int[] readFrame(CharSprite s) {
        try {
            // frame() is in texture-relative units, so it is scaled by the pixmap size to get
            // pixel bounds.
            if (s == null || s.texture == null || s.texture.bitmap == null) return null;
            Pixmap pm = s.texture.bitmap;
            RectF f = s.frame();
            int tw = pm.getWidth(), th = pm.getHeight();
            int x0 = Math.round(f.left * tw);
            int y0 = Math.round(f.top * th);
            int w = Math.round(f.width() * tw);
            int h = Math.round(f.height() * th);
            // Frames larger than 64 px on a side, or empty ones, return null so the caller uses
            // the fallback grid.
            if (w <= 0 || h <= 0 || w > 64 || h > 64) return null;
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // Columns are read right to left for flipped sprites, so the silhouette matches
                // the facing shown on screen.
                int sx = s.flipHorizontal ? (x0 + w - 1 - x) : (x0 + x);
                int c = pm.getPixel(sx, y0 + y);
                // libGDX getPixel returns RGBA8888. This moves alpha to the top byte, so
                // 0xAABBCCDD becomes 0xDDAABBCC.
                out[y * w + x] = ((c & 0xFF) << 24) | (c >>> 8);
            }
            return out;
        } catch (Exception e) {
            // Any failure while reading pixels degrades to the fallback silhouette instead of
            // aborting the dodge.
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  CLOCKWORK WARD / PERFECT GUARD FX
    // ═══════════════════════════════════════════════════════════════

    /** Shared character-shield FX. */
    public static ClockworkWardFx playClockworkWard(Hero hero) {
        // Unlike the dodge, the shield never needs an attacker, so the only input is the hero.
        if (hero == null || Gdx.app == null) return null;
        if (Game.isRenderThread()) {
            ClockworkWardFx fx = new ClockworkWardFx(hero, false, 0, 0);
            fx.play();
            return fx;
        } else {
            // The queued path checks again that the hero is alive and has a sprite when it runs,
            // and the caller still gets null.
            Game.runOnRenderThread(() -> {
                if (hero.isAlive() && hero.sprite != null) {
                    ClockworkWardFx fx = new ClockworkWardFx(hero, false, 0, 0);
                    fx.play();
                }
            });
        }
        return null;
    }

    /** Headless instance without GL drawing. */
    public static ClockworkWardFx createClockworkWardHeadless(float ex, float ey) {
        // The anchor is fixed at the given point, because syncAnchor returns at once for headless
        // instances.
        return new ClockworkWardFx(null, true, ex, ey);
    }

    public static final class ClockworkWardFx extends SmoothSkillFx {
        private static final float DUR = 1.25f;
        /**
         * LOCK_T is when the locking star appears; rot has nearly reached its final angle by then.
         */
        private static final float LOCK_T = 0.26f;
        private final Hero hero;
        private float ex, ey;
        /**
         * 24 slots hold up to 23 arc steps plus the closing point; crescentArc caps its step count
         * to match.
         */
        private final float[] tmpX = new float[24];
        private final float[] tmpY = new float[24];
        private final float[] tmpW = new float[24];

        private ClockworkWardFx(Hero hero, boolean headless, float ex, float ey) {
            super(96, 96, true, 3f, 1.5f, headless);
            this.hero = hero;
            // Headless instances use the given anchor. Live ones sync to the hero only when built
            // on the render thread; otherwise onGlReady does it.
            if (headless) {
                this.ex = ex;
                this.ey = ey;
                originAll(this.ex - 48f, this.ey - 48f);
            } else if (Game.isRenderThread()) {
                syncAnchor();
                originAll(this.ex - 48f, this.ey - 48f);
                redraw();
            }
        }

        @Override
        protected void onGlReady() {
            // Re-anchors to the hero's current position once the GL side is available.
            syncAnchor();
            originAll(this.ex - 48f, this.ey - 48f);
        }

        private void syncAnchor() {
            if (headless || hero == null) return;
            if (hero.sprite != null) {
                ex = hero.sprite.x + hero.sprite.width() * 0.5f;
                ey = hero.sprite.y + hero.sprite.height() * 0.82f;
            } else if (Dungeon.level != null && hero.pos >= 0) {
                int w = Math.max(1, Dungeon.level.width());
                ex = ((hero.pos % w) + 0.5f) * DungeonTilemap.SIZE;
                ey = ((hero.pos / w) + 0.5f) * DungeonTilemap.SIZE + 2f;
            }
        }

        @Override
        protected boolean finished(float t) { return t >= DUR; }

        @Override
        protected void render(float dt) {
            if (!headless) syncAnchor();
            originAll(ex - 48f, ey - 48f);
            // Outside the active window nothing is drawn; no sprite state needs restoring here.
            if (dt <= 0f || dt >= DUR) return;
            float u = dt / DUR;
            // env fades the ring in over the first 12% of DUR and out over the last 45%.
            float env = SmoothCanvas.smoothstep(u / 0.12f)
                    * (1f - SmoothCanvas.smoothstep((u - 0.55f) / 0.45f));
            float fy = ey + 1f;
            float rot;
            // Rotation eases up to its peak by 0.28 s, then settles back over 0.08 s to exactly
            // the angle held from 0.36 s on.
            if (dt < 0.28f) {
                rot = SmoothCanvas.easeOut(dt / 0.28f) * 0.87964594f;
            } else if (dt < 0.36f) {
                float bu = SmoothCanvas.smoothstep((dt - 0.28f) / 0.08f);
                rot = (float) (0.8796459430051422 + -0.09424777960769393 * bu);
            } else {
                rot = 0.7853982f;
            }

            // 圆弧展开：半遮挡。
            float openSc = 0.72f + 0.28f * SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.22f));
            // The ring opens from 72% to full size in 0.22 s, so rx goes from about 6.8 to 9.4.
            float rx = 9.4f * openSc;
            float ry = 4.0f * openSc;
            // Three arcs are stacked: a dark shadow shifted 0.25 px down, the brass band, and a
            // thinner inner silt band at 0.68 scale. Each covers less than a full turn, so the
            // ring has a gap.
            crescentArc(back, ex, fy + 0.25f, rx, ry, rot, rot + 5.8119464f, 0.95f, C_INK, 0.48f * env, 22);
            crescentArc(back, ex, fy, rx, ry, rot, rot + 5.8119464f, 0.68f, C_BRASS, 0.88f * env, 22);
            crescentArc(back, ex, fy, rx * 0.68f, ry * 0.68f, rot + 0.5f, rot + 5.497787f, 0.48f, C_SILT, 0.68f * env, 18);

            // 结构感：沿圆弧的短齿。
            for (int k = 0; k < 8; k++) {
                // Eight teeth step evenly around the ring with rot and stick out past the band. A
                // wider ink line is drawn first, and a gold or brass line on top alternates by
                // index.
                float ang = rot + k * 0.7853982f;
                float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
                float x0 = ex + ca * (rx - 0.4f), y0 = fy + sa * (ry - 0.2f);
                float x1 = ex + ca * (rx + 1.55f), y1 = fy + sa * (ry + 0.72f);
                back.line(x0, y0, x1, y1, C_INK, 0.56f * env, 0.92f);
                back.line(x0, y0, x1, y1, (k % 2 == 0) ? C_GOLD : C_BRASS, 0.92f * env, 0.56f);
            }

            if (dt >= LOCK_T && dt < 0.62f) {
                // The locking star sits on the ring at angle rot. It grows over 0.36 s while its
                // alpha falls as (1 − lu)^1.35.
                float lu = (dt - LOCK_T) / 0.36f;
                float la = (float) Math.pow(1f - lu, 1.35);
                float gx = ex + (float) Math.cos(rot) * rx;
                float gy = fy + (float) Math.sin(rot) * ry;
                float s65 = 0.4f + 0.65f * SmoothCanvas.easeOut(lu);
                star4(backGlow, gx, gy, 3.8f * s65, 0.56f * la, 0f, C_GOLD, 0.86f * la);
                star4(back, gx, gy, 2.7f * s65, 0.34f * la, 0f, C_WHT, 0.94f * la);
            }
        }

        private void crescentArc(SmoothCanvas c,
                                 float cx, float cy, float rx, float ry,
                                 float a0, float a1, float maxW, int rgb, float a, int steps) {
            if (a <= 0.004f || maxW <= 0.04f) return;
            // Capping n keeps n + 1 points inside the scratch arrays.
            int n = Math.min(steps, tmpX.length - 1);
            for (int i = 0; i <= n; i++) {
                float u = (float) i / n;
                float ang = a0 + (a1 - a0) * u;
                tmpX[i] = cx + (float) Math.cos(ang) * rx;
                tmpY[i] = cy + (float) Math.sin(ang) * ry;
                // Width is zero at both arc ends and widest midway, giving the crescent shape.
                tmpW[i] = maxW * (float) Math.pow(Math.sin(u * 3.141592653589793), 0.72);
            }
            c.taperedRibbon(tmpX, tmpY, tmpW, n + 1, rgb, a);
        }
    }
}
