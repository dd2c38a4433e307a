/*
 * Draws an animated skill effect centred on one dungeon cell: an elliptical field with moving
 * streamline markers, axes and rotating arcs, a charge core whose strength follows the momentum
 * ratio, and short-lived pulses that game code queues through the trigger methods. Each trigger,
 * accepted only while ACTIVE, stores a pulse stamped with the current time and also adds a
 * momentum stream that flows from its point to the centre. render(t) ages every list, drawing live
 * entries and removing expired ones. triggerCollapse switches to COLLAPSING once; the core then
 * implodes, a burst of blades and lances plays, and finished reports true soon after. update skips
 * redraws while nothing is animating.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;

import java.util.ArrayList;

/*
 * 向量颠覆技能特效：以中心格为矢心的动量颠覆场。
 *
 * 分层：
 *   1. 底场：椭圆水纹场、往返流线标记、十字轴与刻度、旋转星盘弧
 *   2. 收束核心：钻石、双弧与四芒星，坍缩时有内收电弧
 *   3. pulse：位移向量、buff 翻转、空间门闪
 *   4. 动量流：沿二次 Bezier 流向核心的 ribbon
 *   5. burst：坍缩完成后的弧刃与光矛
 */
public class VectorInversionFx extends SmoothSkillFx {

    /**
     * ACTIVE accepts pulse triggers. COLLAPSING is entered only through triggerCollapse, never
     * left, and makes every trigger method return without effect.
     */
    public enum Phase { ACTIVE, COLLAPSING }

    /** 每格像素数 */
    private static final float TILE = 16f;

    // ── 配色 ──
    private static final int C_INK     = 0x080A12;   // 墨蓝
    private static final int C_SLATE   = 0x4E5C7E;   // 次黑
    private static final int C_SILVER  = 0xCCDAEE;   // 月白
    private static final int C_PEARL   = 0xF0F6FF;   // 流珠
    private static final int C_WHT     = 0xFFFFFF;
    private static final int C_GOLD    = 0xF8D686;   // 流金主
    private static final int C_CYAN    = 0x62ECFF;   // 流光镜面
    private static final int C_VIOLET  = 0xB072FF;   // 雾紫
    private static final int C_LAVEND  = 0xE0C6FF;   // 芳紫
    private static final int C_ROSE    = 0xFF60A6;   // 迁红
    private static final int C_RED     = 0xF44456;   // 窑红

    // ── 钟 ──
    private static final float OPEN_DUR    = 0.24f;
    /**
     * Collapse timeline: implode for 0.24 s, then burst for 0.84 s. finished adds 0.05 s, so the
     * effect ends 1.13 s after triggerCollapse.
     */
    private static final float IMPLODE_DUR = 0.24f;
    private static final float BURST_DUR   = 0.84f;
    // ── 流 Astrolabe 轨迹「巡行弧」══
    private static final float[][] ASTRO_ARCS = {
        { 0.92f, 0.18f, 0.74f, 0.46f },
        { 1.00f, 1.12f, 1.72f, 0.38f },
        { 0.88f, 2.05f, 2.52f, 0.36f },
        { 0.96f, 3.22f, 3.86f, 0.46f },
        { 1.02f, 4.30f, 4.88f, 0.38f },
        { 0.90f, 5.25f, 5.76f, 0.34f },
    };
    /**
     * Parallel to ASTRO_ARCS, whose rows are {radius multiple of the field radii, start angle, end
     * angle in radians, base alpha}; the arc at index i takes colour i, so both arrays must keep
     * the same length (six).
     */
    private static final int[] ASTRO_COLS = { C_GOLD, C_CYAN, C_SILVER, C_GOLD, C_CYAN, C_SILVER };

    // ── 终末光矛：角度、长度、宽度 ══
    private static final float[][] COLLAPSE_LANCES = {
        { 0.10f, 58f, 1.8f },
        { 0.68f, 45f, 1.3f },
        { 1.32f, 40f, 1.5f },
        { 2.04f, 52f, 1.7f },
        { 2.74f, 60f, 1.9f },
        { 3.46f, 48f, 1.4f },
        { 4.28f, 42f, 1.6f },
        { 5.16f, 55f, 1.8f },
        { 5.78f, 46f, 1.3f },
    };
    /**
     * Parallel to COLLAPSE_LANCES (nine rows each). The length column is scaled by rxWorld / 60,
     * so with a 5-tile radius (rxWorld 80) a 60 lance reaches 80 world pixels.
     */
    private static final int[] LANCE_COLS = {
        C_CYAN, C_GOLD, C_WHT, C_CYAN, C_GOLD, C_WHT, C_LAVEND, C_CYAN, C_GOLD
    };

    // ── 动量流 ──
    private static class MomentumStream {
        /**
         * Start point in world pixels; the stream always ends at the effect centre (fcx, fcy).
         */
        float x0, y0;
        int col;
        float startTime;
    }

    // ── 位移向量 pulse ──
    private static class MovePulse {
        /**
         * Cell centres of the move. isCollision picks a gold flash at the midpoint instead of a
         * cyan arrow with a flash at the origin.
         */
        float x0, y0, x1, y1;
        boolean isCollision;
        float startTime;
    }

    // ── buff 翻转 pulse ──
    private static class BuffFlipPulse {
        /**
         * World-pixel centre of the cell whose buff was flipped.
         */
        float wx, wy;
        float startTime;
    }

    /** 空间门闪 pulse：门形闪光，朝攻击者方向射出 V 形光 */
    private static class ProjectileReversalPulse {
        float gx, gy;         // 门位置
        float ax, ay;         // 攻击者位置
        int accentCol;        // 强调色
        float startTime;
    }

    private Phase phase = Phase.ACTIVE;
    private float momentumRatio = 0f;       // 0..1，动量比 → 核心强度
    /**
     * -1 means no collapse has started; render and finished both test for a non-negative value
     * before using it.
     */
    private float collapseStart = -1f;
    /**
     * Seconds since update last redrew. Setting it to 99 guarantees the next update passes the
     * 0.09 s check and redraws at once.
     */
    private float redrawAccum = 0f;

