/*
 * Draws two world-space skill effects on a pair of layered smooth canvases. The first is a
 * persistent lock mark on an enemy: a crescent facing the hero, chevrons and beads flowing toward
 * the hero, and one to three gem markers for the buff's stack count. The second, DashBurstFx, is a
 * one-shot dash effect lasting 0.62 seconds. Each effect runs either attached to live game actors,
 * re-reading their positions every frame, or headless, where callers supply raw coordinates.
 * Anything that touches sprites or redraws runs on the render thread.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PhaseVectorBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.utils.PointF;

/**
 * 爱芙莉「引线——相位」锁定视觉。
 */
public class EivPhaseVectorFx extends SmoothSkillFx {

    /**
     * World pixels per tile, used only when a character has no sprite and its position must come
     * from its tile index.
     */
    private static final float TILE = 16f;

    private static final int C_INK = 0x14141C;
    private static final int C_SOOT = 0x444652;
    private static final int C_ASH = 0x888A96;
    private static final int C_SILT = 0xBEB6A8;
    private static final int C_MIST = 0xD0D4DE;
    private static final int C_PEARL = 0xEEF0F6;
    private static final int C_GOLD = 0xF4DC9C;

    /** attach 模式为目标敌人；headless 模式为 null */
    private final Char enemy;

    /**
     * World coordinates; in headless mode the mx/my arguments fill the enemy pair and ex/ey fill
     * the hero pair.
     */
    private float enemyX, enemyY;
    private float heroX, heroY;
    /**
     * Number of gem markers to draw; attached mode overwrites it from the enemy's PhaseVectorBuff
     * on every sync.
     */
    private int stacks = 2;

    /**
     * Cleared only by dismiss, which makes finished report true in either mode.
     */
    private boolean active = true;
    /**
     * Seconds accumulated since the last full superclass update; update uses it to throttle
     * redraws.
     */
    private float redrawAccum = 0;

    /**
     * Scratch point and width buffers for crescentArc, reused on every draw to avoid per-frame
     * allocation; 20 slots allow at most 19 arc segments.
     */
    private final float[] tmpX = new float[20];
    private final float[] tmpY = new float[20];
    private final float[] tmpW = new float[20];
    /**
     * Output buffers for the six rotated chevron vertices.
     */
    private final float[] chevX = new float[6];
    private final float[] chevY = new float[6];

    /** 游戏内锁定：跟随主角与敌人 sprite */
    public static EivPhaseVectorFx attachToEnemy(Char enemy) {
        // A null enemy yields no effect, so callers must handle a null return.
        if (enemy == null) return null;
        EivPhaseVectorFx fx = new EivPhaseVectorFx(enemy, false,
                0, 0, 0, 0, 2);
        // Starts at the default two stacks, but the first syncAnchors replaces that with the
        // buff's real count.
        fx.play();
        return fx;
    }

    /** 展示场景：无关卡，坐标由 {@link #setHeadlessState} 更新 */
    public static EivPhaseVectorFx createEnemyMarkHeadless(float mx, float my,
                                                           float ex, float ey,
                                                           int stacks) {
        // Not played here; the caller starts it and then feeds positions through setHeadlessState.
        return new EivPhaseVectorFx(null, true,
                mx, my, ex, ey, stacks);
    }

    private EivPhaseVectorFx(Char enemy, boolean headless,
                             float mx, float my, float ex, float ey,
                             int stacks) {
        // The first two arguments are 160 and 128, and recenterCanvas subtracts exactly half of
        // each (80, 64) from the enemy anchor.
        super(160, 128, true, 3f, 1.5f, headless);
        this.enemy = enemy;
        this.stacks = stacks;
        // Headless mode only positions the canvas; attached mode on another thread waits for
        // onGlReady to sync.
        if (headless) {
            enemyX = mx; enemyY = my;
            heroX = ex; heroY = ey;
            recenterCanvas();
        } else if (Game.isRenderThread()) {
            syncAnchors();
            recenterCanvas();
            redraw();
        }
    }

