/*
 * Draws the telescope pixel by pixel from one time value t. Before 0.18 the spyglass extends in
 * three stages. Until 0.54 a cone with two ten-degree edges, expanding arcs, tile ticks and target
 * lock marks play. After that the spyglass idles with periodic glints and breathing dots. Once
 * beginClose is called, it shrinks and scatters sparks for 0.30 s. The host sets position,
 * heading, ray length, a line-of-sight test and targets through reset, then moves position and
 * heading through anchor each frame. Rays, arcs, ticks and dots stop or skip wherever isPassable
 * fails.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * 长筒望远镜（LONG_TELESCOPE）的光栅：绘制望远镜本体、展开、视线光锥、刻度点、锁定标记、
 * 待机光点与收起动画，全部由 {@code px}/fade 计算得到。
 * <p>宿主负责提供中心、朝向与视线判定；本类不访问精灵、楼层或角色。
 */
public final class LongTelescopeRaster extends TrinketFxRaster {

    // ---- 颜色 ----
    /** 望远镜外描边色。 */
    static final int OUTLINE  = 0x101424;
    static final int STEEL_D  = 0x535C6E;   // 深钢
    static final int STEEL_M  = 0xAAB4C8;   // 中钢
    static final int STEEL_L  = 0xE6EDF8;   // 亮钢（高光）
    static final int LENS_DEEP = 0x1638B8;
    static final int LENS_BLUE = 0x3878FF;
    static final int LENS_CYAN = 0x8AD8FF;
    static final int WHITE    = 0xFFFFFF;

    // ---- 段落边界 ----
    /** 展开段结束时刻。 */
    public static final double T_EXTEND_END = 0.18;
    /** 光锥段结束时刻；之后为待机段，直到收起。 */
    public static final double T_BEAM_END   = 0.54;
    /** 收起段时长（相对 beginClose 的时刻）。 */
    public static final double DEACT_DUR = 0.30;

    /** 光锥半角。 */
    public static final double HALF_RAD = Math.toRadians(10.0);

    // ---- 状态 ----
    /** 英雄中心（像素）。 */
    private double hx, hy;
    /** 朝向——单位向量。 */
    private double ux = 1, uy = 0;
    /** 光线最大长度（像素）。 */
    private double maxRayPx = 148.0;
    /** 宿主提供的视线判定；为 null 时视为全部可穿过。 */
    private PassableTest passable;
    /** 锁定标记的目标像素坐标（x、y 交替）；无目标时为空。 */
    private int[] targetXYs = new int[0];
    /** 收起段的起始时刻；-1 = 未收起。 */
    private double closeStartT = -1;

    /** 重置全部状态，开始新的一段效果。 */
    public void reset(double hx, double hy, double dx, double dy,
                      double maxRayPx, PassableTest passable, int[] targetXYs) {
        this.hx = hx; this.hy = hy;
        setDirection(dx, dy);
        // The ray length never drops below 24 pixels, whatever the host passes.
        this.maxRayPx = Math.max(24, maxRayPx);
        this.passable = passable;
        // The array is cloned so later changes by the host do not move the lock marks; null
        // becomes an empty array, which turns them off.
        this.targetXYs = targetXYs != null ? targetXYs.clone() : new int[0];
        this.closeStartT = -1;
        count = 0;
    }

    /**
     * 每帧由宿主调用，只更新位置与朝向；段落进度完全由 t 决定。
     * 方向为零向量时保留原朝向。
     */
    public void anchor(double hx, double hy, double dx, double dy) {
        this.hx = hx; this.hy = hy;
        setDirection(dx, dy);
    }

    /**
     * A zero or near-zero vector is ignored, so the previous heading stays; a fresh raster given
     * dx = dy = 0 therefore faces right, (1, 0).
     */
    public void setDirection(double dx, double dy) {
        double len = Math.hypot(dx, dy);
        if (len > 1e-6) { ux = dx / len; uy = dy / len; }
    }

    /** 进入收起段；只有第一次调用生效。 */
    public void beginClose(double atTime) {
        if (closeStartT < 0) closeStartT = atTime;
    }

    public boolean isClosing() { return closeStartT >= 0; }

    /**
     * Infinite while idle, so there is no end until closing; after beginClose(2.0) it returns 2.3.
     */
    @Override public double duration() {
        return (closeStartT >= 0) ? (closeStartT + DEACT_DUR) : Double.POSITIVE_INFINITY;
    }