    /**
     * Each list is appended by the trigger methods and trimmed by render once an entry outlives
     * its lifetime; render walks them backwards so remove(i) does not skip entries.
     */
    private final ArrayList<MomentumStream> streams = new ArrayList<>();
    private final ArrayList<MovePulse> movePulses = new ArrayList<>();
    private final ArrayList<BuffFlipPulse> buffPulses = new ArrayList<>();
    private final ArrayList<ProjectileReversalPulse> projPulses = new ArrayList<>();

    /**
     * Shared scratch buffers. Band polylines use 15 points, momentum streams 9, and
     * drawCrescentArc caps itself at 20, so every helper fits. Each helper fills and consumes them
     * before the next call overwrites them.
     */
    private final float[] tmpX = new float[20];
    private final float[] tmpY = new float[20];
    private final float[] tmpW = new float[20];
    /**
     * Vertex scratch: diamonds use 4 points, the gate outline uses 5 with the first repeated to
     * close it.
     */
    private final float[] qx = new float[6];
    private final float[] qy = new float[6];

    /**
     * Effect centre in world pixels, taken from the centre cell's tile centre.
     */
    private final float fcx, fcy;
    /**
     * Field radii in world pixels; ryWorld is 0.88 of rxWorld, so radius 4 gives 64 by 56.32.
     */
    private final float rxWorld, ryWorld;
    /**
     * Held at least 1 so cellX and cellY never divide by zero.
     */
    private final int levelWidth;
    private final boolean playOpen;

    // ═══════════════ 入口 ═══════════════

    public static VectorInversionFx show(int centerCell, int levelWidth, int radiusTiles, boolean playOpen) {
        // Visible variant: the constructor sets the start time and draws a first frame before play
        // is called.
        VectorInversionFx fx = new VectorInversionFx(centerCell, levelWidth, radiusTiles, playOpen, false);
        fx.play();
        return fx;
    }

    /**
     * Headless variant: no start time is set and no first frame is drawn; callers advance it with
     * stepHeadless.
     */
    public static VectorInversionFx createHeadless(int centerCell, int levelWidth, int radiusTiles, boolean playOpen) {
        return new VectorInversionFx(centerCell, levelWidth, radiusTiles, playOpen, true);
    }

    private VectorInversionFx(int centerCell, int levelWidth, int radiusTiles, boolean playOpen, boolean headless) {
        // Square canvas side is (2 × radius + 3) tiles of DungeonTilemap.SIZE, but never below
        // 176; radius 3 gives 9 tiles.
        super(Math.max(176, (radiusTiles * 2 + 3) * DungeonTilemap.SIZE),
                Math.max(176, (radiusTiles * 2 + 3) * DungeonTilemap.SIZE),
                true,
                2.0f,
                1.25f,
                headless);
        this.levelWidth = Math.max(1, levelWidth);
        this.playOpen   = playOpen;
        // Column and row of the cell, offset to the tile centre. With width 32, cell 70 is column
        // 6, row 2, giving (104, 40).
        this.fcx = (centerCell % this.levelWidth + 0.5f) * TILE;
        this.fcy = (centerCell / this.levelWidth + 0.5f) * TILE;
        this.rxWorld = radiusTiles * TILE;
        this.ryWorld = radiusTiles * TILE * 0.88f;
        // Same side length as passed to super, halved, so the canvas origin puts the effect centre
        // in the middle of the square.
        float halfW = Math.max(176, (radiusTiles * 2 + 3) * DungeonTilemap.SIZE) * 0.5f;
        originAll(fcx - halfW, fcy - halfW);
        if (!headless) {
            // Without the opening, time starts at 0.40, already past the 0.32 s opening window
            // that update treats as busy.
            time = playOpen ? 0f : 0.40f;
            redraw();
        }
    }

    public Phase getPhase() { return phase; }

    public void setMomentumRatio(float ratio) {
        // Clamped into 0..1; the core layer draws only while this exceeds 0.02 or a collapse is
        // underway.
        this.momentumRatio = SmoothCanvas.clamp(ratio);
    }

    /** cell center to world x/y */
    private float cellX(int cell) { return (cell % levelWidth + 0.5f) * TILE; }
    /**
     * Integer division gives the row; the remainder in cellX gives the column.
     */
    private float cellY(int cell) { return (cell / levelWidth + 0.5f) * TILE; }

    /** 记录一次位移 vector */
    public void triggerMoveInversion(int fromCell, int toCell, boolean isCollision) {
        // Pulses after a collapse starts are dropped, so the burst plays alone.
        if (phase != Phase.ACTIVE) return;
        MovePulse mp = new MovePulse();
        mp.x0 = cellX(fromCell); mp.y0 = cellY(fromCell);
        mp.x1 = cellX(toCell);   mp.y1 = cellY(toCell);
        mp.isCollision = isCollision;
        mp.startTime = time;
        movePulses.add(mp);
        // Collision streams are gold, plain moves cyan; the stream starts at the destination cell.
        addMomentumStream(mp.x1, mp.y1, isCollision ? C_GOLD : C_CYAN);
    }

    /** 记录一次 buff 反转 */
    public void triggerBuffInversion(int cell) {
        if (phase != Phase.ACTIVE) return;
        BuffFlipPulse bp = new BuffFlipPulse();
        bp.wx = cellX(cell); bp.wy = cellY(cell);
        bp.startTime = time;
        buffPulses.add(bp);
        // Buff flips feed a violet stream from the affected cell.
        addMomentumStream(bp.wx, bp.wy, C_VIOLET);
    }

    /** 投射物反转：于攻击者与英雄的中点触发空间门闪，强调色取自来源配色 */
    public void triggerProjectileReversal(int attackerCell, int heroCell, Object src) {
        if (phase != Phase.ACTIVE) return;
        float ax = cellX(attackerCell), ay = cellY(attackerCell);
        float hx = cellX(heroCell), hy = cellY(heroCell);
        // Only the second palette entry is used, as the gate's accent colour.
        int[] pal = com.obletra.shatteredpixeldungeon.effects.skillfx.MirrorCoatingFx.paletteForSource(src);
        // The gate sits halfway between attacker and hero; attacker (0, 0) and hero (64, 32) put
        // it at (32, 16).
        triggerPhaseGateFlash((ax + hx) * 0.5f, (ay + hy) * 0.5f, ax, ay, pal[1]);
    }