    @Override
    protected void onGlReady() {
        // Covers an effect built off the render thread, whose anchors were never synced in the
        // constructor.
        syncAnchors();
        recenterCanvas();
    }

    private static float anchorX(Char ch) {
        if (ch.sprite != null) {
            return ch.sprite.x + ch.sprite.width() * 0.5f;
        }
        // Guards against a missing level and a zero width, so the modulo and division below never
        // divide by zero.
        int w = Math.max(1, Dungeon.level != null ? Dungeon.level.width() : 1);
        // Column from the tile index, centred in the tile: with width 32 and pos 70, the column is
        // 6 and x = 6.5 × 16 = 104.
        return (ch.pos % w + 0.5f) * TILE;
    }

    private static float anchorY(Char ch) {
        if (ch.sprite != null) {
            return ch.sprite.y + ch.sprite.height() * 0.82f;
        }
        int w = Math.max(1, Dungeon.level != null ? Dungeon.level.width() : 1);
        // Row from the tile index, centred and shifted 2 px down: with width 32 and pos 70, the
        // row is 2 and y = 2.5 × 16 + 2 = 42.
        return (ch.pos / w + 0.5f) * TILE + 2;
    }

    private void syncAnchors() {
        // Headless coordinates are set only by the caller, so they are never overwritten here.
        if (headless || enemy == null) return;
        enemyX = anchorX(enemy);
        enemyY = anchorY(enemy);
        PhaseVectorBuff pv = enemy.buff(PhaseVectorBuff.class);
        // A missing buff counts as zero stacks, which makes finished end the effect and render
        // draw nothing.
        stacks = pv != null ? pv.stacks() : 0;
        if (Dungeon.hero != null) {
            heroX = anchorX(Dungeon.hero);
            heroY = anchorY(Dungeon.hero);
        } else {
            // Without a hero, a point 32 px to the enemy's left stands in, so the crescent and
            // chevrons still have a direction.
            heroX = enemyX - 32f;
            heroY = enemyY;
        }
    }

    private void recenterCanvas() {
        // Keeps the enemy at the canvas centre so every shape drawn around it fits inside the
        // canvas bounds.
        originAll(enemyX - 80f, enemyY - 64f);
    }

    /** headless 模式下设置坐标与层数 */
    public void setHeadlessState(float mx, float my, float ex, float ey,
                                 int stacks) {
        // Same argument mapping as the constructor: the mark position goes to the enemy fields and
        // the second point to the hero fields.
        this.enemyX = mx; this.enemyY = my;
        this.heroX = ex; this.heroY = ey;
        this.stacks = stacks;
        recenterCanvas();
    }

    /** 主动移除相位标记 */
    public void dismiss() {
        // Posted to the render thread so the flag changes in step with update and finished, which
        // run there.
        postToRender(() -> active = false);
    }

    @Override
    protected boolean finished(float t) {
        // Dismissal ends either mode; headless effects have no other way to finish.
        if (!active) return true;
        // Attached effects end when the enemy is gone or dead, or its stacks reach zero.
        if (headless) return false;
        return enemy == null || !enemy.isAlive() || stacks <= 0;
    }

    @Override
    public void update() {
        // Full updates are throttled: at 60 fps (about 0.0167 s per frame) the sum reaches 0.05 on
        // the third frame, so the superclass update runs about once every three frames.
        redrawAccum += Game.elapsed;
        // On skipped frames anchors still follow the sprites and time still advances, so motion
        // stays smooth and the end check is never missed.
        if (redrawAccum < 0.042f) {
            if (!headless && Game.isRenderThread()) {
                syncAnchors();
                recenterCanvas();
                syncVisualOrigins();
            }
            // Time is advanced here by hand because the superclass update is skipped on this
            // frame.
            time += Game.elapsed;
            if (finished(time)) end();
            return;
        }
        // Reset to zero rather than reduced by 0.042, so leftover time is dropped instead of
        // carried over.
        redrawAccum = 0f;
        super.update();
    }

