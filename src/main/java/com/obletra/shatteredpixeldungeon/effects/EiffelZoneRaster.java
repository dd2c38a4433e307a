package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

/**
 * Rasterizes the Eiffel zone (grid lines, frame, tower sprite and step trails) into flat
 * quads: x, y, w, h, r, g, b, alpha per entry of out[].
 */
public final class EiffelZoneRaster {

    public static final double T_LAND = 0.12;       // s: tower lands
    public static final double T_BUILT = 1.0;
    public static final double FADE_STEP = 0.07;    // s per dissolve stage
    /**
     * Alpha multipliers for the dissolve stages, each lasting FADE_STEP. After the last stage
     * frame() draws nothing, so doneAt() is endAt + 0.07 * 3 = endAt + 0.21.
     */
    public static final double[] FADE_STEPS = {0.66, 0.33, 0.15};

    static final int YELLOW = 0xFFEE00, WHITE = 0xFFFFFF, DARK = 0x3A2E00, DUST = 0xB0A890, BEACON = 0xFF3030, BLACK = 0x000000;

    private static final int TS = 16;               // px per tile
    /**
     * Holds 8 doubles per quad, so 512 quads fit at first. rect() doubles the array when it is
     * full.
     */
    public double[] out = new double[64*64];
    public int count;

    private int bx0, by0, bx1, by1;                 // combined area rect, inclusive
    private int cx, cy;                             // zone center
    private int cols, rows, ci, cj;
    private int[] tower;                            // sprite frame ARGB, null for no tower
    private int towerW, towerH;
    private double endAt = -1;                      // >=0 once ended: drives the dissolve
    static final double STEP_LIFE = 0.36;
    private double[] stepT = new double[8];
    private int[] stepXY = new int[32];
    private int stepN;

    /** Sets the zone area and tower sprite, and clears the end time, steps and output. */
    public void reset(int x0, int y0, int cols, int rows, int ci, int cj, int[] towerArgb, int towerW, int towerH) {
        this.cols = Math.max(1, cols); this.rows = Math.max(1, rows);
        this.ci = ci;    this.cj = cj;
        bx0 = x0; by0 = y0;
        // Bounds are inclusive. With x0 = 0 and cols = 3, bx1 is 47.
        bx1 = x0 + this.cols * TS - 1; by1 = y0 + this.rows * TS - 1;
        // This is the pixel center of tile (ci, cj). With x0 = 0 and ci = 1, cx is 24.
        cx = x0 + ci * TS + TS / 2; cy = y0 + cj * TS + TS / 2;
        tower = towerArgb; this.towerW = towerW; this.towerH = towerH;
        endAt = -1; stepN = 0; count = 0;
    }

    /** Marks the zone as ended at time t; the dissolve starts from there. Only the first call counts. */
    public void end(double t) { if (endAt < 0) endAt = t; }

    public boolean ended() { return endAt >= 0; }

    /** time from which nothing more will be drawn */
    public double doneAt() { return endAt < 0 ? Double.POSITIVE_INFINITY : endAt + FADE_STEP * FADE_STEPS.length; }

    /**
     * Records a one-tile step from (fx, fy) to (tx, ty), drawn as a white line with an arrow head
     * for STEP_LIFE seconds. Expired steps are dropped first.
     */
    public void addStep(double t, int fx, int fy, int tx, int ty) {
        // Only moves of exactly 16 px in Manhattan distance are kept. A full diagonal tile move
        // (16 + 16) is rejected.
        if (Math.abs(fx - tx) + Math.abs(fy - ty) != TS) return;
        int w = 0;
        // Live steps are compacted in place, keeping their order. Since w <= i, a copy never
        // overwrites an unread entry.
        for (int i = 0; i < stepN; i++) if (t < stepT[i] + STEP_LIFE) {
            stepT[w] = stepT[i];
            System.arraycopy(stepXY, 4*i, stepXY, 4*w, 4);
            w++;
        }
        stepN = w;
        // The arrays grow only when every stored step is still alive. stepXY needs 4 ints per
        // step, hence stepN * 8 for twice the steps.
        if (stepN == stepT.length) {
            stepT = Arrays.copyOf(stepT, stepN * 2);
            stepXY = Arrays.copyOf(stepXY, stepN * 8);
        }
        stepT[stepN] = t;
        stepXY[4*stepN] = fx; stepXY[4*stepN+1] = fy;
        stepXY[4*stepN+2] = tx; stepXY[4*stepN+3] = ty;
        stepN++;
    }

    public int centerX() { return cx; }
    public int centerY() { return cy; }
    public int left() { return bx0; }
    public int top() { return by0; }
    public int right() { return bx1; }
    public int bottom() { return by1; }

    /**
     * Clamps g to at most 1 and truncates. For example, reach(0.5, 40) gives 20.
     */
    private static int reach(double g, int full) { return (int)(Math.min(1, g) * full); }