    /** 空间门闪：于 (gx,gy) 画菱形门，并朝攻击者 (attackerX,attackerY) 射出 V 形光。
     *  accentCol：强调色，为 0 时用青色。 */
    public void triggerPhaseGateFlash(float gx, float gy, float attackerX, float attackerY, int accentCol) {
        if (phase != Phase.ACTIVE) return;
        ProjectileReversalPulse pp = new ProjectileReversalPulse();
        pp.gx = gx; pp.gy = gy;
        pp.ax = attackerX; pp.ay = attackerY;
        // 0 means "use the default", so a pure black accent cannot be requested.
        pp.accentCol = accentCol != 0 ? accentCol : C_CYAN;
        pp.startTime = time;
        projPulses.add(pp);
        // Forces a redraw on the next update so the short gate flash is not delayed by throttling.
        redrawAccum = 99f;
        addMomentumStream(gx, gy, C_GOLD);
    }

    /**
     * Streams live 0.54 s from this timestamp before render removes them.
     */
    private void addMomentumStream(float x0, float y0, int col) {
        MomentumStream ms = new MomentumStream();
        ms.x0 = x0; ms.y0 = y0;
        ms.col = col;
        ms.startTime = time;
        streams.add(ms);
    }

    /** 触发动量终结：开始坍缩，动量比至少为 0.15 */
    public void triggerCollapse(float finalMomentumRatio) {
        // A repeat call keeps the first collapse start, so the timeline is not restarted.
        if (phase == Phase.COLLAPSING) return;
        // Floor of 0.15 keeps the core visible during the implode; a final ratio of 0 becomes
        // 0.15.
        this.momentumRatio = Math.max(0.15f, SmoothCanvas.clamp(finalMomentumRatio));
        phase = Phase.COLLAPSING;
        collapseStart = time;
        redrawAccum = 99f;
    }

    /**
     * Moves the timeline forward by dt from the current time and renders headlessly at that point.
     */
    public void stepHeadless(float dt) { renderHeadlessAt(time + dt); }

    @Override
    protected boolean finished(float t) {
        // Collapse started at t = 2.0 reports finished from t = 3.13.
        return phase == Phase.COLLAPSING && collapseStart >= 0f
                && t - collapseStart >= IMPLODE_DUR + BURST_DUR + 0.05f;
    }

    @Override
    public void update() {
        // Busy while collapsing, during the first 0.32 s of an opening, or while any stream or
        // pulse is still alive.
        boolean busy = phase == Phase.COLLAPSING
                || (playOpen && time < OPEN_DUR + 0.08f)
                || !streams.isEmpty() || !movePulses.isEmpty()
                || !buffPulses.isEmpty() || !projPulses.isEmpty();
        // When idle, redraws happen at most every 0.09 s; on skipped frames time advances here
        // without drawing, and the end check still runs.
        redrawAccum += Game.elapsed;
        if (busy || redrawAccum >= 0.09f) {
            redrawAccum = 0f;
            // Time advances locally only on frames that skip this call.
            super.update();
            return;
        }
        time += Game.elapsed;
        if (finished(time)) end();
    }