    @Override
    protected void render(float t) {
        if (!headless) {
            // Draws nothing while the enemy's sprite is hidden, such as in fog, without ending the
            // effect.
            if (enemy == null || enemy.sprite == null || !((CharSprite) enemy.sprite).visible) return;
            syncAnchors();
            recenterCanvas();
        } else {
            recenterCanvas();
        }
        // Zero stacks draw nothing even in headless mode, where finished would not end the effect.
        if (stacks <= 0) return;

        // Angle from the enemy toward the hero; every directional shape below is built around it.
        float angToEv = (float) Math.atan2(heroY - enemyY, heroX - enemyX);
        float ux = (float) Math.cos(angToEv);
        float uy = (float) Math.sin(angToEv);
        // Baseline just below the enemy anchor, shared by the crescent, chevrons, beads and gems.
        float fy = enemyY + 1.2f;
        // Oscillates between 0.72 and 1.0 and scales only the bright crescent's alpha.
        float pulse = 0.86f + 0.14f * (float) Math.sin(t * 3.6f);

        // 敌人身前朝向主角的半月弧
        crescentArc(back, enemyX, fy + 0.25f, 8.6f, 3.5f,
                angToEv - 1.35f, angToEv + 1.35f,
                0.95f, C_INK, 0.42f, 16);
        // Bright layer on top of the dark underlay drawn 0.25 px lower, which gives the crescent a
        // drop edge; both span ±1.35 rad around the hero direction.
        crescentArc(back, enemyX, fy, 8.6f, 3.5f,
                angToEv - 1.35f, angToEv + 1.35f,
                0.68f, C_MIST, 0.72f * pulse, 16);

        // 沿视线流动 chevron 箭头
        for (int ci = 0; ci < 2; ci++) {
            // The two chevrons are half a cycle apart; each cycle lasts about 0.87 s (1 / 1.15).
            // The alpha ramps in as the phase runs from 0 to 0.22 and out from 0.55 to 1.
            float phase = (t * 1.15f + ci * 0.5f) % 1f;
            float ca = SmoothCanvas.smoothstep(phase / 0.22f)
                    * (1f - SmoothCanvas.smoothstep((phase - 0.55f) / 0.45f));
            // Each chevron travels from 7.5 to 14 px out; the vertical component is scaled by 0.45
            // to match the flattened crescent.
            float dist = 7.5f + phase * 6.5f;
            float cx = enemyX + ux * dist;
            // At phase 0.5 the distance is 10.75 px, so a hero straight above gives a vertical
            // offset of about 4.8 px.
            float cy = fy + uy * dist * 0.45f;
            drawChevron(back, cx, cy, 2.8f, 3.2f, 0.85f, angToEv, C_INK, 0.40f * ca);
            drawChevron(back, cx, cy, 2.5f, 2.8f, 0.60f, angToEv,
                    ci == 0 ? C_PEARL : C_SILT, 0.76f * ca);
        }

        // 敌人→主角方向流动的珠点
        float segLen = (float) Math.hypot(heroX - enemyX, heroY - enemyY);
        // Beads need room past the crescent, and clampLen must also exceed 10, so they appear only
        // when the hero is more than 19 px away.
        if (segLen > 14f) {
            // With the hero 32 px away, clampLen is 23 and each bead travels from 9 to 23 px; the
            // path is capped at 70 px for distant heroes.
            float clampLen = Math.min(segLen - 9f, 70f);
            if (clampLen > 10f) {
                for (int gi = 0; gi < 5; gi++) {
                    // Five beads spaced a fifth of a cycle apart, each taking about 2.1 s (1 /
                    // 0.48) to cross.
                    float uG = (t * 0.48f + gi / 5f) % 1f;
                    float ga = SmoothCanvas.smoothstep(uG / 0.18f)
                            * SmoothCanvas.smoothstep((1f - uG) / 0.22f)
                            * 0.55f;
                    // Mapped onto 9 to clampLen, which stays clear of the crescent like the
                    // chevron start at 7.5.
                    float d = 9f + (clampLen - 9f) * uG;
                    float px = enemyX + ux * d;
                    float py = fy + uy * d * 0.45f
                            + (float) Math.sin(t * 4.5f + gi * 2.1f) * 0.75f;
                    // Fixed hashed seed per bead, so bead sizes stay the same from frame to frame.
                    float r = 0.26f + 0.18f * SmoothCanvas.hash(gi, 17);
                    back.ellipseFill(px, py, r, r,
                            gi % 2 == 0 ? C_PEARL : C_SILT, ga);
                }
            }
        }

        // 按层数横向排列的棱石标记
        int showN = Math.min(3, stacks);
        // At most three gems are shown however many stacks there are.
        float spread = 4.6f;
        float vertAng = (float) Math.PI / 2f;
        for (int idx = 0; idx < showN; idx++) {
            // Centres the row on the enemy: three gems sit at -4.6, 0 and 4.6; two sit at -2.3 and
            // 2.3.
            float offset = (idx - (showN - 1) * 0.5f) * spread;
            float px = enemyX + offset;
            float py = fy + 2.8f + (float) Math.sin(t * 3.8f + idx * 1.1f) * 0.45f;
            front.diamond(px, py, 1.6f, 1.0f, vertAng, C_INK, 0.78f);
            front.diamond(px, py, 1.25f, 0.725f, vertAng, C_PEARL, 0.96f);
            front.diamond(px, py, 0.65f, 0.375f, vertAng, C_GOLD, 0.92f);
        }
    }

