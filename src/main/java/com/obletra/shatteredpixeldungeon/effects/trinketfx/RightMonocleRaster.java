package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Right monocle: a gold monocle glyph at the eye with a brief white glint,
 * followed by an expanding ring around the hero.
 */
public final class RightMonocleRaster extends TrinketFxRaster {

    static final int GOLD = 0xffd23c, RING = 0xfff0aa, WHITE = 0xffffff;

    static final Glyph
            MONO = Glyph.of(new String[]{
                    ".ggg.",
                    "g...g",
                    "g...g",
                    "g...g",
                    ".ggg."
            }, 'g', GOLD).outline(0x3a2a08),
            MONO_S = Glyph.of(new String[]{
                    ".g.",
                    "g.g",
                    ".g."
            }, 'g', GOLD).outline(0x3a2a08);

    private int ex, ey;                    // eye anchor
    private double cx, cy;                 // hero sprite centre (ring origin)

    public void reset(int eyeX, int eyeY, double centerX, double centerY) {
        ex = eyeX; ey = eyeY; cx = centerX; cy = centerY;
        count = 0;
    }

    /** Move the eye anchor. */
    public void anchor(int eyeX, int eyeY) { ex = eyeX; ey = eyeY; }

    /** Ring radius at {@code lt} (10 + 240·(lt − 0.12) px), {@code -1}
     *  outside [0.12, 0.48). */
    public static int ringRadius(double lt) {
        if (lt < 0.12 || lt >= 0.48) return -1;
        // The cast truncates. The radius is 10 at 0.12 and grows to 96 just before 0.48.
        return (int) (10 + 240 * (lt - 0.12));
    }

    /**
     * The end time 0.48 matches the point where ringRadius() returns -1.
     */
    @Override public double duration() { return 0.48; }

    @Override protected void draw(double lt) {
        // — the monocle glyph, with a white glint sweeping across it ——
        final double[] g = ghr(lt, 0.06, 0.14, 0.12);
        if (g != null) {
            final Glyph m = g[0] >= 1 ? MONO : MONO_S;
            // Integer halving centres the glyph: 5 / 2 = 2, so the 5×5 glyph spans the eye ±2.
            glyph(m, ex - m.w / 2, ey - m.h / 2, g[1]);
            if (0.06 <= lt && lt < 0.12) {
                // k steps 0, 1, 2 across 0.06–0.12 s, moving the two-pixel glint 1 px right every
                // 0.02 s.
                final int k = (int) ((lt - 0.06) / 0.02);
                px(ex - 1 + k, ey - 1, WHITE, 1.0);
                px(ex - 2 + k, ey, WHITE, 0.66);
            }
        }

        // — the expanding ring, fading in thirds —
        final int r = ringRadius(lt);
        if (r >= 0) {
            // Each third of the ring's 0.36 s gets its own alpha. min(2) keeps the index in range
            // if the division rounds up to 3 near lt = 0.48.
            final double a = RING_A[Math.min(2, (int) ((lt - 0.12) / 0.12))];
            ring(r, .75, RING, a);
            ring(r - 3, .6, GOLD, a * .4);
        }
    }

    private static final double[] RING_A = {1, 0.66, 0.33};

    /** One-pixel quads for every pixel within {@code tol} of the circle of
     *  radius {@code r} around the hero centre. */
    private void ring(int r, double tol, int col, double a) {
        final int x0 = (int) Math.floor(cx - r - 2),
                x1 = (int) Math.ceil(cx + r + 2),
                y0 = (int) Math.floor(cy - r - 2),
                y1 = (int) Math.ceil(cy + r + 2);
        // lo is clamped at 0. When r < tol, the r − tol < 0 test lets the centre pixels through
        // instead of cutting a hole.
        final double lo = Math.max(0, r - tol), hi = r + tol,
                lo2 = lo * lo, hi2 = hi * hi;
        for (int y = y0; y <= y1; y++) {
            final double dy = y - cy, dy2 = dy * dy;
            // A row at or beyond the outer radius cannot contain a ring pixel, so it is skipped
            // without scanning its columns.
            if (dy2 >= hi2) continue;
            for (int x = x0; x <= x1; x++) {
                final double dx = x - cx, d2 = dx * dx + dy2;
                if (d2 < hi2 && (r - tol < 0 || d2 > lo2)
                        && Math.abs(Math.sqrt(d2) - r) < tol)
                    quad(x, y, 1, 1, col, a);
            }
        }
    }

}