    /** Rasterize the zone at time t into out[], clearing previous contents.
        Post-end times draw the dissolve */
    public void frame(double t) {
        count = 0;
        double m = 1;
        if (endAt >= 0) {
            // s is negative before endAt and is clamped to stage 0 below. With t - endAt = 0.15, s
            // = 2 and m = 0.15. At 0.21 or later, s = 3 and the frame stays empty.
            int s = (int)Math.floor((t - endAt) / FADE_STEP);
            if (s >= FADE_STEPS.length) return;
            m = FADE_STEPS[Math.max(0, s)];
        }
        if (t >= T_LAND) {
            double lt = t - T_LAND;
            // Distances stop one pixel short of the border so the grid never overdraws the frame
            // line.
            int up = cy - (by0 + 1), down = by1 - cy, lf = cx - (bx0 + 1), rt = bx1 - cx; // center to inner border
            int fullV = Math.max(up, down), fullH = Math.max(lf, rt);
            int n = Math.max(cols, rows);
            for (int k = 0; k < n; k++) for (int pass = 0; pass < 2; pass++) {
                boolean col = pass == 0;            // vertical line through column k, else horizontal through row k
                if (!(col ? k < cols : k < rows)) continue;
                int ring = Math.abs(k - (col ? ci : cj));
                boolean main = ring == 0;
                // Lines farther from the center line appear later. Ring 2 starts 0.20 s after
                // landing.
                double born = main ? 0 : 0.10 + 0.05*ring;
                if (lt < born) continue;
                int full = col ? fullV : fullH;
                // The center lines grow to full length in 0.10 s, the others in 0.08 s after they
                // appear.
                int r = main ? reach(lt / 0.10, full) : reach((lt - born) / 0.08, full);
                boolean fresh = lt - born < 0.12;
                double a = (fresh ? 0.9 : 0.30) * m;// brighter when just built
                int colr = fresh && main ? WHITE : YELLOW;
                int lo = -Math.min(r, col ? up : lf), hi = Math.min(r, col ? down : rt);
                int line = col ? bx0 + k*TS + TS/2 : by0 + k*TS + TS/2;// position of the line
                for (int d = lo; d <= hi; d++) {
                    // Draws 2 px and skips 2 px. floorDiv keeps this rhythm unbroken across d = 0:
                    // d = 0, 1 are drawn, while -1, -2 and 2, 3 are skipped.
                    if ((Math.floorDiv(d, 2) & 1) != 0) continue;
                    if (main && Math.abs(d) < 3) continue;             // gap around the center
                    if (col) px(line, cy + d, colr, a); else px(cx + d, line, colr, a);
                }
            }
        }
        // The labeled block lets the corner brackets and tick marks wait until the frame has fully
        // grown.
        if (t >= T_LAND + 0.10) assemble: {
            // g runs from 0 to 1 over 0.18 s, starting 0.10 s after landing.
            double g = Math.min(1, (t - T_LAND - 0.10) / 0.18);
            // snap the grow position onto the integer grid, otherwise the frame lines would pop
            int hl = (int)Math.rint((cx - bx0) * g), hr = (int)Math.rint((bx1 + 1 - cx) * g);
            int vu = (int)Math.rint((cy - by0) * g), vd = (int)Math.rint((by1 + 1 - cy) * g);
            double a = m;
            // A dark line sits one pixel outside each yellow border line. At g = 1, hl + hr spans
            // bx0..bx1 exactly.
            rect(cx - hl, by0 - 1, hl + hr, 1, DARK, 0.8*m); rect(cx - hl, by0, hl + hr, 1, YELLOW, a);
            rect(cx - hl, by1 + 1, hl + hr, 1, DARK, 0.8*m); rect(cx - hl, by1, hl + hr, 1, YELLOW, a);
            rect(bx0 - 1, cy - vu, 1, vu + vd, DARK, 0.8*m); rect(bx0, cy - vu, 1, vu + vd, YELLOW, a);
            rect(bx1 + 1, cy - vu, 1, vu + vd, DARK, 0.8*m); rect(bx1, cy - vu, 1, vu + vd, YELLOW, a);
            if (g < 1) break assemble;
            // Each entry is a corner plus the direction pointing inward. It draws a 5 px bracket
            // one pixel inside that corner.
            int[][] k = {{bx0,by0,1,1}, {bx1,by0,-1,1}, {bx0,by1,1,-1}, {bx1,by1,-1,-1}};
            for (int[] c : k) for (int s = 0; s < 5; s++) {
                px(c[0] + c[2]*s, c[1] + c[3], YELLOW, a);
                px(c[0] + c[2], c[1] + c[3]*s, YELLOW, a);
            }
            int n = Math.max(cols, rows);
            for (int s = 0; s < n; s++) {
                // Tick marks at each tile center on the inner edge of the frame.
                if (s < cols) { int p = bx0 + TS/2 + s*TS; px(p, by0+1, YELLOW, a); px(p, by1-1, YELLOW, a); }
                if (s < rows) { int p = by0 + TS/2 + s*TS; px(bx0+1, p, YELLOW, a); px(bx1-1, p, YELLOW, a); }
            }
        }
        // step trails
        for (int i = 0; i < stepN; i++) {
            double s0 = stepT[i];
            // Expired steps are only removed by addStep, so they are skipped here.
            if (t < s0 || t >= s0 + STEP_LIFE) continue;
            // Alpha is 1.0 for the first 0.20 s, 0.6 until 0.28 s, and 0.3 until STEP_LIFE.
            double a = (t < s0 + 0.20 ? 1.0 : t < s0 + 0.28 ? 0.6 : 0.3) * m;
            int fx = stepXY[4*i], fy = stepXY[4*i+1], tx = stepXY[4*i+2], ty = stepXY[4*i+3];
            int dx = Integer.signum(tx - fx), dy = Integer.signum(ty - fy);
            // The +1 is needed because both endpoints are drawn. A 16 px horizontal step gives a
            // 17x1 quad.
            rect(Math.min(fx, tx), Math.min(fy, ty), Math.abs(tx-fx) + 1, Math.abs(ty-fy) + 1, WHITE, a);
            for (int k = 1; k <= 2; k++) {
                // At 1 and 2 px behind the target, pixels offset sideways by the same amount form
                // a V.
                int bxk = tx - dx*k, byk = ty - dy*k;   // arrow head pixels behind the target
                if (dx == 0) { px(bxk - k, byk, WHITE, a); px(bxk + k, byk, WHITE, a); }
                else { px(bxk, byk - k, WHITE, a); px(bxk, byk + k, WHITE, a); }
            }
        }
        // tower sprite drops in until it lands
        int ty = cy - 13 - (t >= T_LAND ? 0 : (int)Math.rint(14*(1-t/T_LAND)*(1-t/T_LAND)));
        int tx0 = cx - 6;
        if (tower != null) {
            // The shadow is drawn first, one pixel lower, so the sprite covers all of it except
            // its bottom edge.
            sprite(tx0, ty + 1, 0.5*m, true);   // shadow
            sprite(tx0, ty, m, false);
        }
        // Dust shows only from landing until t = 0.20.
        if (t >= T_LAND && t < 0.20) for (int k = 7; k <= 9; k++) {
            px(cx-k, cy+3, DUST, m); px(cx+k-1, cy+3, DUST, m);
        }
        // The beacon is lit during even quarter-seconds.
        if (t >= T_LAND && (int)(t/0.25) % 2 == 0) { px(cx-1, ty-1, BEACON, m); px(cx, ty-1, BEACON, m); }
    }