    @Override protected void draw(double t) {
        if (t < 0) return;
        // Nothing is drawn once the 0.30 s closing phase has fully run.
        if (closeStartT >= 0 && t >= closeStartT + DEACT_DUR) return;   // done

        final double ang = Math.atan2(uy, ux);
        // The spyglass tail sits 2 pixels ahead of the hero centre along the heading.
        final double ex  = hx + ux * 2;
        final double ey  = hy - 6 + uy * 2;   // spyglass tail = hero center up 6
        final double pxN = -uy, pyN = ux;      // 垂直方向

        if (closeStartT >= 0 && t >= closeStartT) {
            // ---- 收起：望远镜逐级缩短并淡出 ----
            double lt = t - closeStartT;
            if (lt < DEACT_DUR * 0.7) {
                // With DEACT_DUR at 0.30, the spyglass steps from stage 3 to 2 at 0.06 into
                // closing, to 1 at 0.12, and vanishes at 0.21.
                int stage = lt < DEACT_DUR * 0.2 ? 3 : lt < DEACT_DUR * 0.4 ? 2 : 1;
                double a = fade3(lt, DEACT_DUR * 0.2, DEACT_DUR * 0.5);
                drawSpyglass(ex, ey, ux, uy, stage, a, false);
            }
            // 两侧向外散开的光点
            if (lt < DEACT_DUR * 0.9) {
                double q = lt / (DEACT_DUR * 0.9);
                // q runs from 0 to 1 over 0.27 s and e eases out (q = 0.5 gives e = 0.75), so the
                // sparks move fast at first and slow near the end.
                double e = 1 - (1 - q) * (1 - q);
                double ua = fade3(lt, DEACT_DUR * 0.3, DEACT_DUR * 0.6) * 0.85;
                int ucol = lt < DEACT_DUR * 0.4 ? LENS_CYAN : STEEL_M;
                for (int s = -1; s <= 1; s += 2)
                    for (int k = -1; k <= 1; k++) {
                        // Each side fans three sparks 0.14 rad apart. They swing from 0.25 to 1.80
                        // rad off the heading while their radius grows from 7 to 12 pixels. The
                        // middle spark of each fan is the brightest.
                        double angOff = ang + s * (0.25 + 1.55 * e) + k * 0.14;
                        px(hx + Math.cos(angOff) * (7 + 5 * e),
                                hy - 2 + Math.sin(angOff) * (7 + 5 * e),
                                ucol, ua * (k == 0 ? 1 : 0.55));
                    }
            }
            return;
        }

        // The extension stages change at 0.06 and 0.12. The two side marks, 4 pixels ahead of the
        // tail, close in from 10 to 6 to 3 pixels off the axis.
        if (t < T_EXTEND_END) {
            // ---- 展开：望远镜逐级伸长，两侧标记向内收拢 ----
            int stage = t < 0.06 ? 1 : t < 0.12 ? 2 : 3;
            int shut = stage == 1 ? 10 : stage == 2 ? 6 : 3;       // 两侧标记的距离
            double sa = stage < 3 ? 0.7 : 0.9;
            int scol = stage == 3 ? LENS_CYAN : STEEL_M;
            for (int s = -1; s <= 1; s += 2) {
                double sx = ex + ux * 4 + pxN * (s * shut);
                double sy = ey + uy * 4 + pyN * (s * shut);
                px(sx, sy, scol, sa);
                px(sx - ux, sy - uy, stage < 3 ? STEEL_D : LENS_BLUE, sa * 0.75);
            }

            // Only the last stage gets the glint and the three-pixel flash around the returned
            // lens point.
            double[] tip = drawSpyglass(ex, ey, ux, uy, stage, 1, stage == 3);

            if (stage == 3) {                               // 镜头闪光
                px(tip[0] + ux, tip[1] + uy, WHITE, 0.9);
                px(tip[0] + pxN, tip[1] + pyN, LENS_CYAN, 0.7);
                px(tip[0] - pxN, tip[1] - pyN, LENS_CYAN, 0.7);
            }
            return;
        }

        // ---- 展开后：光锥 + 锁定标记 + 待机 -------------------
        double tipX = ex + ux * 8, tipY = ey + uy * 8;
        // The beam phase spans t 0.18–0.54, so bt runs from 0 to 0.36; the tip sits one pixel past
        // the lens of the full-length spyglass.
        if (t < T_BEAM_END) {
            double bt = t - T_EXTEND_END;
            double dur = T_BEAM_END - T_EXTEND_END;
            double q = Math.min(1, bt / 0.18);
            double e = 1 - (1 - q) * (1 - q);
            // The reach eases out to full length in 0.18 s and starts at 12 pixels; with maxRayPx
            // 200 and bt 0.09, q = 0.5, e = 0.75 and reach = 150.
            double reach = Math.max(12, maxRayPx * e);
            double rayA = fade3(bt, 0.16, dur - 0.16);

            // 光锥两条边，遇到视线阻挡即截断
            for (int s = -1; s <= 1; s += 2) {
                double ba = ang + s * HALF_RAD;
                drawClippedRay(tipX, tipY, Math.cos(ba), Math.sin(ba), reach, rayA);
            }
            // 向外扩散的弧形波
            if (bt < 0.27) {
                // The arc grows from 10 pixels to maxRayPx within 0.2 s and is drawn until bt
                // 0.27; once it passes 24 pixels, a fainter second arc trails 12 pixels behind.
                double waveR = 10 + (maxRayPx - 10) * Math.min(1, bt / 0.2);
                double wa = fade3(bt, 0.14, 0.13);
                drawClippedWaveArc(tipX, tipY, ang, HALF_RAD, waveR, wa);
                if (waveR > 24.0)
                    drawClippedWaveArc(tipX, tipY, ang, HALF_RAD, waveR - 12.0, wa * 0.45);
            }

            // 沿中轴每格一个刻度点，遇到阻挡即停止
            int nTicks = (int) Math.floor(reach / 16.0);
            // There is one tick per 16 pixels, i.e. per tile, so a reach of 150 gives 9 ticks; the
            // loop stops at the first blocked tick, so none appear behind a wall, and the first
            // four are drawn brighter.
            for (int k = 1; k <= nTicks; k++) {
                double td = k * 16.0;
                double tx = tipX + ux * td, ty = tipY + uy * td;
                if (!isPassable(tx, ty)) break;
                double ta = rayA * (k <= 4 ? 0.78 : 0.62);
                px(tx, ty, LENS_CYAN, ta);
                px(tx + pxN, ty + pyN, LENS_BLUE, ta * 0.55);
                px(tx - pxN, ty - pyN, LENS_BLUE, ta * 0.55);
            }

            // 目标四角的锁定标记
            if (bt >= 0.16 && bt < 0.36 && targetXYs.length >= 2) {
                // Lock marks play for bt 0.16–0.36, i.e. t 0.34–0.54. Before bt 0.21 they are
                // white and 7 pixels from the target; after that they are cyan at 8 pixels, giving
                // a small snap outward. A trailing unpaired value in the array is ignored.
                double fa = fade3(bt, 0.22, 0.14);
                int dLock = bt < 0.21 ? 7 : 8;
                int lockCol = bt < 0.21 ? WHITE : LENS_CYAN;
                for (int i = 0; i + 1 < targetXYs.length; i += 2) {
                    double tx = targetXYs[i], ty = targetXYs[i + 1];
                    for (int sx = -1; sx <= 1; sx += 2)
                        for (int sy = -1; sy <= 1; sy += 2) {
                            double kx = tx + sx * dLock, ky = ty - 1 + sy * dLock;
                            px(kx, ky, lockCol, fa);
                            // The two extra pixels step back towards the target on each axis,
                            // turning each corner into an L-shaped bracket.
                            px(kx - sx, ky, LENS_CYAN, fa * 0.85);
                            px(kx, ky - sy, LENS_CYAN, fa * 0.85);
                        }
                }
            }
        }

        // 望远镜本体：早期与之后每 1.2s 一次镜头闪光。
        boolean lensGlint = t < 0.26 || (t >= 0.72 && (t - 0.72) % 1.2 < 0.12);
        // The glint shows for the first 0.26 s, then for 0.12 s out of every 1.2 s from t = 0.72.
        drawSpyglass(ex, ey, ux, uy, 3, 1, lensGlint);

        // 镜头前方的呼吸光点
        if (t >= 0.48) {
            // Breathing dots start at 0.48, before the beam ends, and pulse with a 0.96 s period
            // between alpha 0.42 and 0.72.
            double breath = 0.5 + 0.5 * Math.sin((t - 0.48) * 2 * Math.PI / 0.96);
            double ta = 0.42 + 0.3 * breath;
            // The dots sit 2 and 3 pixels past the tip; a blocked dot is skipped without stopping
            // the other one.
            for (int k = 2; k <= 3; k++) {
                double ax = tipX + ux * k, ay = tipY + uy * k;
                if (!isPassable(ax, ay)) continue;
                px(ax, ay, k == 2 ? LENS_CYAN : LENS_BLUE, ta * (k == 2 ? 1 : 0.7));
            }
        }
    }