    private void crescentArc(SmoothCanvas c, float cx, float cy, float rx, float ry,
                             float a0, float a1, float maxW, int rgb, float a, int steps) {
        if (a <= 0.004f || maxW <= 0.04f) return;
        // Caps the segments so that n + 1 points fit in the 20-slot buffers.
        int n = Math.min(steps, tmpX.length - 1);
        for (int i = 0; i <= n; i++) {
            float u = i / (float) n;
            float ang = a0 + (a1 - a0) * u;
            tmpX[i] = cx + (float) Math.cos(ang) * rx;
            tmpY[i] = cy + (float) Math.sin(ang) * ry;
            // Width follows sin raised to 0.72, which is zero at both ends and maxW at the middle,
            // so the ribbon tapers to points.
            tmpW[i] = maxW * (float) Math.pow(Math.max(0, Math.sin(u * Math.PI)), 0.72);
        }
        c.taperedRibbon(tmpX, tmpY, tmpW, n + 1, rgb, a);
    }

    private void drawChevron(SmoothCanvas c, float cx, float cy, float sx, float sy,
                             float thick, float ang, int rgb, float a) {
        // Skips shapes too faint or too small to show, such as chevrons near the ends of their
        // fade.
        if (a <= 0.004f || sx <= 0.1f || sy <= 0.1f) return;
        float ca = (float) Math.cos(ang);
        float sa = (float) Math.sin(ang);
        // Local outline of a chevron with its tip at (sx/2, 0), pointing along +x; thick sets the
        // notch depth and arm width.
        float[] lx = {
                sx * 0.5f, -sx * 0.5f, -sx * 0.5f - thick * 0.35f,
                sx * 0.5f - thick, -sx * 0.5f - thick * 0.35f, -sx * 0.5f
        };
        float[] ly = {
                0f, -sy * 0.5f, -sy * 0.5f + thick * 0.45f,
                0f, sy * 0.5f - thick * 0.45f, sy * 0.5f
        };
        for (int i = 0; i < 6; i++) {
            // Standard 2D rotation by ang, then translation to the centre.
            chevX[i] = cx + lx[i] * ca - ly[i] * sa;
            chevY[i] = cy + lx[i] * sa + ly[i] * ca;
        }
        c.poly(chevX, chevY, 6, rgb, a);
    }