    @Override
    protected void render(float t) {
        // 展现
        float openU = playOpen ? eoutPow4(SmoothCanvas.clamp(t / OPEN_DUR)) : 1f;
        // 坍缩状态
        float implodeU = 0f; // 0 = 未坍, 1 = 完全坍入核心
        // Stays -1 during the implode, which is how later layers tell implode from burst.
        float burstT = -1f;  // >0 = burst 时间; 含义：t - (collapseStart + IMPLODE_DUR)
        if (phase == Phase.COLLAPSING && collapseStart >= 0f) {
            float cd = t - collapseStart;
            if (cd < IMPLODE_DUR) {
                implodeU = SmoothCanvas.clamp(cd / IMPLODE_DUR);
                // Cubic ease-in: halfway through the implode (cd = 0.12) gives 0.125, so the pull
                // accelerates toward the end.
                implodeU = implodeU * implodeU * implodeU;
            } else {
                implodeU = 1f;
                burstT = cd - IMPLODE_DUR;
            }
        }
        // implodeU 0.5 with full opening gives alpha 0.5 and scale 0.56; at full implode the field
        // shrinks to 0.12 of its size.
        float domAlive = openU * (1f - implodeU);
        float domScale = openU * (1f - 0.88f * implodeU);

        // ── 层 1 · 逆流底场 ──
        if (domAlive > 0.02f && burstT < 0f) {
            // Field layers are skipped once the burst begins, even if domAlive is still above
            // 0.02.
            float rx = rxWorld * domScale;
            float ry = ryWorld * domScale;

            // 轻量水场
            drawOrganicFieldWash(rx, ry, domAlive, t);

            // sgn mirrors each band above and below the centre; two bands per side give four
            // curves.
            for (int sgnIdx = 0; sgnIdx < 2; sgnIdx++) {
                float sgn = (sgnIdx == 0) ? -1f : 1f;
                for (int band = 0; band < 2; band++) {
                    // Offsets use the unscaled ryWorld and are multiplied by domScale when points
                    // are placed.
                    float bY = (band == 0) ? ryWorld * 0.24f : ryWorld * 0.50f;
                    float bCurve = (band == 0) ? ryWorld * 0.13f : ryWorld * 0.22f;
                    float span = rx * (band == 0 ? 0.76f : 0.56f);
                    int segs = 14;
                    for (int k = 0; k <= segs; k++) {
                        // u runs from -1 to 1 over 15 points; (1 − u²) pushes the band farthest
                        // from the axis at the middle (offset bY + bCurve) and leaves bY at the
                        // ends.
                        float u = (k / (float) segs) * 2f - 1f;
                        tmpX[k] = fcx + u * span;
                        tmpY[k] = fcy + sgn * (bY + (1f - u * u) * bCurve) * domScale;
                    }
                    back.polyline(tmpX, tmpY, segs + 1,
                            band == 1 ? C_SLATE : C_CYAN,
                            (band == 1 ? 0.17f : 0.21f) * domAlive, 0.30f);
                    // 沿波带移动的 V 形流动标记，两端淡入淡出
                    float prog = streamlineArrowProgress(t, band);
                    float edgeFade = streamlineArrowEdgeFade(prog);
                    if (edgeFade > 0.01f) {
                        // The marker's horizontal direction flips with sgn, so upper and lower
                        // bands flow opposite ways.
                        float uPos = streamlineArrowU(prog, sgn);
                        float cxP = fcx + uPos * span;
                        float cyP = fcy + sgn * (bY + (1f - uPos * uPos) * bCurve) * domScale;
                        // Tangent is the derivative of the band position with respect to prog: x
                        // changes by sgn × span, y by −2u × bCurve (the two sgn factors cancel),
                        // so the chevron points along its travel.
                        float dxMove = sgn * span;
                        float dyMove = -2f * uPos * bCurve * domScale;
                        float tang = (float) Math.atan2(dyMove, dxMove);
                        // Chevrons grow slightly as they fade in and shrink with the field.
                        float chevSize = (1.75f + 0.55f * edgeFade) * domScale;
                        drawChevron(back, cxP, cyP, tang, chevSize, 0.38f,
                                sgn > 0 ? C_CYAN : C_GOLD, 0.44f * domAlive * edgeFade);
                    }
                }
            }

            // 低噪十字轴与刻度
            back.line(fcx - rx * 0.52f, fcy, fcx + rx * 0.52f, fcy, C_SLATE, 0.22f * domAlive, 0.28f);
            back.line(fcx, fcy - ry * 0.50f, fcx, fcy + ry * 0.50f, C_SLATE, 0.22f * domAlive, 0.28f);
            // Ticks at ±14 and ±28 world pixels (scaled); 0 is skipped where the axes cross.
            for (int k = -2; k <= 2; k++) {
                if (k == 0) continue;
                float tx = fcx + k * 14f * domScale;
                back.line(tx, fcy - 1.2f, tx, fcy + 1.2f, C_SILVER, 0.26f * domAlive, 0.28f);
            }

            // 流 Astrolabe（匀速旋转）
            float rot = t * 0.140f;
            for (int i = 0; i < ASTRO_ARCS.length; i++) {
                float rM = ASTRO_ARCS[i][0];
                float a0 = ASTRO_ARCS[i][1] + rot;
                float a1 = ASTRO_ARCS[i][2] + rot;
                // Each arc's own alpha scaled by how much of the field remains.
                float aa = ASTRO_ARCS[i][3] * domAlive;
                drawCrescentArc(back, fcx, fcy, rx * rM, ry * rM,
                        a0, a1, 0.6f * domAlive, ASTRO_COLS[i], aa, 12, 0f);
                // 弧首刻线
                float ta = a0 + 0.04f;
                // A short tick straddles the arc just past its start, ±1.6 horizontally and ±1.3
                // vertically, so it stays on the ellipse's outline.
                float tx0 = fcx + (float) Math.cos(ta) * (rx * rM - 1.6f * domScale);
                float ty0 = fcy + (float) Math.sin(ta) * (ry * rM - 1.3f * domScale);
                float tx1 = fcx + (float) Math.cos(ta) * (rx * rM + 1.6f * domScale);
                float ty1 = fcy + (float) Math.sin(ta) * (ry * rM + 1.3f * domScale);
                back.line(tx0, ty0, tx1, ty1, C_PEARL, aa * 0.85f, 0.30f);
            }
        }

        // ── 层 2/3 · 收束核心（钻石 × 极光始棱）──
        if (burstT < 0f && (momentumRatio > 0.02f || implodeU > 0.02f)) {
            // charge is the larger of ratio and implode, so even a weak core reaches full
            // brightness as it collapses.
            float charge = Math.max(momentumRatio, implodeU);
            // Core radius spans 3.4 to 7.8 with charge, then shrinks to 35% at full implode;
            // charge 1 and implodeU 1 give 2.73.
            float kR = (3.4f + 4.4f * charge) * (1f - 0.65f * implodeU);
            // 外钻石
            drawDiamond(back, fcx, fcy, kR * 1.35f, kR * 1.35f,
                    t * 1.8f, C_INK, 0.62f * charge);
            // 钻石外飞虹
            drawCrescentArc(frontGlow, fcx, fcy, kR, kR * 0.78f,
                    t * 4.0f, t * 4.0f + 2.2f, 0.9f + 0.7f * charge,
                    C_GOLD, 0.80f * charge, 10, 0f);
            // Smaller cyan arc spins the opposite way from the gold one.
            drawCrescentArc(front, fcx, fcy, kR * 0.85f, kR * 0.66f,
                    -t * 4.6f, -t * 4.6f + 2.1f, 0.8f + 0.5f * charge,
                    C_CYAN, 0.84f * charge, 10, 0f);
            // 中心四芒星
            drawStar4(frontGlow, fcx, fcy,
                    3.6f + 6.2f * charge + 6.8f * implodeU,
                    0.65f + 0.75f * implodeU, t * 2.0f,
                    C_WHT, 0.70f + 0.3f * charge);
            // 内收电弧（坍缩时）
            if (implodeU > 0.02f) {
                // Eight spokes 45° apart, offset by 0.2 rad, squashed vertically by 0.78 like the
                // field.
                for (int k = 0; k < 8; k++) {
                    float ang = k * (float) (Math.PI / 4) + 0.2f;
                    // Spokes slide inward: outer end 54 → 5, inner end 34 → 1 as implodeU goes 0 →
                    // 1.
                    float rOut = 54f + -49f * implodeU;
                    float rIn = 34f + -33f * implodeU;
                    frontGlow.line(fcx + (float) Math.cos(ang) * rOut,
                            fcy + (float) Math.sin(ang) * rOut * 0.78f,
                            fcx + (float) Math.cos(ang) * rIn,
                            fcy + (float) Math.sin(ang) * rIn * 0.78f,
                            k % 2 == 0 ? C_GOLD : C_CYAN, 0.90f * implodeU, 1.25f);
                }
            }
        }

        // ── 层 4 · 位移 vector pulse ──
        for (int i = movePulses.size() - 1; i >= 0; i--) {
            MovePulse mp = movePulses.get(i);
            float dt = t - mp.startTime;
            // Lifetime 0.56 s; alpha stays full until 35% of it, then eases to 0.
            if (dt > 0.56f) { movePulses.remove(i); continue; }
            float u = SmoothCanvas.clamp(dt / 0.56f);
            float a = 1f - SmoothCanvas.smoothstep(SmoothCanvas.clamp((u - 0.35f) / 0.65f));
            if (mp.isCollision) {
                // 碰撞 = 极光花
                float mx = (mp.x0 + mp.x1) * 0.5f, my = (mp.y0 + mp.y1) * 0.5f;
                // Collision flash lasts the first 45% of the pulse while its arc widens.
                if (u < 0.45f) {
                    float fa = 1f - u / 0.45f;
                    drawStar4(frontGlow, mx, my, 10.5f * fa, 1.25f, 0.25f, C_GOLD, 0.96f * fa);
                    drawStar4(front, mx, my, 6.8f * fa, 0.85f, 0f, C_WHT, 0.96f * fa);
                    drawCrescentArc(front, mx, my,
                            4f + SmoothCanvas.easeOut(u / 0.45f) * 11f,
                            3.5f + SmoothCanvas.easeOut(u / 0.45f) * 9f,
                            -0.9f, 1.3f, 1.8f * fa, C_CYAN, 0.88f * fa, 10, 0f);
                }
                drawVectorArrow(mp.x0, mp.y0, mp.x1, mp.y1, C_GOLD, 0.90f * a, 0.95f, 3.8f, C_GOLD);
            } else {
                // Plain moves flash only at the origin, for the first 28% of the pulse.
                if (u < 0.28f) {
                    float fa = 1f - u / 0.28f;
                    drawStar4(frontGlow, mp.x0, mp.y0, 8.5f * fa, 0.95f, 0f, C_GOLD, 0.94f * fa);
                }
                drawVectorArrow(mp.x0, mp.y0, mp.x1, mp.y1, C_CYAN, 0.92f * a, 1.0f, 4.0f, C_CYAN);
            }
        }

        // ── 层 5 · buff 翻转 pulse ──
        for (int i = buffPulses.size() - 1; i >= 0; i--) {
            BuffFlipPulse bp = buffPulses.get(i);
            float dt = t - bp.startTime;
            // Lifetime 0.60 s; arrows hold full alpha until 55% of it.
            if (dt > 0.60f) { buffPulses.remove(i); continue; }
            float u = SmoothCanvas.clamp(dt / 0.60f);
            float a = 1f - SmoothCanvas.smoothstep(SmoothCanvas.clamp((u - 0.55f) / 0.45f));
            if (u < 0.30f) {
                float fa = 1f - u / 0.30f;
                // 震开
                front.line(bp.wx - 9.5f * fa, bp.wy - 2f, bp.wx + 9.5f * fa, bp.wy - 2f,
                        C_GOLD, 0.96f * fa, 0.85f);
                drawStar4(frontGlow, bp.wx, bp.wy - 2f, 8.8f * fa, 1f, (float) (Math.PI / 4), C_VIOLET, 0.94f * fa);
            }
            // 三支向下翻转的箭头
            for (int k = -1; k <= 1; k++) {
                // Three arrows 4.8 px apart. Their progress is staggered by 0.22 and wrapped with
                // % 1, so each length cycles between 2.5 and 18 px; k = 1 at u = 0.5 gives prog
                // 0.14, about 4.7 px.
                float px = bp.wx + k * 4.8f;
                float prog = (u * 1.4f + (k + 1) * 0.22f) % 1f;
                float py0 = bp.wy - 10.5f;
                float py1 = py0 + 2.5f + prog * 15.5f;
                drawVectorArrow(px, py0, px, py1, k == 0 ? C_ROSE : C_VIOLET,
                        0.90f * a, 0.82f, 3f, C_VIOLET);
            }
        }

        // ── 空间门闪 pulse（菱形门 + 朝攻击者射出 V 形光）──
        for (int i = projPulses.size() - 1; i >= 0; i--) {
            ProjectileReversalPulse pp = projPulses.get(i);
            float dt = t - pp.startTime;
            // Lifetime 0.46 s; fade starts at 32% of it.
            if (dt > 0.46f) { projPulses.remove(i); continue; }
            float u = SmoothCanvas.clamp(dt / 0.46f);
            float fade = 1f - SmoothCanvas.smoothstep(SmoothCanvas.clamp((u - 0.32f) / 0.68f));
            // Gate size grows from 0.65 to 1.2 over the first 35% of the pulse.
            float open = 0.65f + 0.55f * SmoothCanvas.easeOut(SmoothCanvas.clamp(u / 0.35f));
            float gx = pp.gx, gy = pp.gy;

            // 指向攻击者的角度及其单位向量
            float angBack = (float) Math.atan2(pp.ay - gy, pp.ax - gx);
            // Unit vector toward the attacker; if attacker and gate coincide, atan2(0, 0) is 0 and
            // the chevrons point toward +x.
            float ca = (float) Math.cos(angBack), sa = (float) Math.sin(angBack);

            // ① 外填琥珀门（菱形：竖向长、横向窄）
            float rh = 8.4f * open, rw = 6.6f * open;
            qx[0] = gx;        qy[0] = gy - rh;
            qx[1] = gx + rw;   qy[1] = gy;
            qx[2] = gx;        qy[2] = gy + rh;
            qx[3] = gx - rw;   qy[3] = gy;
            qx[4] = gx;        qy[4] = gy - rh;  // 闭合首尾
            // The fill uses the first four vertices; the outline uses all five so the repeated
            // first point closes the shape.
            frontGlow.poly(qx, qy, 4, C_GOLD, 0.30f * fade);
            front.polyline(qx, qy, 5, C_PEARL, 0.94f * fade, 0.72f);

            // ② 内菱形（强调色描边）
            float irh = 5.0f * open, irw = 3.8f * open;
            // Reuses qx/qy after the outer gate has been drawn.
            qx[0] = gx;        qy[0] = gy - irh;
            qx[1] = gx + irw;  qy[1] = gy;
            qx[2] = gx;        qy[2] = gy + irh;
            qx[3] = gx - irw;  qy[3] = gy;
            qx[4] = gx;        qy[4] = gy - irh;
            front.polyline(qx, qy, 5, pp.accentCol, 0.78f * fade, 0.45f);

            // ③ 接触处爆点星（短命）
            if (u < 0.42f) {
                // Contact star fades out over the first 42% of the pulse.
                float fa = 1f - u / 0.42f;
                drawStar4(frontGlow, gx, gy, 10.5f * fa, 1.25f, 0f, C_GOLD, 0.96f * fa);
                drawStar4(front, gx, gy, 6.2f * fa, 0.75f, (float) (Math.PI / 4), C_WHT, 0.95f * fa);
            }

            // ④ 朝攻击者滑出的 V 形光（金色 glow、白色、强调色）
            float slide = SmoothCanvas.easeOut(SmoothCanvas.clamp(u / 0.65f)) * 9.5f;
            // Outer chevrons slide from 3.5 to 13 px toward the attacker; the accent chevron
            // starts nearer and moves at 0.65 of that speed, so it trails.
            drawChevron(frontGlow, gx + ca * (3.5f + slide), gy + sa * (3.5f + slide),
                    angBack, 4.2f, 0.85f, C_GOLD, 0.86f * fade);
            drawChevron(front, gx + ca * (3.5f + slide), gy + sa * (3.5f + slide),
                    angBack, 3.6f, 0.60f, C_WHT, 0.92f * fade);
            drawChevron(front, gx + ca * (0.5f + slide * 0.65f), gy + sa * (0.5f + slide * 0.65f),
                    angBack, 3.0f, 0.50f, pp.accentCol, 0.74f * fade);
        }

        // ── 层 6 · 动量流（沿 Bezier 流向核心）──
        for (int i = streams.size() - 1; i >= 0; i--) {
            MomentumStream ms = streams.get(i);
            float dt = t - ms.startTime;
            // Streams expire after 0.54 s; progress u drives position along the curve.
            if (dt > 0.54f) { streams.remove(i); continue; }
            float u = SmoothCanvas.clamp(dt / 0.54f);
            drawMomentumStream(ms.x0, ms.y0, u, ms.col);
        }

        // ── 层 7 · burst ──
        if (burstT < 0f || burstT > BURST_DUR) return;
        // ba = (1 − bu)^1.35 fades the burst; at bu = 0.5 it is about 0.39.
        float bu = SmoothCanvas.clamp(burstT / BURST_DUR);
        float ba = (float) Math.pow(1f - bu, 1.35);

        // burst flash（极光始棱炸开）
        if (bu < 0.25f) {
            // Central flash shrinks to nothing over the first quarter of the burst.
            float fa = 1f - bu / 0.25f;
            drawDiamond(back, fcx, fcy, 18f * fa, 18f * fa, (float) (Math.PI / 4), C_INK, 0.74f * fa);
            drawStar4(frontGlow, fcx, fcy, 24f * fa, 2.9f * fa, 0f, C_WHT, fa);
            drawStar4(frontGlow, fcx, fcy, 18f * fa, 2.0f * fa, (float) (Math.PI / 4), C_GOLD, 0.92f * fa);
        }

        // 4 道始棱弧（镜向错角）
        float[][] blades = {
            {  1.05f, -0.35f,  1.05f,  0.22f },
            {  0.86f,  1.25f,  2.55f, -0.18f },
            {  1.14f,  2.75f,  4.10f,  0.14f },
            {  0.92f,  4.45f,  5.75f, -0.25f },
        };
        // Parallel to blades, whose rows are {radius multiple, start angle, end angle, tilt}.
        int[] bladeCols = { C_CYAN, C_GOLD, C_CYAN, C_LAVEND };
        for (int i = 0; i < blades.length; i++) {
            // Blade radius grows from 7 toward 7 + 0.96 × rxWorld, scaled per blade; all blades
            // turn by 0.35 rad over the burst.
            float er = (7f + SmoothCanvas.easeOut(bu) * (rxWorld * 0.96f)) * blades[i][0];
            float a0 = blades[i][1] + bu * 0.35f;
            float a1 = blades[i][2] + bu * 0.35f;
            float tilt = blades[i][3];
            // Dark underlay, coloured glow, then a thinner white core trimmed 0.10 rad at each
            // end.
            drawCrescentArc(back, fcx, fcy, er, er * 0.72f, a0, a1, 3.8f * ba, C_INK, 0.56f * ba, 14, tilt);
            drawCrescentArc(frontGlow, fcx, fcy, er, er * 0.72f, a0, a1, 2.5f * ba, bladeCols[i], 0.88f * ba, 14, tilt);
            drawCrescentArc(front, fcx, fcy, er * 0.95f, er * 0.68f, a0 + 0.10f, a1 - 0.10f,
                    1.35f * ba, C_WHT, 0.94f * ba, 14, tilt);
        }

        // 终末光矛
        for (int i = 0; i < COLLAPSE_LANCES.length; i++) {
            float ang = COLLAPSE_LANCES[i][0];
            // Lance reach is scaled to the field radius.
            float maxLen = COLLAPSE_LANCES[i][1] * (rxWorld / 60f);
            float wid = COLLAPSE_LANCES[i][2];
            int lcol = LANCE_COLS[i];
            // 光矛从中心向外扩
            float rTip = 8f + SmoothCanvas.easeOut(bu) * maxLen;
            // The diamond body is centred at 62% of the tip distance.
            float rMid = rTip * 0.62f;
            float cxL = fcx + (float) Math.cos(ang) * rMid;
            float cyL = fcy + (float) Math.sin(ang) * rMid * 0.76f;
            // Body length shrinks toward 40% as the burst fades.
            float lxLen = (rTip - rMid * 0.55f) * (0.40f + 0.60f * ba);
            // Angle after applying the 0.76 vertical squash, so body and tip chevron point along
            // the squashed path actually travelled.
            float realAng = (float) Math.atan2(Math.sin(ang) * 0.76, Math.cos(ang));
            // 光矛本体（扁钻石）+ glow
            drawDiamond(frontGlow, cxL, cyL, lxLen * 1.15f, wid * 2.0f * ba, realAng, lcol, 0.66f * ba);
            drawDiamond(front, cxL, cyL, lxLen, wid * ba, realAng, C_WHT, 0.94f * ba);
            // 尖端 V 形
            float tx = fcx + (float) Math.cos(ang) * rTip;
            // Tip sits at the full reach on the same squashed ray.
            float ty = fcy + (float) Math.sin(ang) * rTip * 0.76f;
            drawChevron(front, tx, ty, realAng, 3.7f * ba + 0.8f, 0.66f * ba + 0.2f, lcol, 0.88f * ba);
        }
    }