    private boolean isPassable(double x, double y) {
        // Coordinates are rounded to the nearest pixel before the host's test; with no test, every
        // point passes.
        return passable == null || passable.passable((int) Math.rint(x), (int) Math.rint(y));
    }

    /**
     * 绘制望远镜：从 (x0,y0) 沿 (dirX,dirY) 画 {@code length} 个像素长的镜筒及描边。
     * 返回镜头所在点的坐标。
     */
    private double[] drawSpyglass(double x0, double y0, double dirX, double dirY,
                                  int stage, double alpha, boolean glint) {
        // The barrel is 4, 6 or 8 pixels long for stages 1–3, and the outline runs one pixel
        // further at each end to cap it.
        int length = stage == 1 ? 4 : stage == 2 ? 6 : 8;

        // 外描边：两端封口，中段画两侧
        double pxN = -dirY, pyN = dirX;
        for (int i = -1; i <= length + 1; i++) {
            double bx = x0 + dirX * i, by = y0 + dirY * i;
            if (i == -1 || i == length + 1) {
                px(bx, by, OUTLINE, alpha * 0.9);
                px(bx + pxN, by + pyN, OUTLINE, alpha * 0.72);
                px(bx - pxN, by - pyN, OUTLINE, alpha * 0.72);
            } else {
                px(bx + pxN, by + pyN, OUTLINE, alpha * 0.88);
                px(bx - pxN, by - pyN, OUTLINE, alpha * 0.88);
            }
        }
        // 镜筒：末端为镜头，前一格为高光环
        for (int i = 0; i < length; i++) {
            double bx = x0 + dirX * i, by = y0 + dirY * i;
            // For length 8, the lens is pixel 7 and the highlight ring is pixel 6. Pixels 4–5
            // alternate light and mid steel, and pixels 0–3 are dark except for mid steel at 1.
            if (i == length - 1) {
                int col = glint ? WHITE : LENS_CYAN;
                px(bx, by, col, alpha);
                px(bx + pxN, by + pyN, LENS_BLUE, alpha * 0.95);
                px(bx - pxN, by - pyN, LENS_DEEP, alpha * 0.95);
            } else if (i == length - 2) {
                px(bx, by, STEEL_L, alpha);
                px(bx + pxN, by + pyN, STEEL_M, alpha * 0.9);
                px(bx - pxN, by - pyN, STEEL_D, alpha * 0.9);
            } else if (i >= length / 2) {
                px(bx, by, (i % 2 == 0) ? STEEL_L : STEEL_M, alpha);
            } else {
                px(bx, by, i == 1 ? STEEL_M : STEEL_D, alpha);
            }
        }
        return new double[]{x0 + dirX * (length - 1), y0 + dirY * (length - 1)};
    }