    // ------------------------------------------------------------------
    //  DashBurstFx：闪避/突进脱离残影
    // ------------------------------------------------------------------

    /** 游戏内：主角原位置残影 + 脱离去路线 + 灰棱箭头 chevron */
    public static DashBurstFx playDashBurst(Hero hero, int fromPos, int toPos,
                                            Char sourceEnemy) {
        // Returns null when there is nothing to attach to, and also after posting off-thread, so
        // the result may be null even on success.
        if (hero == null || Dungeon.level == null) return null;
        // The enemy's tile is captured now, so a deferred spawn still has a source point if the
        // enemy later loses its position.
        int mobPos = sourceEnemy != null ? sourceEnemy.pos : -1;
        if (Game.isRenderThread()) {
            return spawnDashBurst(hero, fromPos, toPos, sourceEnemy, mobPos);
        }
        // Skips posting when no application exists, so no effect is queued.
        if (Gdx.app != null) {
            Game.runOnRenderThread(() -> spawnDashBurst(hero, fromPos, toPos, sourceEnemy, mobPos));
        }
        return null;
    }

    private static DashBurstFx spawnDashBurst(Hero hero, int fromPos, int toPos,
                                              Char sourceEnemy,
                                              int mobPos) {
        if (hero == null || Dungeon.level == null) return null;
        PointF fp = DungeonTilemap.tileCenterToWorld(fromPos);
        PointF tp = DungeonTilemap.tileCenterToWorld(toPos);
        PointF mp;
        // Source point fallback order: the live sprite anchor, then the enemy's tile, then the
        // captured tile, then the destination itself.
        if (sourceEnemy != null && sourceEnemy.sprite != null) {
            mp = new PointF(anchorX(sourceEnemy), anchorY(sourceEnemy));
        } else if (sourceEnemy != null && sourceEnemy.pos >= 0) {
            mp = DungeonTilemap.tileCenterToWorld(sourceEnemy.pos);
        } else if (mobPos >= 0) {
            mp = DungeonTilemap.tileCenterToWorld(mobPos);
        } else {
            // With no source, the afterimage collapses onto the destination point.
            mp = new PointF(tp.x, tp.y);
        }
        // Dash endpoints are lowered 2 px to sit near the characters' feet rather than tile
        // centres.
        DashBurstFx fx = new DashBurstFx(fp.x, fp.y + 2, tp.x, tp.y + 2, mp.x, mp.y, false);
        fx.play();
        return fx;
    }

    /** headless：纯坐标，不触碰游戏对象 */
    public static DashBurstFx createDashBurstHeadless(float fromX, float fromY,
                                                      float toX, float toY,
                                                      float mobX, float mobY) {
        return new DashBurstFx(fromX, fromY, toX, toY, mobX, mobY, true);
    }

    /**
     * 闪避/突进「虚拟残影」特效。
     *
     * <p>约 0.62s 单次动画：敌人到主角原位置的残影、原位置起尘、
     * 去路拖尾与 chevron 箭头、沿路径向后飘散的颗粒。</p>
     */
    public static class DashBurstFx extends SmoothSkillFx {

        /**
         * Total lifetime in seconds; every phase in render is timed against it.
         */
        private static final float DUR = 0.62f;
        private final float fromX, fromY, toX, toY, mobX, mobY;
        /**
         * Unit dash direction; the dust, trail and particles all push backward or sideways
         * relative to it.
         */
        private final float dirX, dirY;
        private final float dashAng;
        private final float[] xs = new float[14];
        private final float[] ys = new float[14];
        private final float[] ws = new float[14];
        private final float[] cx = new float[6];
        private final float[] cy = new float[6];

