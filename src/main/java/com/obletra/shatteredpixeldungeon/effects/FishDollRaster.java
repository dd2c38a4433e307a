package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

/**
 * A splash animation encoded as per-frame rasters: a puddle ring pulses out,
 * two-pixel droplets arc outward along eight rays and settle as dim marks, a short
 * crown rises at the emit point, and optional dotted trails are drawn between
 * recorded start and end points.
 *
 * <p>Pure data: frame output depends only on (t, layer) and data set up through
 * reset()/setVisibility() and the trail calls.
 */
public final class FishDollRaster {

    // Timeline (seconds).
    public static final double RING = 0.28;
    public static final double CROWN = 0.10;
    public static final double FLIGHT = 0.30;
    public static final double PUDDLE_DIM = 0.60;
    public static final double PUDDLE_END = 0.80;
    public static final double TRAIL_FULL = 0.30;
    public static final double TRAIL_END = 0.45;

    public static final int DROPS = 16;

    // Layer selection for frame(): GROUND holds the ring, droplets and trails,
    // OVER holds the crown, ALL emits both.
    public static final int ALL = 0;
    public static final int GROUND = 1;
    public static final int OVER = 2;

    // Palette.
    static final int CREST = 0xDCF5FF, MID = 0x5BC1E3, DEEP = 0x2878AA;
    // Crown profile: columns at relative offsets (rx, height) from cx, standing just above cy.
    private static final int[][] CROWN_COLS = { {-3, 2}, {-1, 3}, {1, 3}, {3, 2} };
    // Droplet kinds (outward reach, hop height): every ray carries one of each.
    private static final int[][] DROP_KIND = { {22, 6}, {32, 10} };

    /** Output quads: 8 doubles each — x, y, w, h (frame px), r, g, b (0-255), alpha. */
    public double[] out = new double[4096];
    public int count;

    private int cx, cy;
    private final double[] jitter = new double[DROPS];
    private int trails;
    private int[] tsx = new int[4], tsy = new int[4];
    private int[] tex = new int[4], tey = new int[4];
    private double[] tt0 = new double[4]; // t at trail start; -1 = not started yet

    // Optional fog mask: visible cells. When set, every pixel that falls on an
    // unseen cell is dropped.
    private boolean[] vis;
    private int visX0, visY0, visW, visH, tile = 16;

    /**
     * Set up one splash: the emit point (frame px), the per-droplet angle
     * jitter (16 values, radians), and clears any recorded trails and the fog mask.
     */
    public void reset(final int centerX, final int centerY, final double[] jitter) {
        this.cx = centerX;
        this.cy = centerY;
        // A non-null jitter array must hold at least DROPS values; null gives every droplet its
        // exact ray angle.
        for (int i = 0; i < DROPS; i++) this.jitter[i] = jitter != null ? jitter[i] : 0;
        trails = 0;
        vis = null;
        count = 0;
    }

    /** Mask all output to the visible cells (tile px). */
    public void setVisibility(final int cellX0, final int cellY0, final int w, final int h,
            final boolean[] visible, final int tileSize) {
        this.visX0 = cellX0;
        this.visY0 = cellY0;
        this.visW = w;
        this.visH = h;
        this.vis = visible;
        this.tile = tileSize;
    }

    /** Register a trail starting (and, until trailEnd, ending) at (startX,startY). Returns its id. */
    public int addTrail(final int startX, final int startY) {
        if (trails == tsx.length) {
            // Capacity starts at 4 and doubles, so n is never zero.
            final int n = trails * 2;
            tsx = Arrays.copyOf(tsx, n); tsy = Arrays.copyOf(tsy, n);
            tex = Arrays.copyOf(tex, n); tey = Arrays.copyOf(tey, n); tt0 = Arrays.copyOf(tt0, n);
        }
        // The end starts equal to the start, so a trail with no trailEnd call draws a single dot.
        tsx[trails] = tex[trails] = startX;
        tsy[trails] = tey[trails] = startY;
        // A trail records nothing until trailStart; until then it is neither drawn nor waited on
        // by finished().
        tt0[trails] = -1;
        return trails++;
    }

    public void trailStart(final int i, final double t0) { tt0[i] = t0; }

    public boolean trailStarted(final int i) { return tt0[i] >= 0; }

