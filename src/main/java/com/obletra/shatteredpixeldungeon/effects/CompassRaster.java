/*
 * Builds, for any moment of the compass effect, a flat list of axis-aligned coloured rectangles in
 * world pixels: `out` holds eight doubles per rectangle and `count` says how many are valid.
 * `reset` stores the centre, radius, cells and hit points, traces a midpoint circle sorted
 * clockwise from straight up, and gives each hit a time proportional to its angle within `SWEEP`.
 * `frame(t)` rebuilds the whole list from nothing: the area tint after the sweep, the ageing trail
 * along the circle, the rotating arm, blood droplets and a needle glyph at each hit. Apart from
 * the reused output array no state changes between frames, so `frame` can be called for any `t` in
 * any order.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

public final class CompassRaster {

    /**
     * Seconds for the arm to make one full turn.
     */
    public static final double SWEEP = 0.20;

    static final int ARM_DARK   = 0x283038;
    static final int ARM_LIGHT  = 0xC8D2DC;
    static final int HINGE      = 0xE8B030;
    static final int WHITE      = 0xFFFFFF;
    static final int TRAIL_PINK = 0xFFC8BE;
    static final int TRAIL_RED  = 0xDC2828;
    static final int TRAIL_INNER= 0x5A0A10;
    static final int TRAIL_DRY  = 0x8C1018;
    static final int AREA_TINT  = 0xB01020;
    static final int BLOOD      = 0xB01020;
    static final int N_OUTLINE = 0x1C2028;
    static final int N_TIP     = 0xE8EEF4;
    static final int N_ARM     = 0xB8C4D0;
    static final int N_BASE    = 0xC8D2DC;
    static final int N_BASE_D  = 0x9AA8B8;
    /**
     * Needle timing in seconds: grow for 0.05, hold for 0.10, shrink and fade for 0.08, which is
     * 0.23 in all.
     */
    static final double N_IN   = 0.050;
    static final double N_HOLD = 0.100;
    static final double N_OUT  = 0.080;
    static final double BLOOD_LIFE = 0.35;
    /**
     * Droplet velocities in pixels per second; negative y is upward, and `frame` adds a downward
     * 120·lt² term.
     */
    private static final int[][] BLOOD_V = { {-20, -40}, {25, -35}, {5, -50} };
    private static final int[][] ARMS     = { {1,0}, {-1,0}, {0,1}, {0,-1} };
    private static final int[][] DIAG     = { {1,1}, {-1,1}, {1,-1}, {-1,-1} };
    private static final int[][] PLUS     = { {0,0}, {1,0}, {-1,0}, {0,1}, {0,-1} };

    /**
     * Grows by doubling inside `quad` and never shrinks; only the first `count`×8 values belong to
     * the current frame.
     */
    public double[] out = new double[4096];
    public int count;

    private int cx, cy, rad;

    private int[] circX = new int[0], circY = new int[0];

    private int[] cellX = new int[0], cellY = new int[0];
    private int cellN;

    private int[] hitX = new int[0], hitY = new int[0];
    private double[] hitT = new double[0];
    private int hitN;

    public void reset(int cx, int cy, int radius, int[] cells, int[] hits) {
        this.cx = cx;
        this.cy = cy;
        // A radius of at least 1 keeps the (R-1)/R scaling in `frame` from dividing by zero.
        this.rad = Math.max(1, radius);
        buildCircle(rad);

        // An odd trailing value in either array is dropped by the integer division.
        cellN = cells.length / 2;
        cellX = new int[cellN];
        cellY = new int[cellN];
        for (int i = 0; i < cellN; i++) {
            cellX[i] = cells[2 * i];
            cellY[i] = cells[2 * i + 1];
        }

        hitN = hits.length / 2;
        hitX = new int[hitN];
        hitY = new int[hitN];
        hitT = new double[hitN];
        for (int i = 0; i < hitN; i++) {
            hitX[i] = hits[2 * i];
            hitY[i] = hits[2 * i + 1];
            // The hit time is the fraction of a full turn times `SWEEP`. A target directly right
            // of the centre is a quarter turn, giving 0.05 s; one directly above gives 0.
            hitT[i] = (angleOf(hitX[i] - cx, hitY[i] - cy) / (2 * Math.PI)) * SWEEP;
        }

        count = 0;
    }

    public double hitTime(int i) {
        return hitT[i];
    }

    public int hitCount() {
        return hitN;
    }

    public double duration() {
        // The base covers the trail: the last circle point lights just before `SWEEP`, and the dry
        // fade reaches zero at age 0.85, so 0.2 + 0.86 gives 0.01 s of margin.
        double d = SWEEP + 0.86;
        for (int i = 0; i < hitN; i++) {
            d = Math.max(d, hitT[i] + Math.max(BLOOD_LIFE, N_IN + N_HOLD + N_OUT) + 0.01);
        }
        return d;
    }

    static double angleOf(double dx, double dy) {
        // Angle from straight up, increasing clockwise on screen because y grows downward: up is
        // 0, right π/2, down π. A zero vector gives π, since -dy becomes negative zero.
        double a = Math.atan2(dx, -dy);
        a %= (2 * Math.PI);
        // The left half comes out of atan2 negative and is shifted into [0, 2π).
        if (a < 0) a += 2 * Math.PI;
        return a;
    }

    private void buildCircle(int r) {
        // An initial guess at the number of points; the loop doubles it if it runs out.
        long[] tmp = new long[16 * r + 64];
        int n = 0;
        // Midpoint circle over one octant: `d` is the decision variable that says when x must step
        // inward.
        int x = r, y = 0, d = 1 - r;
        while (x >= y) {
            // The eight symmetric copies coincide on the axes and diagonals, which is why each
            // point is checked for duplicates before it is stored.
            int[][] o = { {x,y}, {y,x}, {-y,x}, {-x,y}, {-x,-y}, {-y,-x}, {y,-x}, {x,-y} };
            for (int[] p : o) {
                // Both offsets are shifted by 4096 and packed into 16-bit fields, which stays
                // exact while the radius is below 4096.
                long key = (((long) (p[0] + 4096)) << 16) | (p[1] + 4096);
                boolean dup = false;
                for (int k = 0; k < n; k++) {
                    if (tmp[k] == key) { dup = true; break; }
                }
                if (dup) continue;
                if (n == tmp.length) tmp = Arrays.copyOf(tmp, n * 2);
                tmp[n++] = key;
            }
            y++;
            if (d < 0) {
                d += 2 * y + 1;
            } else {
                x--;
                d += 2 * (y - x) + 1;
            }
        }

        double[] ang = new double[n];
        Integer[] idx = new Integer[n];
        int[] px = new int[n], py = new int[n];
        for (int i = 0; i < n; i++) {
            px[i] = (int) (tmp[i] >> 16) - 4096;
            py[i] = (int) (tmp[i] & 0xFFFF) - 4096;
            ang[i] = angleOf(px[i], py[i]);
            idx[i] = i;
        }
        // After sorting, index order is sweep order, so point i is lit at i/n of `SWEEP`.
        Arrays.sort(idx, (a, b) -> Double.compare(ang[a], ang[b]));
        circX = new int[n];
        circY = new int[n];
        for (int i = 0; i < n; i++) {
            circX[i] = px[idx[i]];
            circY[i] = py[idx[i]];
        }
    }

    public int circlePoints() {
        return circX.length;
    }

    public void frame(double t) {
        count = 0;
        double SW = SWEEP;
        int R = rad;

        // For 0.12 s after the sweep every affected cell gets a red wash: alpha 0.22 for the first
        // 0.06 s, then 0.10.
        if (SW <= t && t < SW + 0.12) {
            double a = (t < SW + 0.06) ? 0.22 : 0.10;
            for (int i = 0; i < cellN; i++) {
                quad(cellX[i], cellY[i], 16, 16, AREA_TINT, a);
            }
        }

        int n = circX.length;
        for (int i = 0; i < n; i++) {
            double tp = ((double) i / n) * SW;
            // Light-up times rise with i, so the first point not yet reached ends the loop.
            if (t < tp) break;
            double age = t - tp;
            int col;
            double a = 1.0;
            // Age decides the colour: white under 0.04 s, pink under 0.10, red under 0.22, then
            // dry red fading from 0.55 in three steps. At age 0.7, step(0.5, 3) gives 0.667; at
            // 0.85 it gives 0.
            if      (age < 0.04) col = WHITE;
            else if (age < 0.10) col = TRAIL_PINK;
            else if (age < 0.22) col = TRAIL_RED;
            else {
                col = TRAIL_DRY;
                if (age < 0.55) a = 1.0;
                else a = step(1.0 - (age - 0.55) / 0.3, 3);
            }
            int ox = circX[i], oy = circY[i];
            px(cx + ox, cy + oy, col, a);
            if (age < 0.22) {
                // While the trail is fresh, a dark pixel is drawn one step inside the circle by
                // scaling the offset by (R-1)/R.
                px(cx + (double) ox * (R - 1) / R, cy + (double) oy * (R - 1) / R,
                        TRAIL_INNER, 0.5);
            }
        }

        if (t < SW + 0.04) {
            // The arm follows the same angle convention as `angleOf` and stays at a full turn for
            // 0.04 s after the sweep. At t = SWEEP/4, th is π/2 and the tip sits at (cx+R, cy).
            double th = Math.min(1.0, t / SW) * 2 * Math.PI;
            double tx = cx + Math.sin(th) * R;
            double ty = cy - Math.cos(th) * R;
            line(cx, cy, tx, ty, ARM_DARK);
            // The second line, one pixel to the right, gives the arm a light edge beside the dark
            // one.
            line(cx + 1, cy, tx + 1, ty, ARM_LIGHT);
            quad(cx - 1, cy - 1, 3, 3, HINGE, 1.0);
            for (int[] p : PLUS) px(tx + p[0], ty + p[1], WHITE, 1.0);
        }

        for (int h = 0; h < hitN; h++) {
            double lt = t - hitT[h];
            if (!(0 <= lt && lt < BLOOD_LIFE)) continue;
            for (int[] v : BLOOD_V) {
                // Ballistic path from 2 pixels above the hit point. At lt = 0.2 the first droplet
                // is 4 px left and at y offset -2 - 8 + 4.8 = -5.2.
                px(hitX[h] + v[0] * lt,
                        (hitY[h] - 2) + v[1] * lt + 120.0 * lt * lt,
                        BLOOD, 1.0);
            }
        }

        for (int h = 0; h < hitN; h++) {
            // Called for every hit; `needle` itself returns outside its own time window.
            needle(hitX[h], hitY[h] - 2, t - hitT[h]);
        }
    }
    private void needle(int tx, int ty, double lt) {
        if (lt < 0 || lt > N_IN + N_HOLD + N_OUT) return;
        int L;
        // Arm length grows from 1 to 4 while growing (lt = 0.049 gives 1 + 3), holds at 5, then
        // shrinks to 2 by the end, since 5 - rint(3) = 2.
        if (lt < N_IN)      L = 1 + (int) (4 * lt / N_IN);
        else if (lt < N_IN + N_HOLD) L = 5;
        else L = 5 - (int) Math.rint(3 * (lt - N_IN - N_HOLD) / N_OUT);

        double a = lt < N_IN + N_HOLD
                ? 1.0
                : step(1.0 - (lt - N_IN - N_HOLD) / N_OUT, 3);

        // Later rectangles draw over earlier ones, so the outline goes first: the four neighbours
        // of the centre and of every arm pixel.
        for (int[] o : ARMS) px(tx + o[0], ty + o[1], N_OUTLINE, a);
        for (int[] d : ARMS) {
            for (int k = 1; k <= L; k++) {
                int x = tx + d[0] * k, y = ty + d[1] * k;
                for (int[] o : ARMS) px(x + o[0], y + o[1], N_OUTLINE, a);
            }
        }
        // The base cross and diagonals appear only once the arms are at least 3 long.
        if (L >= 3) {
            for (int[] d : ARMS) px(tx + d[0], ty + d[1], N_BASE, a);
            for (int[] d : DIAG) px(tx + d[0], ty + d[1], N_BASE_D, a);
        }
        for (int[] d : ARMS) {
            for (int k = 1; k <= L; k++) {
                // The last two pixels of each arm take the tip colour.
                px(tx + d[0] * k, ty + d[1] * k, k >= L - 1 ? N_TIP : N_ARM, a);
            }
        }
        // For the first 0.06 s of the hold, the centre is white for 0.03 s and then red.
        boolean hot = N_IN <= lt && lt < N_IN + 0.06;
        px(tx, ty, hot ? (lt < N_IN + 0.03 ? WHITE : TRAIL_RED) : WHITE, a);
    }

    static double step(double v, int n) {
        // Rounds v up to one of n levels and clamps to [0, 1]; the 1e-6 keeps exact multiples from
        // climbing a level, so step(2/3, 3) stays 0.667.
        return Math.max(0, Math.min(1, Math.ceil(v * n - 1e-6) / n));
    }

    private void px(double x, double y, int col, double a) {
        // Snaps to the nearest whole pixel before storing.
        quad(Math.rint(x), Math.rint(y), 1, 1, col, a);
    }

    private void quad(double x, double y, int w, int h, int col, double a) {
        // Fully transparent rectangles are skipped, so they never count toward `count`.
        if (a <= 0) return;
        int p = count * 8;
        if (p + 8 > out.length) out = Arrays.copyOf(out, out.length * 2);
        out[p]     = x;
        out[p + 1] = y;
        out[p + 2] = w;
        out[p + 3] = h;
        out[p + 4] = (col >> 16) & 0xFF;
        out[p + 5] = (col >> 8) & 0xFF;
        out[p + 6] = col & 0xFF;
        out[p + 7] = a;
        count++;
    }

    private void line(double fx0, double fy0, double fx1, double fy1, int col) {
        // All-octant Bresenham with dy kept negative; both endpoints are drawn and every pixel is
        // opaque.
        int x0 = (int) Math.rint(fx0), y0 = (int) Math.rint(fy0);
        int x1 = (int) Math.rint(fx1), y1 = (int) Math.rint(fy1);
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            quad(x0, y0, 1, 1, col, 1);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }
}
