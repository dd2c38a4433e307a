package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import java.util.Arrays;

/**
 * Base class for trinket effects drawn as a list of solid-colour quads.
 * Subclasses draw at a local time through a small set of primitives
 * (pixel, rect, line, glyph); each frame fills {@link #out} with
 * {@link #count} quads of eight doubles each.
 */
public abstract class TrinketFxRaster {

    /** Draw all layers. */
    public static final int ALL = 0;
    /** Ground layer. */
    public static final int GROUND = 1;
    /** Over layer. */
    public static final int OVER = 2;

    /** Quad output buffer; grows as needed. */
    public double[] out = new double[2048]; // [x, y, w, h, r, g, b, a] × count
    /**
     * Only the first count × 8 entries of out belong to the current frame.
     */
    public int count;
    private int layer = ALL;

    /** Whether this raster draws anything on the {@link #GROUND} layer. */
    public boolean hasGround() {
        return false;
    }

    /** Animation length. */
    public abstract double duration();

    /** Draw the animation at local time {@code t}. */
    protected abstract void draw(double t);

    /** Draws all layers at time {@code t}. */
    public final void frame(double t) {
        frame(t, ALL);
    }

    /** Draws only the requested layer at time {@code t}. */
    public final void frame(double t, int layer) {
        count = 0;
        this.layer = layer;
        // A time outside 0 up to duration() leaves zero quads. The layer is set before draw, so
        // on() sees it.
        if (t >= 0 && t < duration()) draw(t);
    }

    /** Whether this frame pass records the given layer. */
    protected final boolean on(int l) {
        // ALL records every layer. Subclasses wrap layered parts in on().
        return layer == ALL || layer == l;
    }

    // ---- Primitive vocabulary --------------------------------------------

    protected final void quad(double x, double y, double w, double h, int col, double a) {
        // Invisible or empty quads are not recorded.
        if (a <= 0 || w <= 0 || h <= 0) return;
        int p = count * 8;
        // The buffer starts at 2048 doubles, or 256 quads, and one doubling always fits the next
        // quad. out may be replaced, so read it after frame().
        if (p + 8 > out.length) out = Arrays.copyOf(out, out.length * 2);
        out[p] = x;
        out[p + 1] = y;
        out[p + 2] = w;
        out[p + 3] = h;
        // Channels stay 0 to 255, not normalised. Alpha is clamped to at most 1.
        out[p + 4] = (col >> 16) & 0xFF;
        out[p + 5] = (col >> 8) & 0xFF;
        out[p + 6] = col & 0xFF;
        out[p + 7] = Math.min(1.0, a);
        count++;
    }

    /** One pixel at the rounded position. */
    protected final void px(double x, double y, int col, double a) {
        // Math.rint rounds halves to even: 0.5 gives 0, 1.5 gives 2.
        quad(Math.rint(x), Math.rint(y), 1, 1, col, a);
    }

    protected final void rect(double x, double y, double w, double h, int col, double a) {
        quad(Math.rint(x), Math.rint(y), Math.rint(w), Math.rint(h), col, a);
    }

    /** Bresenham 1px line. */
    protected final void line(double fx0, double fy0, double fx1, double fy1, int col, double a) {
        int x0 = (int) Math.rint(fx0), y0 = (int) Math.rint(fy0);
        int x1 = (int) Math.rint(fx1), y1 = (int) Math.rint(fy1);
        // dy is kept negative so that e = dx + dy tracks the error for both axes. Example: (0,0)
        // to (3,1) emits 4 pixels.
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        for (int e = dx + dy; ; ) {
            quad(x0, y0, 1, 1, col, a);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * e;
            if (e2 >= dy) {
                e += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                e += dx;
                y0 += sy;
            }
        }
    }

    // ---- Glyphs: small bitmaps --------------------------------------------

    public static final class Glyph {
        public final int w, h;
        /**
         * -1 marks transparency, so colours must be non-negative.
         */
        public final int[] pix; // row-major; palette color, or -1 = transparent

        public Glyph(int w, int h, int[] pix) {
            this.w = w;
            this.h = h;
            this.pix = pix;
        }