    /**
     * 从 (x0,y0) 沿单位向量 (dx,dy) 画一条最长 maxLen 像素的光线；遇到阻挡时画一个暗点后停止。
     * 远端逐渐变暗，并在远段间隔断开。
     */
    private void drawClippedRay(double x0, double y0, double dx, double dy, double maxLen, double a) {
        // There is one sample per pixel of length, both ends included; maxLen 12.3 gives 13 steps
        // and 14 samples.
        int steps = Math.max(1, (int) Math.ceil(maxLen));
        for (int i = 0; i <= steps; i++) {
            double pxX = x0 + dx * i, pxY = y0 + dy * i;
            if (!isPassable(pxX, pxY)) {
                px(pxX, pxY, LENS_BLUE, a * 0.45);
                break;
            }
            // Alpha falls linearly from 0.90a at the tip to 0.40a at full length. The first three
            // pixels are white, then cyan to half length, then blue. Past 65% every third pixel is
            // a gap, e.g. with maxLen 100, pixels 68, 71, 74 and so on.
            double q = i / Math.max(1, maxLen);
            double ra = a * (0.90 - 0.50 * q);
            int col = i <= 2 ? WHITE : (q < 0.5 ? LENS_CYAN : LENS_BLUE);
            // 远段每 3 像素断开一个
            if (q > 0.65 && i % 3 == 2) continue;
            px(pxX, pxY, col, ra);
        }
    }

    /**
     * 以 (cx,cy) 为圆心、半径 r 画 centerAng±halfRad 的弧；被阻挡的点跳过，
     * 两端渐暗，中段为白色。
     */
    private void drawClippedWaveArc(double cx, double cy, double centerAng, double halfRad,
                                    double r, double a) {
        // There are about 1.25 samples per pixel of arc length, with at least 7; r = 100 with the
        // ten-degree half-angle gives n = 44.
        int n = Math.max(7, (int) Math.rint(r * halfRad * 2.5));
        for (int k = 0; k <= n; k++) {
            double u = (double) k / n;
            double th = centerAng - halfRad + (2 * halfRad) * u;
            double wx = cx + Math.cos(th) * r, wy = cy + Math.sin(th) * r;
            if (isPassable(wx, wy)) {
                double edgeFade = 1 - 0.40 * Math.abs(2 * u - 1);   // 两端渐暗
                // Alpha drops to 60% at both ends, and the middle 32% of the arc is white.
                int col = Math.abs(u - 0.5) < 0.16 ? WHITE : LENS_CYAN;
                px(wx, wy, col, a * edgeFade);
            }
        }
    }

    /** 视线判定：像素点能否被视线穿过。 */
    @FunctionalInterface
    public interface PassableTest { boolean passable(int px, int py); }
}
