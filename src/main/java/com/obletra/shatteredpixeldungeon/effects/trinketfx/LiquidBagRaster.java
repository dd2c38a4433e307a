package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Liquid bag toss: a drop arcs from the hand to the target cell, then a wet
 * ring spreads and splash droplets scatter up and fall back.
 */
public final class LiquidBagRaster extends TrinketFxRaster {

    public static final double FLIGHT   = 0.22;    // toss, hand → cell

    // ---- palette ----
    static final int BLUE   = 0x4488FF;
    static final int PALE   = 0xCFE8FF;

    public static final double GRASS_END = 0.23;
    static final int TRAIL = 0x6AA8FF;
    /** The thrown drop. */
    static final TrinketFxRaster.Glyph DROP  = TrinketFxRaster.Glyph.of(new String[]{
            ".b.",
            "bwb",
            "bbb"},
            'b', BLUE, 'w', PALE);
    static final int RING = 0x9CCFFF;
    private static final int[] RING_R = {2, 4, 6, 6, 6, 6};   // ring radius per 0.06s

    private double sx, sy, tx, ty;                    // hand → landing point

    public void reset(double handX, double handY, double cx, double cy) {
        sx = handX;
        sy = handY;
        tx = cx;
        // The drop lands 3px below the cell center.
        ty = cy + 3.0;
        count = 0;
    }

    public static double grassStart(int i) {
        // the first cell starts just after landing, the others 0.1s later
        return FLIGHT + (i == 0 ? 0.02 : 0.12);
    }
    public static int grassRows(double t) {
        if (t < 0.00) return 0;
        // Steps of 0.05s through 5, 10 and then 16 rows, the full tile height.
        return t < 0.05 ? 5 : t < 0.10 ? 10 : 16;
    }
    public static boolean grassTipFlash(double t) {
        return 0.15 <= t && t < GRASS_END;
    }

    @Override public double duration() {
        // 0.22 flight + 0.50 splash = 0.72s.
        return 0.72;
    }

    @Override protected void draw(double time) {
        // ---- toss: the drop on an arc with a short trail ----
        if (time < FLIGHT) {
            double p = time / FLIGHT;
            double x = sx + (tx - sx) * p;
            // 88p(1-p) peaks at 22px above the straight line at p 0.5.
            double y = sy + (ty - sy) * p - 88 * p * (1 - p);
            glyph(DROP, x - 1, y - 1, 1);
            for (int k = 1; k <= 2; k++) {
                // Each trail point lags 0.07 of the flight and is clamped at the hand.
                double pp = Math.max(0, p - 0.07 * k);
                px(sx + (tx - sx) * pp, sy + (ty - sy) * pp - 88 * pp * (1 - pp),
                        TRAIL, 0.66 / k);
            }
        }

        double rel   = time - FLIGHT;

        // ---- wet ring ----
        if (0 <= rel && rel < 0.36) {
            // Radius steps every 0.06s through 2, 4 and 6, then holds 6.
            int r = RING_R[Math.min(5, (int)(rel / 0.06))];
            double a = fade3(rel, 0.18, 0.18);
            ellipse(r, a);
        }

        // ---- splash droplets ----
        if (0 <= rel && rel < 0.50) {
            double a = fade3(rel, 0.30, 0.20);
            for (int i = 0; i < SPLASH_V.length; i++) {
                // Motion stops at 0.30s, and the droplets hold there while they fade until 0.50s.
                double l2 = Math.min(rel, 0.30);
                double x = tx + SPLASH_V[i][0] * l2;
                double y = ty + SPLASH_V[i][1] * l2 + 130 * l2 * l2;
                // droplets stop just below the landing point
                y = Math.min(y, ty + 2 + (i % 2));
                rect(x, y, 2, 1, TRAIL, a);
            }
        }
    }

    // splash base velocities (px/s)
    private static final int[][] SPLASH_V = {
            {-30,-60}, {30,-60}, {-16,-80}, {16,-80}
    };

    /** A ring on the ellipse of radius r, half as tall as wide, centered on the landing point. */
    private void ellipse(int r, double alpha) {
        if (alpha <= 0) return;
        // The scan box pads the radius by 3px on every side.
        int x0 = (int) Math.floor(tx) - r - 3;
        int x1 = (int) Math.ceil(tx) + r + 3;
        int y0 = (int) Math.floor(ty) - r - 3;
        int y1 = (int) Math.ceil(ty) + r + 3;
        double ry = r * 0.5;
        // band tolerance shrinks as the ring grows
        double band = 1.6 / r;
        for (int py = y0; py <= y1; py++) {
            for (int pxi = x0; pxi <= x1; pxi++) {
                double u = (pxi - tx) / r, v = (py - ty) / ry;
                if (Math.abs(u * u + v * v - 1) < band) { quad(pxi, py, 1, 1, RING, alpha); }
            }
        }
    }
}