    public void trailEnd(final int i, final int x, final int y) {
        tex[i] = x;
        tey[i] = y;
    }

    public int trailCount() { return trails; }

    /** Animation length excluding trails. */
    public static double baseDuration() { return Math.max(RING, PUDDLE_END + 0.02) + 0.010; }

    /** True once the splash and every started trail have fully ended. */
    public boolean finished(final double t) {
        if (t < baseDuration()) return false;
        for (int i = 0; i < trails; i++) {
            // Only started trails can hold the animation open; a registered but unstarted trail
            // never blocks it.
            if (tt0[i] >= 0 && t - tt0[i] < TRAIL_END) return false;
        }
        return true;
    }

    /** Expanding-ring radius in frame px at time t (ease-out-quad, 5 to 30 over RING). */
    static int ringRadius(final double t) {
        final double p = t / RING;
        // Valid only for t in [0, RING]: p = 0 gives 5, p = 0.5 gives 23.75 → 24, and p = 1 gives
        // 30. Past RING the quadratic would shrink again.
        return (int) Math.rint(5 + 25 * (1 - (1 - p) * (1 - p)));
    }

    /** Build the full frame into {@link #out}/{@link #count}. */
    public void frame(final double t) {
        frame(t, ALL);
    }

    /** As {@link #frame(double)}, but emit only one {@link #GROUND}/{@link #OVER} layer. */
    public void frame(final double t, final int layer) {
        count = 0;
        if (t < 0) return;
        final boolean ground = layer != OVER, over = layer != GROUND;

        // Puddle: three-ring expanding circle, alpha holds then drops.
        if (ground && t < RING) {
            final double p = t / RING;
            final int r = ringRadius(t);
            // Alpha halves at 70% of RING, about 0.196 s.
            final double a = p < 0.7 ? 1.0 : 0.5;
            circle(r, CREST, a);
            // The inner rings need enough radius that r - 1 and r - 4 stay distinct, positive
            // circles; r > 10 keeps the deep ring at radius 7 or more.
            if (r > 7) circle(r - 1, MID, a);
            if (r > 10) circle(r - 4, DEEP, 0.5 * a);
        }

        // Flight: two-pixel droplets hop outward along eight rays (far kind slightly
        // delayed), then rest as a dim mark that fades before PUDDLE_END.
        for (int k = 0; ground && k < 8; k++) {
            for (int j = 0; j < 2; j++) {
                // Eight rays × two kinds = 16 slots, matching DROPS.
                final double ang = k * Math.PI / 4 + jitter[k * 2 + j];
                final int dist = DROP_KIND[j][0], hop = DROP_KIND[j][1];
                // The far kind (j = 1) starts 0.02 s later, so it also lands and fades 0.02 s
                // later.
                final double lt = t - j * 0.02;
                if (lt < 0) continue;
                if (lt < FLIGHT) {
                    final double p = lt / FLIGHT;
                    final double x = cx + Math.cos(ang) * dist * p;
                    // The hop term peaks at p = 0.5 with exactly hop px of lift (4 × 0.25).
                    // Vertical reach is squashed ×0.85 to match the puddle circle.
                    final double y = cy + Math.sin(ang) * dist * p * 0.85 - hop * 4 * p * (1 - p);
                    final int ix = (int) Math.rint(x);
                    quad(ix, (int) Math.rint(y), 2, 1, CREST, 1);
                    quad(ix, (int) Math.rint(y + 1), 2, 1, MID, 1);
                } else if (lt < PUDDLE_END) {
                    // Landed droplet held at full reach, dimming after PUDDLE_DIM.
                    final double x = cx + Math.cos(ang) * dist;
                    final double y = cy + Math.sin(ang) * dist * 0.85;
                    // The mark stays until lt reaches PUDDLE_END, so the far kind ends at t =
                    // 0.82.
                    quad((int) Math.rint(x - 1), (int) Math.rint(y), 2, 1, DEEP,
                            lt < PUDDLE_DIM ? 0.60 : 0.30);
                }
            }
        }

        // Crown: short columns rising at the emit point right at the start.
        if (over && t < CROWN) {
            // Each column spans cy - h - 1 to cy - 2, so its base sits one pixel above cy.
            for (final int[] c : CROWN_COLS) quad(cx + c[0], cy - c[1] - 1, 1, c[1], CREST, 1);
        }

        // Trails: dotted line, full alpha until TRAIL_FULL, then faint until TRAIL_END.
        for (int i = 0; ground && i < trails; i++) {
            if (tt0[i] < 0) continue;
            final double lt = t - tt0[i];
            // The test is strict at lt = 0, so nothing is drawn at the exact start instant.
            if (!(lt > 0 && lt < TRAIL_END)) continue;
            dottedLine(tsx[i], tsy[i], tex[i], tey[i], MID, lt < TRAIL_FULL ? 0.50 : 0.25);
        }
    }