    private void sprite(int x, int y, double alpha, boolean solidBlack) {
        for (int j = 0; j < towerH; j++) for (int i = 0; i < towerW; i++) {
            int c = tower[j*towerW + i], ai = c >>> 24 & 0xFF;
            if (ai != 0) px(x + i, y + j, solidBlack ? BLACK : c & 0xFFFFFF, alpha * ai / 255.0);
        }
    }

    // extends the previous quad when the pixel continues it in the same color and alpha
    private void px(int x, int y, int col, double a) {
        if (a <= 0) return;
        if (count > 0) {
            int p = (count - 1) * 8;
            // Only the last quad is merged into. Color and alpha must match exactly. A 1x1 quad
            // can grow in either direction, but after that only along its axis.
            if (out[p+7] == a && (int)out[p+4] == (col >> 16 & 0xFF)
                    && (int)out[p+5] == (col >> 8 & 0xFF) && (int)out[p+6] == (col & 0xFF)) {
                int qx = (int)out[p], qy = (int)out[p+1], qw = (int)out[p+2], qh = (int)out[p+3];
                if (qh == 1 && qy == y && qx + qw == x) { out[p+2] = qw + 1; return; }
                if (qw == 1 && qx == x && qy + qh == y) { out[p+3] = qh + 1; return; }
            }
        }
        rect(x, y, 1, 1, col, a);
    }

    private void rect(int x, int y, int w, int h, int col, double a) {
        if (w <= 0 || h <= 0 || a <= 0) return;
        if ((count + 1) * 8 > out.length) out = Arrays.copyOf(out, out.length * 2);
        int p = count * 8;
        out[p] = x; out[p+1] = y; out[p+2] = w; out[p+3] = h;
        out[p+4] = col >> 16 & 0xFF; out[p+5] = col >> 8 & 0xFF; out[p+6] = col & 0xFF;
        out[p+7] = a;
        count++;
    }
}