    // ═══════════════ 流动线 ═══════════════

    private void drawOrganicFieldWash(float rx, float ry, float alphaMul, float phase) {
        // Writes pixels straight into back's buffer instead of drawing shapes; each covered pixel
        // is replaced, not blended, and marked dirty.
        if (alphaMul <= 0.01f || rx < 4f || ry < 4f) return;
        int w = back.w, h = back.h;
        float ppu = back.ppu, ox = back.ox, oy = back.oy;
        int[] px = back.px;
        // Bounding box of 1.24 radii, converted from world to canvas pixels and clipped to the
        // canvas.
        int minX = Math.max(0, (int) Math.floor((fcx - rx * 1.24f - ox) * ppu));
        int maxX = Math.min(w - 1, (int) Math.ceil((fcx + rx * 1.24f - ox) * ppu));
        int minY = Math.max(0, (int) Math.floor((fcy - ry * 1.24f - oy) * ppu));
        int maxY = Math.min(h - 1, (int) Math.ceil((fcy + ry * 1.24f - oy) * ppu));
        float invRx = 1f / rx, invRy = 1f / ry;
        for (int py = minY; py <= maxY; py++) {
            // Pixel centre back to world coordinates, then normalised so the ellipse edge is 1.
            float dy = (((py + 0.5f) / ppu + oy) - fcy) * invRy;
            float dy2 = dy * dy;
            int row = py * w;
            for (int pxI = minX; pxI <= maxX; pxI++) {
                float dx = (((pxI + 0.5f) / ppu + ox) - fcx) * invRx;
                float r2 = dx * dx + dy2;
                // Skips pixels whose normalised radius squared exceeds 1.56, just outside the 1.24
                // box radius.
                if (r2 > 1.56f) continue;
                float r = (float) Math.sqrt(r2);
                float ang = (float) Math.atan2(dy, dx);
                // Three- and five-lobed ripples shift the radius by up to 0.06, animated by the
                // phase argument.
                float rMod = r + 0.035f * (float) Math.sin(ang * 3f + phase * 0.6f)
                        + 0.025f * (float) Math.cos(ang * 5f - phase * 0.4f);
                // Smoothstep core: full at rMod ≤ 0.44, zero at rMod ≥ 1.16.
                float core = SmoothCanvas.clamp((1.16f - rMod) / 0.72f);
                core = core * core * (3f - 2f * core);
                float drRim = (rMod - 0.86f) / 0.14f;
                // Gaussian rim centred at 0.86 with width 0.14 and peak 0.36.
                float rim = (float) Math.exp(-(drRim * drRim)) * 0.36f;
                float ca = SmoothCanvas.clamp((core * 0.30f + rim * 0.11f) * alphaMul);
                if (ca <= 0.004f) continue;
                // Colour brightens with the rim term; at the rim peak the channels reach about 27,
                // 57, 94.
                int cr = Math.min(255, Math.round(12f + rim * 42f));
                int cg = Math.min(255, Math.round(22f + rim * 96f));
                int cb = Math.min(255, Math.round(48f + rim * 128f));
                int a = Math.round(ca * 255f);
                // Packed as alpha, red, green, blue in one int.
                px[row + pxI] = (a << 24) | (cr << 16) | (cg << 8) | cb;
                back.markDirty(pxI, py);
            }
        }
    }