        /** Builds a glyph from string rows and (char, color) pairs. */
        public static Glyph of(String[] rows, Object... pal) {
            // Every row must be at least as long as the first.
            int h = rows.length, w = rows[0].length();
            int[] p = new int[w * h];
            Arrays.fill(p, -1);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    char ch = rows[y].charAt(x);
                    for (int k = 0; k < pal.length; k += 2)
                        if ((char) pal[k] == ch) {
                            p[y * w + x] = (int) pal[k + 1];
                            break;
                        } // unknown char = transparent
                }
            return new Glyph(w, h, p);
        }

        /** Copy with a 1px outline (4-neighborhood) in the given color. */
        public Glyph outline(int col) {
            int W = w + 2, H = h + 2;
            int[] o = new int[W * H];
            Arrays.fill(o, -1);
            int[][] d = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if (pix[y * w + x] >= 0)
                        for (int[] v : d) o[(y + 1 + v[1]) * W + x + 1 + v[0]] = col;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if (pix[y * w + x] >= 0) o[(y + 1) * W + x + 1] = pix[y * w + x];
            return new Glyph(W, H, o);
        }

        /** Horizontal mirror. */
        public Glyph flipped() {
            int[] o = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) o[y * w + x] = pix[y * w + (w - 1 - x)];
            return new Glyph(w, h, o);
        }
    }

    /** Draws the glyph in its own colors at alpha {@code a}. */
    protected final void glyph(Glyph g, double x, double y, double a) {
        drawGlyph(g, x, y, a, -1);
    }

    /**
     * Draws the glyph's silhouette: every non-transparent pixel uses
     * {@code col}, transparent pixels stay transparent.
     */
    protected final void glyphSolid(Glyph g, double x, double y, int col, double a) {
        drawGlyph(g, x, y, a, col);
    }

    private void drawGlyph(Glyph g, double fx, double fy, double a, int solid) {
        if (a <= 0) return;
        int x = (int) Math.rint(fx), y = (int) Math.rint(fy);
        for (int j = 0; j < g.h; j++)
            for (int i = 0; i < g.w; ) { // merge runs of same-colored pixels
                int c = g.pix[j * g.w + i]; // into a single quad
                if (c < 0) {
                    i++;
                    continue;
                }
                if (solid >= 0) c = solid;
                int k = i + 1;
                while (k < g.w && g.pix[j * g.w + k] >= 0 && (solid >= 0 || g.pix[j * g.w + k] == c))
                    k++;
                quad(x + i, y + j, k - i, 1, c, a);
                i = k;
            }
    }

    // ---- Shared timing helpers -------------------------------------------

    /** Rounds {@code v} up to a multiple of {@code 1/n}, clamped to 0..1. */
    public static double step(double v, int n) {
        // Example: v 0.34 with n 3 gives 2/3. The 1e-6 keeps exact multiples such as 1/3 from
        // rounding up to the next step.
        return Math.max(0, Math.min(1, Math.ceil(v * n - 1e-6) / n));
    }

    private static final double[] FADE = {0.66, 0.33, 0.15};

    /** 3-step fade: full until {@code start}, then 0.66 / 0.33 / 0.15, then 0. */
    public static double fade3(double lt, double start, double dur) {
        if (lt < start) return 1.0;
        double q = (lt - start) / dur;
        // q is in 0 to 1 here, so the index is 0 to 2.
        return q >= 1 ? 0 : FADE[(int) (q * 3)];
    }

    /**
     * Grow/hold/release curve returning {@code {scale, alpha}}: scale grows
     * over {@code grow}, holds for {@code hold}, then alpha steps down over
     * {@code out}. Returns null before the start and after the end.
     */
    public static double[] ghr(double lt, double grow, double hold, double out) {
        if (lt < 0) return null;
        if (lt < grow) return new double[]{lt / grow, 1.0};
        if (lt < grow + hold) return new double[]{1.0, 1.0};
        double q = (lt - grow - hold) / out;
        if (q >= 1) return null;
        return new double[]{1.0, FADE[(int) (q * 3)]};
    }
}