        private DashBurstFx(float fromX, float fromY, float toX, float toY,
                            float mobX, float mobY,
                            boolean headless) {
            super(240, 176, true, 3f, 1.5f, headless);
            this.fromX = fromX; this.fromY = fromY;
            this.toX = toX; this.toY = toY;
            this.mobX = mobX; this.mobY = mobY;

            float dx = toX - fromX, dy = toY - fromY;
            float len = (float) Math.hypot(dx, dy);
            // A zero-length dash falls back to pointing along +x, so no division by zero occurs
            // and the shapes still have an orientation.
            if (len < 0.0001f) {
                dirX = 1f; dirY = 0f; dashAng = 0f;
            } else {
                dirX = dx / len; dirY = dy / len;
                dashAng = (float) Math.atan2(dy, dx);
            }

            // The canvas is centred on the bounding box of all three points, using half of the 240
            // × 176 size passed to the superclass.
            float minX = Math.min(Math.min(fromX, toX), mobX);
            float maxX = Math.max(Math.max(fromX, toX), mobX);
            float minY = Math.min(Math.min(fromY, toY), mobY);
            float maxY = Math.max(Math.max(fromY, toY), mobY);
            // Only points within 120 px horizontally and 88 px vertically of that centre fit on
            // the canvas.
            originAll((minX + maxX) * 0.5f - 120f, (minY + maxY) * 0.5f - 88f);
            if (!headless) redraw();
        }

        @Override
        protected boolean finished(float t) {
            return t >= DUR;
        }