    private void drawMomentumStream(float x0, float y0, float u, int col) {
        // Skips the first and last 2% of the life, where alpha is near zero.
        if (u <= 0.02f || u >= 0.98f) return;
        // sin(πu)^0.75 peaks at u = 0.5 and rises faster than a plain sine.
        float a = (float) Math.pow(Math.sin(u * Math.PI), 0.75f);
        // 二次 Bezier 到 fcx,fcy
        float mx = (x0 + fcx) * 0.5f, my = (y0 + fcy) * 0.5f - 8f; // 弯曲上拱
        // 沿曲线留 ribbon
        float head = u;
        // The ribbon covers the last 0.35 of curve parameter behind the head.
        float tail = Math.max(0f, u - 0.35f);
        for (int i = 0; i < 9; i++) {
            float s = tail + (head - tail) * (i / 8f);
            float om = 1f - s;
            // Quadratic Bezier: start weight (1−s)², control 2(1−s)s, end s².
            tmpX[i] = om * om * x0 + 2f * om * s * mx + s * s * fcx;
            tmpY[i] = om * om * y0 + 2f * om * s * my + s * s * fcy;
            // Width widens from tail to head, scaled by the stream's alpha.
            tmpW[i] = 0.20f + 0.85f * (i / 8f) * a;
        }
        // Point 8 is the head, where the white diamond is placed.
        frontGlow.taperedRibbon(tmpX, tmpY, tmpW, 9, col, 0.80f * a);
        // 头点
        drawDiamond(front, tmpX[8], tmpY[8], 2.4f * a, 1.2f * a, 0f, C_WHT, 0.92f * a);
    }