    private boolean visibleAt(final int x, final int y) {
        if (vis == null) return true;
        // floorDiv keeps pixels left of or above the origin in negative cells instead of rounding
        // them toward zero. tile must not be zero.
        final int gx = Math.floorDiv(x, tile) - visX0, gy = Math.floorDiv(y, tile) - visY0;
        // vis is row-major and must hold at least visW × visH entries; cells outside the window
        // count as unseen.
        return gx >= 0 && gy >= 0 && gx < visW && gy < visH && vis[gy * visW + gx];
    }

    /**
     * Axis rect in frame px with alpha a. Under a fog mask, larger rects are split
     * into single pixels so each one is checked against the mask on its own.
     */
    private void quad(final int x, final int y, final int w, final int h, final int rgb, final double a) {
        if (a <= 0 || w <= 0 || h <= 0) return;
        if (vis != null) {
            // Splitting keeps the visible pixels of a rect that straddles the fog edge.
            if (w > 1 || h > 1) {
                for (int yy = y; yy < y + h; yy++)
                    for (int xx = x; xx < x + w; xx++) quad(xx, yy, 1, 1, rgb, a);
                return;
            } else if (!visibleAt(x, y)) return;
        }
        final int p = count * 8;
        // Each quad adds 8 slots and the buffer is never smaller than 8, so one doubling always
        // makes room.
        if (p + 8 > out.length) out = Arrays.copyOf(out, out.length * 2);
        out[p] = x;
        out[p + 1] = y;
        out[p + 2] = w;
        out[p + 3] = h;
        out[p + 4] = (rgb >> 16) & 0xFF;
        out[p + 5] = (rgb >> 8) & 0xFF;
        out[p + 6] = rgb & 0xFF;
        out[p + 7] = a;
        count++;
    }

    /** Midpoint circle of radius r (8-way symmetric), vertically squashed ×0.85. */
    private void circle(final int r, final int rgb, final double a) {
        int x = r, y = 0, d = 1 - r;
        // Octant points, deduplicated (x == y or y == 0 collide in plain Bresenham) so
        // alpha never stacks where they overlap.
        final long[] pts = new long[16 * (r + 2)];
        int n = 0;
        while (x >= y) {
            final int[][] oct = { {x, y}, {y, x}, {-y, x}, {-x, y}, {-x, -y}, {-y, -x}, {y, -x}, {x, -y} };
            for (final int[] o : oct) {
                // Offsets are biased by 1024 and packed 20 bits apart, so radii must stay well
                // below 1024. A negative r yields no points, and r = 0 yields a single point.
                final long key = (long) (o[0] + 1024) << 20 | (o[1] + 1024);
                boolean dup = false;
                for (int i = 0; i < n; i++) if (pts[i] == key) { dup = true; break; }
                if (!dup) pts[n++] = key;
            }
            y++;
            if (d < 0) {
                d += 2 * y + 1;
            } else {
                x--;
                d += 2 * (y - x) + 1;
            }
        }
        for (int i = 0; i < n; i++) {
            final int ox = (int) (pts[i] >> 20) - 1024, oy = (int) (pts[i] & 0xFFFFF) - 1024;
            quad(cx + ox, (int) Math.rint(cy + oy * 0.85), 1, 1, rgb, a);
        }
    }

    /** Dotted line (every other pixel) between two points, Bresenham-stepped 1px quads. */
    private void dottedLine(int x0, int y0, final int x1, final int y1, final int rgb, final double a) {
        final int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        final int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        for (int i = 0; ; i++) {
            // Only even steps are plotted: the start is always drawn, the end only when the step
            // count is even.
            if (i % 2 == 0) quad(x0, y0, 1, 1, rgb, a);
            if (x0 == x1 && y0 == y1) break;
            final int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }
}