        @Override
        protected void render(float dt) {
            // dt is the effect's elapsed time, not a frame delta; nothing draws at zero or once
            // the duration is reached.
            if (dt <= 0f || dt >= DUR) return;

            // --- 敌人→主角原位置的残影 ---
            if (dt < 0.28f) {
                // The afterimage runs for the first 0.28 s; tu normalises that window to 0–1 for
                // its fade and motion.
                float tu = dt / 0.28f;
                float ta = SmoothCanvas.smoothstep(tu / 0.14f)
                        * (1f - SmoothCanvas.smoothstep((tu - 0.42f) / 0.58f));
                int nSeg = 12;
                for (int i = 0; i <= nSeg; i++) {
                    float s = i / (float) nSeg;
                    xs[i] = mobX + (fromX - mobX) * s;
                    // 13 points from the enemy to the hero's start, arched 2.2 px upward at the
                    // middle by the sine term.
                    ys[i] = mobY + 1f + (fromY - 3.5f - (mobY + 1f)) * s
                            - (float) Math.sin(s * Math.PI) * 2.2f;
                    ws[i] = 1.15f * (float) Math.pow(Math.max(0, Math.sin(s * Math.PI)), 0.85) * ta;
                }
                back.taperedRibbon(xs, ys, ws, nSeg + 1, C_SILT, 0.45f * ta);
                // The widths are narrowed in place after the back ribbon is drawn, so the brighter
                // front core reuses the same points.
                for (int i = 0; i <= nSeg; i++) ws[i] *= 0.55f;
                front.taperedRibbon(xs, ys, ws, nSeg + 1, C_PEARL, 0.78f * ta);
                // The head diamond rides the same arched curve, easing out so it slows as it
                // reaches the hero's start.
                float eu = SmoothCanvas.easeOut(tu);
                float hx = mobX + (fromX - mobX) * eu;
                float hy = mobY + 1f + (fromY - 3.5f - (mobY + 1f)) * eu
                        - (float) Math.sin(eu * Math.PI) * 2.2f;
                front.diamond(hx, hy, 2.1f * (1f - 0.4f * tu), 0.675f * ta,
                        dashAng, C_PEARL, 0.95f * ta);
                frontGlow.diamond(hx, hy, 2.7f * (1f - 0.3f * tu), 1.0f * ta,
                        dashAng, C_GOLD, 0.55f * ta);
            }

            // --- 主角原位置起尘 ---
            if (dt < 0.56f) {
                // The dust phase is the longest, at 0.56 s, and fades in within its first 9%.
                float bu = dt / 0.56f;
                float ba = SmoothCanvas.smoothstep(bu / 0.09f)
                        * (1f - SmoothCanvas.smoothstep((bu - 0.26f) / 0.74f));
                float perpX = -dirY, perpY = dirX;
                for (int i = 0; i < 5; i++) {
                    // Five billows move up to 12 px backward against the dash, with hashed
                    // per-billow distances.
                    float backD = (2.5f + 9.5f * SmoothCanvas.hash(i, 41)) * SmoothCanvas.easeOut(bu);
                    // Subtracting 0.55 instead of 0.5 biases the sideways spread slightly to one
                    // side.
                    float lat = (SmoothCanvas.hash(i, 43) - 0.55f) * 6.5f * SmoothCanvas.easeOut(bu);
                    float px = fromX - dirX * backD + perpX * lat;
                    float py = fromY - 2.2f - dirY * backD + perpY * lat - 1.2f * bu;
                    float rad = (2.0f + 1.35f * SmoothCanvas.hash(i, 47))
                            * (0.62f + 0.65f * SmoothCanvas.easeOut(bu));
                    (i < 2 ? front : back).dustBillow(px, py, rad,
                            C_SOOT, C_SILT, C_MIST, C_PEARL, 0.66f * ba, 520 + i * 19);
                }
            }

            // --- 去路拖尾 + chevron 箭头 ---
            if (dt < 0.42f) {
                // The trail and chevrons are drawn only during the first 0.42 s.
                float su = dt / 0.42f;
                float sa = SmoothCanvas.smoothstep(su / 0.1f)
                        * (1f - SmoothCanvas.smoothstep((su - 0.3f) / 0.7f));
                for (int i = 0; i <= 8; i++) {
                    float f = i / 8f;
                    xs[i] = fromX - dirX * 2.5f + (toX - (fromX - dirX * 2.5f)) * f;
                    ys[i] = fromY - dirY * 2.5f - 1.8f + (toY - (fromY - dirY * 2.5f)) * f
                            + (float) Math.sin(f * Math.PI) * 0.6f;
                    ws[i] = 2.4f * (float) Math.pow(Math.max(0, Math.sin(f * Math.PI)), 0.7) * sa;
                }
                back.taperedRibbon(xs, ys, ws, 9, C_SILT, 0.48f * sa);
                // Shifted up and narrowed after the back ribbon is drawn, so the front highlight
                // sits on top of it.
                for (int i = 0; i <= 8; i++) {
                    ys[i] -= 0.4f;
                    ws[i] *= 0.45f;
                }
                front.taperedRibbon(xs, ys, ws, 9, C_PEARL, 0.76f * sa);
                for (int ci = 0; ci < 3; ci++) {
                    // Chevrons start 0.035 s apart and each lives 0.30 s; for example, the third
                    // begins at dt = 0.07 and ends at 0.37.
                    float cu = SmoothCanvas.clamp((dt - ci * 0.035f) / 0.30f);
                    if (cu <= 0f || cu >= 1f) continue;
                    float ca = SmoothCanvas.smoothstep(cu / 0.14f)
                            * (1f - SmoothCanvas.smoothstep((cu - 0.36f) / 0.64f));
                    // Later chevrons travel farther along the path: 45%, 70% and 95% of it at the
                    // end of their lives.
                    float prog = SmoothCanvas.easeOut(cu) * (0.45f + ci * 0.25f);
                    float sx0 = fromX - dirX * 3f, sy0 = fromY - 5.2f - dirY * 3f;
                    float sx1 = toX - dirX * 1f, sy1 = toY - 5.2f - dirY * 1f;
                    float chx = sx0 + (sx1 - sx0) * prog;
                    float chy = sy0 + (sy1 - sy0) * prog + (ci - 1) * 1.4f;
                    int col = ci == 0 ? C_PEARL : ci == 1 ? C_MIST : C_GOLD;
                    drawChev(front, chx, chy, 4.0f, 5.2f - ci * 0.6f, 1.05f, dashAng, C_INK, 0.45f * ca);
                    drawChev(front, chx, chy, 3.6f, 4.6f - ci * 0.6f, 0.75f, dashAng, col, 0.90f * ca);
                    if (ci == 0) {
                        drawChev(frontGlow, chx, chy, 4.0f, 5.2f, 1.15f, dashAng, C_PEARL, 0.42f * ca);
                    }
                }
            }

            // --- 沿路径向后飘散的颗粒 ---
            float perpX = -dirY, perpY = dirX;
            for (int i = 0; i < 14; i++) {
                // Each particle starts after a hashed delay of up to 0.06 s and lives 0.38 to 0.60
                // s; any still alive at 0.62 s stop drawing with the effect.
                float delay = SmoothCanvas.hash(i, 61) * 0.06f;
                float pdt = dt - delay;
                float life = 0.38f + 0.22f * SmoothCanvas.hash(i, 67);
                // Particles outside their own lifetime are skipped, so early and late frames draw
                // fewer of them.
                if (pdt <= 0f || pdt >= life) continue;
                float pu = pdt / life;
                float pe = SmoothCanvas.smoothstep(pu / 0.10f)
                        * SmoothCanvas.smoothstep((1f - pu) / 0.35f);
                float baseF = SmoothCanvas.hash(i, 71) * 0.65f;
                float kick = (4f + 9f * SmoothCanvas.hash(i, 73)) * SmoothCanvas.easeOut(pu);
                float lat = (SmoothCanvas.hash(i, 83) - 0.5f) * 4.0f * pu;
                float px = fromX + (toX - fromX) * baseF - dirX * kick + perpX * lat;
                float py = fromY + (toY - fromY) * baseF - 2f - 4.5f * SmoothCanvas.hash(i, 79)
                        - dirY * kick + perpY * lat + 2.2f * pu * pu;
                float r = (0.26f + 0.30f * SmoothCanvas.hash(i, 89)) * (1f - 0.25f * pu);
                // Colour by index: 0, 3, 6, 9 and 12 are pearl; 5 and 10 are gold; the remaining
                // even indices are silt and the odd ones mist.
                int col = i % 3 == 0 ? C_PEARL : i % 5 == 0 ? C_GOLD : i % 2 == 0 ? C_SILT : C_MIST;
                (i % 2 == 0 ? front : back).ellipseFill(px, py, r, r, col, 0.86f * pe);
            }
        }

        private void drawChev(SmoothCanvas c, float cxPos, float cyPos,
                              float sx, float sy, float thick, float ang,
                              int rgb, float a) {
            // Same chevron geometry as drawChevron, but it writes into this class's own six-slot
            // vertex buffers.
            if (a <= 0.004f || sx <= 0.1f || sy <= 0.1f) return;
            float ca = (float) Math.cos(ang);
            float sa = (float) Math.sin(ang);
            float[] lx = {
                    sx * 0.5f, -sx * 0.5f, -sx * 0.5f - thick * 0.35f,
                    sx * 0.5f - thick, -sx * 0.5f - thick * 0.35f, -sx * 0.5f
            };
            float[] ly = {
                    0f, -sy * 0.5f, -sy * 0.5f + thick * 0.45f,
                    0f, sy * 0.5f - thick * 0.45f, sy * 0.5f
            };
            for (int i = 0; i < 6; i++) {
                cx[i] = cxPos + lx[i] * ca - ly[i] * sa;
                cy[i] = cyPos + lx[i] * sa + ly[i] * ca;
            }
            c.poly(cx, cy, 6, rgb, a);
        }
    }
}