    /**
     * 获取 streamline 标记的周期进度 prog ∈ [0, 1)。
     * 周期约 5.56 秒，band 1 相位偏移 0.45。
     *
     * @param t     当前时间
     * @param band  0 内波带, 1 外波带
     * @return      prog ∈ [0, 1)
     */
    public static float streamlineArrowProgress(float t, int band) {
        // t = 1 on band 0 gives 0.43; band 1 is 0.45 later in the cycle.
        float prog = (t * 0.180f + 0.25f + band * 0.45f) % 1f;
        // Java's % keeps the sign of negative t, so this wraps it back into 0..1.
        if (prog < 0f) prog += 1f;
        return prog;
    }

    /**
     * streamline 标记在弧上的归一化位置 u。
     * prog 线性映射到 [-0.96, 0.96]，sgn 翻转方向。
     */
    public static float streamlineArrowU(float prog, float sgn) {
        // prog 0 maps to −0.96, prog 1 to 0.96, before sgn flips it.
        return sgn * (SmoothCanvas.clamp(prog) * 2f - 1f) * 0.96f;
    }

    /**
     * streamline 标记的淡入淡出因子 ∈ [0, 1]。
     * - prog < 0.18：smoothstep 淡入
     * - prog ∈ [0.18, 0.82]：完全可见
     * - prog > 0.82：smoothstep 淡出
     */
    public static float streamlineArrowEdgeFade(float prog) {
        float p = SmoothCanvas.clamp(prog);
        float ramp = 0.18f;
        // prog 0.09 gives smoothstep(0.5) × 1 = 0.5.
        return SmoothCanvas.smoothstep(SmoothCanvas.clamp(p / ramp))
             * SmoothCanvas.smoothstep(SmoothCanvas.clamp((1f - p) / ramp));
    }

    private void drawVectorArrow(float x0, float y0, float x1, float y1,
                                 int col, float a, float widthW, float headSize, int glowCol) {
        if (a <= 0.01f) return;
        // Arrowhead angle follows the shaft from start to end.
        float ang = (float) Math.atan2(y1 - y0, x1 - x0);
        frontGlow.line(x0, y0, x1, y1, glowCol, a * 0.5f, widthW * 2.1f);
        front.line(x0, y0, x1, y1, col, a, widthW);
        // 箭头头
        drawChevron(front, x1, y1, ang, headSize, widthW * 0.9f, col, a);
    }

    private void drawChevron(SmoothCanvas c, float cx, float cy, float ang, float size,
                             float thickness, int col, float a) {
        // Nothing is drawn below a minimum size or alpha.
        if (a <= 0.005f || size <= 0.3f) return;
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        // Perpendicular to the pointing direction; the wings are spread along it.
        float nx = -sa, ny = ca;
        // V 形尖端 + 两翼
        float tipX = cx + ca * size * 0.55f, tipY = cy + sa * size * 0.55f;
        float w1X = cx - ca * size * 0.45f + nx * size * 0.55f;
        float w1Y = cy - sa * size * 0.45f + ny * size * 0.55f;
        float w2X = cx - ca * size * 0.45f - nx * size * 0.55f;
        float w2Y = cy - sa * size * 0.45f - ny * size * 0.55f;
        c.line(w1X, w1Y, tipX, tipY, col, a, thickness);
        c.line(tipX, tipY, w2X, w2Y, col, a, thickness);
    }

    private void drawStar4(SmoothCanvas c, float cx, float cy, float rMaj, float rMin,
                           float ang, int rgb, float a) {
        if (a <= 0.005f || rMaj <= 0.2f) return;
        // Two crossed diamonds; the second is turned 90°, shorter and at 0.85 alpha.
        drawDiamond(c, cx, cy, rMaj * 2f, rMin * 2f, ang, rgb, a);
        drawDiamond(c, cx, cy, rMaj * 1.45f, rMin * 1.8f, ang + (float) (Math.PI / 2), rgb, a * 0.85f);
    }

    private void drawDiamond(SmoothCanvas c, float cx, float cy, float len, float wid,
                             float ang, int rgb, float a) {
        // len and wid are full extents; vertices lie on the axis at ±len/2 and on its normal at
        // ±wid/2.
        if (a <= 0.005f || len <= 0.15f || wid <= 0.06f) return;
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        float hl = len * 0.5f, hw = wid * 0.5f;
        qx[0] = cx + ca * hl;               qy[0] = cy + sa * hl;
        qx[1] = cx - sa * hw;               qy[1] = cy + ca * hw;
        qx[2] = cx - ca * hl;               qy[2] = cy - sa * hl;
        qx[3] = cx + sa * hw;               qy[3] = cy - ca * hw;
        c.poly(qx, qy, 4, rgb, a);
    }

    private void drawCrescentArc(SmoothCanvas c, float cx, float cy, float rx, float ry,
                                 float a0, float a1, float maxW, int rgb, float a, int steps, float tilt) {
        if (a <= 0.005f || maxW <= 0.05f) return;
        // Caps segments at 19 so the 20-entry scratch arrays are never overrun.
        int n = Math.min(steps, tmpX.length - 1);
        float ct = (float) Math.cos(tilt), st = (float) Math.sin(tilt);
        for (int i = 0; i <= n; i++) {
            float u = i / (float) n;
            float ang = a0 + (a1 - a0) * u;
            float lx = (float) Math.cos(ang) * rx;
            float ly = (float) Math.sin(ang) * ry;
            // Point on the axis-aligned ellipse, rotated by tilt about the centre.
            tmpX[i] = cx + lx * ct - ly * st;
            tmpY[i] = cy + lx * st + ly * ct;
            // Width tapers to zero at both ends and is widest mid-arc.
            tmpW[i] = maxW * (float) Math.pow(Math.sin(u * Math.PI), 0.78);
        }
        c.taperedRibbon(tmpX, tmpY, tmpW, n + 1, rgb, a);
    }

    /**
     * Ease-out 1 − (1 − x)⁴ with its input clamped, so it stays within 0..1.
     */
    private static float eoutPow4(float x) {
        x = SmoothCanvas.clamp(x);
        float u = 1f - x;
        return 1f - u * u * u * u;
    }
}
