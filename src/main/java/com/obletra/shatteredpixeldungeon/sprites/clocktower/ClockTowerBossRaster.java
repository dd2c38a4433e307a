/*
 * Rasterizes boss-fight effects on the CPU into two packed-RGBA pixel layers, groundPx and overPx,
 * each W×H pixels and starting at world row WORLD_Y0. The constructor builds per-pixel bridge,
 * grate-slot and statue masks from ClockTowerBossLevel.layout(), then a fixed, depth-sorted swarm
 * of page specs. The public draw methods read those masks and composite shapes through putPx and
 * blendPx, which take world coordinates, subtract WORLD_Y0 and clip. Output depends on call order,
 * since each blend lands on what earlier calls wrote, and clearBuffers resets both layers. Many
 * methods share the same scratch arrays, so calls must not interleave across threads.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;

import java.util.Arrays;
import java.util.Random;

/**
 * CPU rasterizer — all bitmap + paper kinematics for Caspian (pixel-exact masks, no mesh).
 */
public class ClockTowerBossRaster {

    /**
     * Layout geometry in pixels: a map row is TILE pixels tall, and the buffers cover only layout
     * rows from ROW_START up to but not including ROW_END. With these values W = 16×23 = 368, H =
     * 16×22 = 352 and WORLD_Y0 = 96. World y 96..447 maps to buffer rows 0..351, while world x
     * maps to buffer columns directly.
     */
    public static final int TILE = 16;
    public static final int MAP_W = 23;
    public static final int ROW_START = 6;
    public static final int ROW_END = 28;
    /**
     * WORLD_Y0 equals TILE × ROW_START, so a world y divided by TILE is the layout row index. The
     * tile-based methods and the statue lookup rely on this.
     */
    public static final int WORLD_Y0 = 16 * ROW_START;
    public static final int W = TILE * MAP_W;
    public static final int H = TILE * (ROW_END - ROW_START);

    /**
     * Packs red into the top byte and alpha into the lowest, so rgba(255, 0, 0, 255) is
     * 0xFF0000FF. Each channel is masked to 8 bits, so out-of-range inputs wrap instead of
     * saturating; callers clamp first where that matters.
     */
    public static int rgba(int r, int g, int b, int a) {
        return ((r & 255) << 24) | ((g & 255) << 16) | ((b & 255) << 8) | (a & 255);
    }

    /**
     * Fixed palette for the clock hub and hands; the brass shades run from darkest to the
     * near-white tone used at the hub centre.
     */
    private static final int C_DARK_IRON = rgba(28, 28, 36, 255);
    private static final int C_STONE_MID = rgba(134, 131, 138, 255);
    private static final int C_STONE_LT = rgba(161, 157, 159, 255);
    private static final int C_BRASS_DK = rgba(74, 63, 47, 255);
    private static final int C_BRASS_0 = rgba(107, 92, 67, 255);
    private static final int C_BRASS_1 = rgba(138, 120, 86, 255);
    private static final int C_BRASS_2 = rgba(168, 149, 109, 255);
    private static final int C_BRASS_HI = rgba(196, 178, 138, 255);
    private static final int C_BRASS_LIT = rgba(226, 223, 216, 255);

    /**
     * RGBA pixel buffers.
     */
    public final int[] groundPx = new int[W * H];
    /**
     * Both layers are row-major with index (worldY − WORLD_Y0) × W + worldX. groundPx receives
     * shadows, telegraphs and marks that belong under actors; overPx receives effects that belong
     * above them. Both are public and are written in place.
     */
    public final int[] overPx = new int[W * H];

    /**
     * Geometry masks (precomputed).
     */
    private final boolean[] solidBridgeMask = new boolean[W * H];
    /**
     * A pixel in grateSlotMask is always also set in solidBridgeMask, and the chain code treats
     * such pixels as see-through. statueTileMask is indexed per tile over the whole layout, ty ×
     * MAP_W + tx, sized for 34 layout rows and not offset by ROW_START.
     */
    private final boolean[] grateSlotMask = new boolean[W * H];
    private final boolean[] statueTileMask = new boolean[MAP_W * 34];

    // Scratch
    private final float[] shadowBufA = new float[64 * 36];
    /**
     * Reusable scratch. The two float buffers hold the soft beam shadow mask, whose size is capped
     * at 46×46 = 2116 cells, below 64×36 = 2304. The six-entry arrays hold the six vertices of one
     * page, rotated in 3D and projected to 2D. polyX/polyY and ribbonX/ribbonY hold outlines for
     * fillPoly, scanHits holds one scanline's edge crossings, and streamX/streamY hold ribbon
     * centre lines. No method may keep these values across another draw call.
     */
    private final float[] shadowBufB = new float[64 * 36];
    private final float[] tmpX3 = new float[6];
    private final float[] tmpY3 = new float[6];
    private final float[] tmpZ3 = new float[6];
    private final float[] tmpX2 = new float[6];
    private final float[] tmpY2 = new float[6];
    private final float[] polyX = new float[64];
    private final float[] polyY = new float[64];
    private final float[] scanHits = new float[64];
    private final float[] ribbonX = new float[64];
    private final float[] ribbonY = new float[64];
    private final float[] streamX = new float[24];
    private final float[] streamY = new float[24];

    /**
     * One page of the summon torrent. tier ranks size and depth; delay and life are seconds before
     * the torrent's 1.25 and 1.35 scaling; ang is the launch direction in radians and dist the
     * travel in pixels. hw/hh are half extents and bend the fold depth, and spread picks the
     * deeper open-book crease. rx0..rz0 and wrx..wrz are the starting rotation and spin rates,
     * swirl and fall the sideways sway and downward drift, and zOrd the sort key.
     */
    private static final class BookPageSpec {
        int tier;
        float delay, life, ang, dist, hw, hh, bend;
        boolean spread;
        float rx0, ry0, rz0, wrx, wry, wrz, swirl, fall, zOrd;
    }

    /**
     * Built once from a fixed seed, so the swarm is identical on every run and every summon. It is
     * sorted by zOrd, so iterating it draws back to front.
     */
    private final BookPageSpec[] pageSwarm;

    /**
     * The two build steps are independent: the masks read the level layout, and the swarm uses
     * only its own seeded generator.
     */
    public ClockTowerBossRaster() {
        buildGeometryMasks();
        pageSwarm = buildBookPageSwarm();
    }

    // ─── math ─────────────────────────────────────────────────────────────

    public static float clamp(float v, float lo, float hi) {
        // A NaN v fails both comparisons and is returned unchanged.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static float lerp(float a, float b, float t) {
        // Not clamped: t outside 0..1 extrapolates, e.g. lerp(10, 20, 1.5) = 25. Values from
        // easeOutBack that exceed 1 overshoot through it.
        return a + (b - a) * t;
    }

    public static float smoothstep(float t) {
        // 3t² − 2t³, with the input clamped first so callers can pass raw ratios like (p − .15) /
        // .85 that run past 0..1. t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
        t = clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    public static float smootherstep(float t) {
        // Quintic 6t⁵ − 15t⁴ + 10t³, with zero slope and zero curvature at both ends. t = 0.25
        // gives about 0.1035, flatter at the start than smoothstep.
        t = clamp(t, 0f, 1f);
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    public static float easeOutExpo(float t) {
        // 1 − 2^(−10t) alone would stop near 0.999 at t = 1, so t = 1 returns exactly 1. t = 0.1
        // already gives 0.5, so most of the motion happens in the first fifth.
        t = clamp(t, 0f, 1f);
        return t >= 1f ? 1f : (float) (1 - Math.pow(2, -10 * t));
    }

    public static float easeOutBack(float t, float s) {
        // Shifting t to t − 1 makes the curve 0 at t = 0 and exactly 1 at t = 1, but above 1 in
        // between. With s = 1.2 and t = 0.8 it gives about 1.03; walls and fans use this to
        // overshoot before settling.
        t = clamp(t, 0f, 1f) - 1f;
        return 1 + (s + 1) * t * t * t + s * t * t;
    }

    public static float hermite(float p0, float m0, float p1, float m1, float t) {
        // Cubic Hermite segment from p0 to p1, with end tangents m0 and m1 per unit of t; t is not
        // clamped. The beam path uses it so neighbouring segments can share both position and
        // speed at their joins.
        float t2 = t * t, t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * p0 + (t3 - 2 * t2 + t) * m0
                + (-2 * t3 + 3 * t2) * p1 + (t3 - t2) * m1;
    }

    public static void bridgeEdgesPx(float wyPx, float[] out) {
        // Input is a world pixel y. Layout rows 13 through 19 get the wider span from 126 to 242
        // px; every other row gets 142 to 226 px. Left goes to out[0] and right to out[1], so out
        // needs two entries.
        float ty = wyPx / TILE;
        if (ty >= 13f && ty < 20f) {
            out[0] = TILE * 7.875f;
            out[1] = TILE * 15.125f;
        } else {
            out[0] = TILE * 8.875f;
            out[1] = TILE * 14.125f;
        }
    }

    // ─── geometry masks ───────────────────────────────────────────────────

    private void buildGeometryMasks() {
        // Every layout row must have at least MAP_W characters, since each column is read with
        // charAt. Statue tiles are recorded for every row, but pixel masks are built only for rows
        // ROW_START..ROW_END−1, the rows the buffers cover.
        String[] layout = ClockTowerBossLevel.layout();
        int mapH = layout.length;
        for (int ty = 0; ty < mapH; ty++) {
            String row = layout[ty];
            for (int tx = 0; tx < MAP_W; tx++) {
                char ch = row.charAt(tx);
                if (ch == 'S') statueTileMask[ty * MAP_W + tx] = true;

                // This check comes after the statue step, so statues outside the pixel band are
                // still recorded for the clock-hand test.
                if (ty < ROW_START || ty >= ROW_END) continue;
                // These characters count as bridge stone. Any other character leaves its pixels
                // unset unless the rim rule below fills them, and the shadow, light and aura
                // methods draw only on set pixels.
                boolean isBridgeStone = ch == '.' || ch == ',' || ch == 'P' || ch == 'S' || ch == 'G' || ch == '=';
                boolean isGrate = ch == '=';
                if (!isBridgeStone) continue;

                int y0 = (ty - ROW_START) * TILE, x0 = tx * TILE;
                for (int dy = 0; dy < TILE; dy++) {
                    int by = y0 + dy;
                    for (int dx = 0; dx < TILE; dx++) {
                        int bx = x0 + dx;
                        int idx = by * W + bx;
                        solidBridgeMask[idx] = true;
                        if (isGrate) {
                            // Four slots, each two pixels wide, at tile columns 2–3, 6–7, 10–11
                            // and 13–14 and rows 1–14. The grate's top and bottom pixel rows
                            // therefore stay solid.
                            boolean inSlot = dy >= 1 && dy <= 14
                                    && ((dx >= 2 && dx <= 3) || (dx >= 6 && dx <= 7)
                                    || (dx >= 10 && dx <= 11) || (dx >= 13 && dx <= 14));
                            if (inSlot) grateSlotMask[idx] = true;
                        }
                    }
                }
                // A stone tile next to a space tile gets its solid area grown two pixels into the
                // gap on that side. The rim then counts as bridge for shadows and for hiding the
                // chain. The bounds checks stop writes past the buffer's left and right edges.
                if (tx > 0 && row.charAt(tx - 1) == ' ') {
                    for (int dy = 0; dy < TILE; dy++) {
                        int by = y0 + dy;
                        if (x0 - 1 >= 0) solidBridgeMask[by * W + (x0 - 1)] = true;
                        if (x0 - 2 >= 0) solidBridgeMask[by * W + (x0 - 2)] = true;
                    }
                }
                if (tx + 1 < MAP_W && row.charAt(tx + 1) == ' ') {
                    for (int dy = 0; dy < TILE; dy++) {
                        int by = y0 + dy;
                        if (x0 + TILE < W) solidBridgeMask[by * W + (x0 + TILE)] = true;
                        if (x0 + TILE + 1 < W) solidBridgeMask[by * W + (x0 + TILE + 1)] = true;
                    }
                }
            }
        }
    }

    private BookPageSpec[] buildBookPageSwarm() {
        // Fixed seed, so every run yields the same specs. The three tiers fill the array in order:
        // 8 hero pages, 24 mid pages and 18 small ones. That is exactly 50, so idx ends at
        // arr.length.
        Random rng = new Random(20261204L);
        BookPageSpec[] arr = new BookPageSpec[50];
        int idx = 0;
        // Each hero row is {ang, dist, hw, hh, spread flag, delay}, with the flag counting as true
        // above 0.5. For these pages only life, bend, rotation, spin and drift are randomized.
        float[][] heroes = {
                {-0.82f, 118, 6.2f, 4.8f, 1, 0},
                {-0.46f, 142, 6.8f, 5.2f, 1, 0.02f},
                {-0.18f, 162, 7.2f, 5.4f, 1, 0.01f},
                {0.08f, 168, 7.4f, 5.6f, 1, 0.03f},
                {0.34f, 154, 6.6f, 5.0f, 1, 0.02f},
                {0.64f, 134, 6.0f, 4.6f, 0, 0.04f},
                {-0.62f, 92, 5.6f, 4.4f, 0, 0.05f},
                {0.22f, 112, 6.4f, 4.8f, 1, 0.06f}};
        for (float[] hs : heroes) {
            BookPageSpec p = new BookPageSpec();
            p.tier = 2;
            p.ang = hs[0]; p.dist = hs[1]; p.hw = hs[2]; p.hh = hs[3]; p.spread = hs[4] > .5f; p.delay = hs[5];
            // bend comes out negative about 30% of the time, folding the page the other way.
            p.life = 1.18f + randRange(rng, 0f, .22f); p.bend = randRange(rng, 2.2f, 3.6f) * (rng.nextFloat() > .3f ? 1f : -1f);
            p.rx0 = randRange(rng, -1.2f, 1.2f); p.ry0 = randRange(rng, -1.5f, 1.5f); p.rz0 = p.ang + randRange(rng, -.4f, .4f);
            p.wrx = randRange(rng, 5.2f, 9.2f) * randSign(rng); p.wry = randRange(rng, 6f, 11f) * randSign(rng); p.wrz = randRange(rng, 2.4f, 5.5f) * randSign(rng);
            p.swirl = randRange(rng, -14f, 14f); p.fall = randRange(rng, 6f, 14f); p.zOrd = 20f + randRange(rng, 0f, 12f);
            arr[idx++] = p;
        }
        for (int i = 0; i < 24; i++) {
            // Mid pages are spaced evenly in angle from −1.12 to 1.06 rad, with small jitter.
            // Their reach shrinks by the factor 1.12 − 0.3|ang|: a page at ang 0 goes 1.12× its
            // random distance, one at ang 1 only 0.82×.
            float u = i / 23f;
            BookPageSpec p = new BookPageSpec();
            p.tier = 1;
            p.ang = lerp(-1.12f, 1.06f, u) + randRange(rng, -.07f, .07f); p.dist = randRange(rng, 68f, 148f) * (1.12f - .3f * Math.abs(p.ang));
            p.delay = randRange(rng, 0f, .14f); p.life = randRange(rng, .88f, 1.28f); p.hw = randRange(rng, 3.6f, 5.2f); p.hh = randRange(rng, 3f, 4.3f);
            // Every third mid page (i = 0, 3, …, 21, eight in all) is an open spread.
            p.bend = randRange(rng, 1.4f, 2.8f) * randSign(rng); p.spread = i % 3 == 0;
            p.rx0 = randRange(rng, -3.1f, 3.1f); p.ry0 = randRange(rng, -3.1f, 3.1f); p.rz0 = p.ang + randRange(rng, -.6f, .6f);
            p.wrx = randRange(rng, 6.5f, 12.5f) * randSign(rng); p.wry = randRange(rng, 7f, 13.5f) * randSign(rng); p.wrz = randRange(rng, 3f, 7f) * randSign(rng);
            p.swirl = randRange(rng, -18f, 18f); p.fall = randRange(rng, 8f, 20f); p.zOrd = 5f + randRange(rng, 0f, 12f);
            arr[idx++] = p;
        }
        for (int i = 0; i < 18; i++) {
            BookPageSpec p = new BookPageSpec();
            // Small pages get fully random angles and rotation, later delays and faster falls. As
            // tier 0 they never get the spread crease or text lines.
            p.tier = 0;
            p.ang = randRange(rng, -1.35f, 1.25f); p.dist = randRange(rng, 42f, 126f); p.delay = randRange(rng, 0.04f, 0.24f);
            p.life = randRange(rng, 1.1f, 1.52f); p.hw = randRange(rng, 2.4f, 3.5f); p.hh = randRange(rng, 2f, 3f);
            p.bend = randRange(rng, 0.9f, 1.8f) * randSign(rng); p.spread = false;
            p.rx0 = randRange(rng, -3.1f, 3.1f); p.ry0 = randRange(rng, -3.1f, 3.1f); p.rz0 = randRange(rng, -3.1f, 3.1f);
            p.wrx = randRange(rng, 5.0f, 10.5f) * randSign(rng); p.wry = randRange(rng, 6f, 12f) * randSign(rng); p.wrz = randRange(rng, 2.5f, 6.0f) * randSign(rng);
            // The zOrd ranges keep the tiers apart: small pages fall in [−10, 0), mid pages in [5,
            // 17) and hero pages in [20, 32). After sorting, all small pages come first and all
            // hero pages last, so heroes draw on top.
            p.swirl = randRange(rng, -16f, 16f); p.fall = randRange(rng, 12f, 24f); p.zOrd = -10f + randRange(rng, 0f, 10f);
            arr[idx++] = p;
        }
        // The sort compares only zOrd; given the ranges above, tiers never interleave.
        Arrays.sort(arr, (a, b) -> Float.compare(a.zOrd, b.zOrd));
        return arr;
    }

    private static float randRange(Random r, float lo, float hi) {
        // Uniform in [lo, hi), since nextFloat returns a value in [0, 1).
        return lo + r.nextFloat() * (hi - lo);
    }

    private static float randSign(Random r) {
        // Returns ±1 with equal odds; multiplying the spin rates by it makes pages rotate either
        // way.
        return r.nextBoolean() ? 1f : -1f;
    }

    /**
     * Sets every pixel of both layers to 0, fully transparent. Without this, each draw blends onto
     * the previous frame.
     */
    public void clearBuffers() {
        Arrays.fill(groundPx, 0);
        Arrays.fill(overPx, 0);
    }

    // ─── pixel primitives ─────────────────────────────────────────────────

        private void putPx(int[] buf, int wx, int wy, int col) {
        // Overwrites the pixel, alpha included, with no blending. x is used as the column directly
        // and y is shifted by WORLD_Y0; points outside the buffer are dropped silently.
        int lx = wx;
        int ly = wy - WORLD_Y0;
        if (lx < 0 || lx >= W || ly < 0 || ly >= H) return;
        buf[ly * W + lx] = col;
    }

    private void blendPx(int[] buf, int wx, int wy, int col) {
        int lx = wx;
        int ly = wy - WORLD_Y0;
        if (lx < 0 || lx >= W || ly < 0 || ly >= H) return;
        // Source-over compositing of straight (non-premultiplied) RGBA in integer maths. Alpha 0
        // leaves the pixel alone, and alpha 255 or an empty destination copies col as is.
        // Otherwise output alpha is sa + da(255 − sa)/255, and each channel is the alpha-weighted
        // mix divided by it. Example: white at alpha 128 over opaque black gives oa = 128 + 127 =
        // 255 and red = 255·128/255 = 128.
        int sa = col & 255;
        if (sa <= 0) return;
        int idx = ly * W + lx;
        if (sa >= 255) { buf[idx] = col; return; }
        int dst = buf[idx];
        int da = dst & 255;
        if (da == 0) { buf[idx] = col; return; }
        int sr = (col >>> 24) & 255, sg = (col >>> 16) & 255, sb = (col >>> 8) & 255;
        int dr = (dst >>> 24) & 255, dg = (dst >>> 16) & 255, db = (dst >>> 8) & 255;
        int invSa = 255 - sa;
        int oa = sa + (da * invSa / 255);
        if (oa <= 0) return;
        int or = (sr * sa + dr * da * invSa / 255) / oa;
        int og = (sg * sa + dg * da * invSa / 255) / oa;
        int ob = (sb * sa + db * da * invSa / 255) / oa;
        buf[idx] = rgba(Math.min(255, or), Math.min(255, og), Math.min(255, ob), Math.min(255, oa));
    }

    /** Blends into the ground layer only where the bridge doesn't cover it (off-bridge or grate slots). */
    private void blendUnderChainPx(int wx, int wy, int col) {
        // Uses the same world-to-buffer mapping and clipping as blendPx. Because solid stone
        // outside the slots is skipped, a link under a grate shows only through the slot pixels.
        int by = wy - WORLD_Y0;
        if (wx < 0 || wx >= W || by < 0 || by >= H) return;
        int idx = by * W + wx;
        if (solidBridgeMask[idx] && !grateSlotMask[idx]) return;
        blendPx(groundPx, wx, wy, col);
    }

    private void drawThickLine(int[] buf, float x0, float y0, float x1, float y1, int col, int width) {
        // Lines with alpha 4 or less are skipped. The segment is sampled at steps + 1 points,
        // where steps = ceil(length × 1.4) and at least 1, so a zero-length line still stamps
        // once. Width 1 or less stamps single pixels; wider lines stamp a disc of radius width/2,
        // at least 0.5. Samples overlap, so a translucent colour blends onto the same pixel
        // several times and ends more opaque than its alpha. A 10 px line gives 15 samples over 11
        // columns.
        int a = col & 255;
        if (a <= 4) return;
        float dx = x1 - x0, dy = y1 - y0;
        float dist = (float) Math.hypot(dx, dy);
        int steps = Math.max(1, (int) Math.ceil(dist * 1.4f));
        float r = Math.max(0.5f, width * 0.5f);
        int ir = (int) Math.ceil(r);
        float r2 = r * r;
        for (int i = 0; i <= steps; i++) {
            float u = i / (float) steps;
            int cx = Math.round(x0 + dx * u), cy = Math.round(y0 + dy * u);
            if (width <= 1) blendPx(buf, cx, cy, col);
            else {
                for (int oy = -ir; oy <= ir; oy++)
                    for (int ox = -ir; ox <= ir; ox++)
                        if (ox * ox + oy * oy <= r2 + 0.35f) blendPx(buf, cx + ox, cy + oy, col);
            }
        }
    }

    private void fillRect(int[] buf, float x0, float y0, float x1, float y1, int col) {
        // Both corners are rounded to whole pixels and the fill is inclusive, so fillRect(x − 1, y
        // − 1, x, y) covers a 2×2 block. Corner order does not matter.
        int ix0 = Math.round(Math.min(x0, x1)), ix1 = Math.round(Math.max(x0, x1));
        int iy0 = Math.round(Math.min(y0, y1)), iy1 = Math.round(Math.max(y0, y1));
        for (int y = iy0; y <= iy1; y++) for (int x = ix0; x <= ix1; x++) blendPx(buf, x, y, col);
    }

    private void drawSmoothPolylineRibbon(int[] buf, float[] xs, float[] ys, int nPts, float halfWidth,
                                          boolean taperEnds, int col) {
        // Needs at least two points, a half width above 0.15 and alpha above 4. Only the first 30
        // points are used, so the outline of up to 60 vertices fits the 64-entry ribbon arrays.
        if (nPts < 2 || halfWidth <= 0.15f || (col & 255) <= 4) return;
        int count = Math.min(nPts, 30);
        for (int i = 0; i < count; i++) {
            float tx, ty;
            // The tangent uses one-sided differences at the ends and a central difference inside.
            // The normal is the tangent turned 90°, with the length floored at 0.001 so repeated
            // points do not divide by zero.
            if (i == 0) {
                tx = xs[1] - xs[0];
                ty = ys[1] - ys[0];
            } else if (i == count - 1) {
                tx = xs[count - 1] - xs[count - 2];
                ty = ys[count - 1] - ys[count - 2];
            } else {
                tx = xs[i + 1] - xs[i - 1];
                ty = ys[i + 1] - ys[i - 1];
            }
            float ln = Math.max(0.001f, (float) Math.hypot(tx, ty));
            float nx = -ty / ln, ny = tx / ln;
            float s = i / (float) (count - 1);
            // When tapered, the half width is halfWidth × (0.2 + 0.8·sin πs): 20% at both ends and
            // full at the middle.
            float hw = taperEnds ? halfWidth * (0.2f + 0.8f * (float) Math.sin(s * Math.PI)) : halfWidth;
            // Left-side points fill the outline forward and right-side points fill it backward
            // from the far end, so the 2·count vertices form one closed loop.
            ribbonX[i] = xs[i] + nx * hw;
            ribbonY[i] = ys[i] + ny * hw;
            ribbonX[count * 2 - 1 - i] = xs[i] - nx * hw;
            ribbonY[count * 2 - 1 - i] = ys[i] - ny * hw;
        }
        fillPoly(buf, ribbonX, ribbonY, count * 2, col, 0);
    }

        private void fillQuad(int[] buf, float[] xs, float[] ys, int fillCol, int outlineCol) {
        // Fills a four-vertex polygon with fillPoly; xs and ys need at least four entries.
        fillPoly(buf, xs, ys, 4, fillCol, outlineCol);
    }

        private void fillPoly(int[] buf, float[] xs, float[] ys, int n, int fillCol, int outlineCol) {
        // Scanline fill using the even-odd rule, which also handles self-crossing outlines, plus
        // an optional one-pixel outline. Rows are limited to the buffer's world range, so
        // off-screen parts cost no work.
        if (n < 3) return;
        float minY = ys[0], maxY = ys[0];
        for (int i = 1; i < n; i++) { if (ys[i] < minY) minY = ys[i]; if (ys[i] > maxY) maxY = ys[i]; }
        int iy0 = Math.max(WORLD_Y0, (int) Math.floor(minY));
        int iy1 = Math.min(WORLD_Y0 + H - 1, (int) Math.ceil(maxY));

        if ((fillCol & 255) > 3) {
            for (int y = iy0; y <= iy1; y++) {
                // Each row is tested at its pixel centre. The half-open test (one end ≤ py, the
                // other > py) counts a shared vertex once and never counts a horizontal edge, so
                // crossings pair up. Crossings beyond 64 in one row are dropped.
                float py = y + 0.5f;
                int hits = 0;
                for (int e = 0; e < n; e++) {
                    int ne = (e + 1 == n) ? 0 : e + 1;
                    float yA = ys[e], yB = ys[ne];
                    if ((yA <= py && yB > py) || (yB <= py && yA > py)) {
                        float t = (py - yA) / (yB - yA);
                        if (hits < scanHits.length) scanHits[hits++] = xs[e] + (xs[ne] - xs[e]) * t;
                    }
                }
                // Insertion sort suffices for the few crossings a row usually has.
                for (int i = 1; i < hits; i++) {
                    float v = scanHits[i]; int j = i - 1;
                    while (j >= 0 && scanHits[j] > v) { scanHits[j + 1] = scanHits[j]; j--; }
                    scanHits[j + 1] = v;
                }
                // Each span runs from the floor of its left crossing to the ceil of its right one,
                // widening it by up to a pixel so thin shapes stay visible. Columns are clamped to
                // the buffer.
                for (int p = 0; p + 1 < hits; p += 2) {
                    int ix0 = Math.max(0, (int) Math.floor(scanHits[p]));
                    int ix1 = Math.min(W - 1, (int) Math.ceil(scanHits[p + 1]));
                    for (int x = ix0; x <= ix1; x++) blendPx(buf, x, y, fillCol);
                }
            }
        }
        // The outline draws only when its alpha exceeds 6, so passing 0 turns it off; the fill
        // needs alpha above 3.
        if ((outlineCol & 255) > 6) {
            for (int e = 0; e < n; e++) {
                int ne = (e + 1 == n) ? 0 : e + 1;
                drawThickLine(buf, xs[e], ys[e], xs[ne], ys[ne], outlineCol, 1);
            }
        }
    }

    private static int brighten(int col, float g) {
        // Adds a warm tint scaled by g: up to 95, 86 and 64 on red, green and blue, capped at 255,
        // with alpha kept. C_BRASS_1 (138, 120, 86) at g = 1 becomes (233, 206, 150). g of 0.001
        // or less returns col unchanged.
        if (g <= 0.001f) return col;
        int r = Math.min(255, (int) ((col >>> 24) & 255) + (int) (95 * g));
        int gr = Math.min(255, (int) ((col >>> 16) & 255) + (int) (86 * g));
        int b = Math.min(255, (int) ((col >>> 8) & 255) + (int) (64 * g));
        return rgba(r, gr, b, col & 255);
    }

    // ─── public FX API ────────────────────────────────────────────────────

    /** Override the roman clock dial hands with sharp dynamic geometry. */
    public void drawDynamicClockHands(float hrDeg, float minDeg, float glint, float shockGlint, boolean impactFrame) {
        // The dial centre is world pixel (184, 264), the middle of tile (11, 16). Both hands are
        // stamped first, then the hub disc overwrites their bases with putPx, then the shock glint
        // and impact flash blend on top. Angles are degrees clockwise from 12 o'clock. The hour
        // hand is 29 px long, the minute hand 40 px.
        float cx = TILE * 11.5f, cy = TILE * 16.5f;
        drawOneClockHand(groundPx, cx, cy, hrDeg, 29f, 2.3f, 0.7f, glint);
        drawOneClockHand(groundPx, cx, cy, minDeg, TILE * 2.5f, 1.8f, 0.6f, glint);
        for (int py = (int) cy - TILE; py < (int) cy + TILE; py++)
            for (int pxx = (int) cx - TILE; pxx < (int) cx + TILE; pxx++) {
                float dx = pxx + 0.5f - cx, dy = py + 0.5f - cy;
                float r = (float) Math.hypot(dx, dy);
                // Only a 32×32 box is scanned. The hub has radius 9.2: a brass rim from 7.2, a
                // stone ring from 3.2, and a brass core with a lit centre under 1.8. The (−dx −
                // dy) tests light the upper-left half.
                if (r >= 9.2f) continue;
                int col;
                if (r >= 7.2f) { col = brighten((-dx - dy) > 0 ? C_BRASS_HI : C_BRASS_0, glint * 0.6f); }
                else if (r >= 3.2f) { col = ((-dx - dy) > -2f) ? C_STONE_LT : C_STONE_MID; }
                else { col = brighten(r < 1.8f ? C_BRASS_LIT : C_BRASS_1, glint); }
                putPx(groundPx, pxx, py, col);
            }
        // The glint blends into a 160×160 box around the dial, but only on the ring 44–53 px out
        // and within 9.5 px of the hub. The sheen term peaks on the diagonal where dx + dy = 0 and
        // reaches zero about 45 px from it. Alpha is shockGlint × 160 × (0.45 to 1.10), capped at
        // 220 and skipped at 10 or less.
        if (shockGlint > 0.02f) {
            for (int py = (int) cy - TILE * 5; py < (int) cy + TILE * 5; py++)
                for (int pxx = (int) cx - TILE * 5; pxx < (int) cx + TILE * 5; pxx++) {
                    float dx = pxx + 0.5f - cx, dy = py + 0.5f - cy;
                    float r = (float) Math.hypot(dx, dy);
                    if ((r >= 44f && r <= 53f) || r <= 9.5f) {
                        float sheen = Math.max(0, 1f - Math.abs((dx + dy) * 0.022f));
                        float boost = shockGlint * (0.45f + 0.65f * sheen);
                        int a = Math.min(220, (int) (boost * 160f));
                        if (a > 10) blendPx(groundPx, pxx, py, rgba(255, 242, 206, a));
                    }
                }
        }
        // The impact frame goes to overPx, above everything in the ground layer. It draws a nearly
        // opaque hub and a bright arc on the ring where −dx + dy exceeds 12, the lower-left side,
        // ramping to full over the next 30 px. Both hands are then drawn again above the flash,
        // thinner and at a fixed glint of 1.2.
        if (impactFrame) {
            for (int py = (int) cy - TILE * 5; py < (int) cy + TILE * 5; py++)
                for (int pxx = (int) cx - TILE * 5; pxx < (int) cx + TILE * 5; pxx++) {
                    float dx = pxx + 0.5f - cx, dy = py + 0.5f - cy;
                    float r = (float) Math.hypot(dx, dy);
                    if (r <= 8.8f) blendPx(overPx, pxx, py, rgba(255, 252, 238, r <= 6.8f ? 245 : 195));
                    else if (r >= 44.5f && r <= 48.2f && (-dx + dy) > 12f) {
                        float w = clamp((-dx + dy - 12f) / 30f, 0, 1);
                        blendPx(overPx, pxx, py, rgba(255, 250, 224, (int) (245 * w)));
                    }
                }
            drawOneClockHand(overPx, cx, cy, hrDeg, 29f, 1.9f, 0.6f, 1.2f);
            drawOneClockHand(overPx, cx, cy, minDeg, TILE * 2.5f, 1.5f, 0.5f, 1.2f);
        }
    }

    private void drawOneClockHand(int[] buf, float cx, float cy, float angleDeg, float length,
                                  float wBase, float wTip, float glint) {
        // Subtracting 90° turns the clock angle into screen maths with y pointing down: 0° gives
        // (0, −1), straight up, and 90° gives (1, 0), right. (nx, ny) is the perpendicular used to
        // sweep across the hand's width.
        double rad = Math.toRadians(angleDeg - 90);
        float ux = (float) Math.cos(rad), uy = (float) Math.sin(rad);
        float nx = -uy, ny = ux;
        int maxStep = (int) length;
        // The hand starts 8 px from the centre, inside the hub that is painted afterwards, and t
        // runs 0..1 from there to the tip. The max(1, …) guards lengths of 9 or less.
        for (int step = 8; step <= maxStep; step++) {
            float t = (step - 8f) / Math.max(1f, length - 8f);
            float hw = wBase * (1f - t) + wTip * t;
            // Adds a diamond-shaped bulge near 72% of the length: +1.7 px at t = 0.72, falling to
            // 0 at 0.64 and at 0.80.
            if (t >= 0.64f && t <= 0.80f) hw += 1.7f * (1f - Math.abs(t - 0.72f) / 0.08f);
            int sLo = (int) (-hw - 1), sHi = (int) (hw + 1);
            for (int s = sLo; s <= sHi; s++) {
                int hx = Math.round(cx + ux * step + nx * s);
                int hy = Math.round(cy + uy * step + ny * s);
                // Pixels over statue tiles are skipped, so hands pass behind statues. World x and
                // y divided by TILE give the layout tile directly, because the buffer offset is a
                // whole number of tiles.
                int tx = hx / TILE, ty = hy / TILE;
                if (tx >= 0 && tx < MAP_W && ty >= 0 && ty < 34 && statueTileMask[ty * MAP_W + tx]) continue;
                float de = Math.abs(s);
                if (de <= hw) {
                    // A dark one-pixel drop shadow is placed down-right, only within 33.5 px of
                    // the centre. The core is highlighted on the s ≤ 0 side, and the outermost
                    // rows use dark brass.
                    if (Math.hypot(hx + 1 - cx, hy + 1 - cy) < 33.5f)
                        putPx(buf, hx + 1, hy + 1, C_DARK_IRON);
                    int col = de <= Math.max(.6f, hw - 1f)
                            ? brighten(s <= 0 ? C_BRASS_HI : C_BRASS_2, glint)
                            : brighten(C_BRASS_DK, glint * .4f);
                    putPx(buf, hx, hy, col);
                }
            }
        }
    }

    /** Quality shadows for the two Act 1 summon beams. */
    public void drawAct1NaturalShadows(float tau, float fadeMul) {
        // Nothing is drawn at a fade of 0.01 or less. The left beam is drawn first, then the right
        // one, whose delay is applied inside evalAct1State.
        if (fadeMul <= 0.01f) return;
        drawOneAct1Shadow(tau, -1, fadeMul);
        drawOneAct1Shadow(tau, 1, fadeMul);
    }

    /**
     * Evaluates crystal-beam state before speed / shadow derivatives. Seams in the visual
     * arc create seams in the shadow motion, so everything is derived from this function.
     */
    private void evalAct1State(float tau, int side, float[] outXYAD) {
        // Times are in the caller's tau units, and the right beam runs 0.38 behind the left. The
        // output is in tile units: x, y, altitude factor and density. When the beam's local time
        // is outside (0, 2.05), only out[0] is set, to NaN, so callers must check it before
        // reading the rest.
        final float beamLead = 0.38f;
        final float descentEnd = 0.78f;
        final float hoverEnd = 1.36f;
        final float liftEnd = 2.05f;
        float tLoc = tau - (side > 0 ? beamLead : 0f);
        if (tLoc <= 0f || tLoc >= liftEnd) { outXYAD[0] = Float.NaN; return; }
        float stillY = side > 0 ? 21.0f - .45f : 21.0f;
        float y, xOff, altZ, density;
        // Descent runs from 0 to 0.78, hover to 1.36 and lift to 2.05, and the joins match in both
        // value and speed. The descent ends at stillY + .38 with tangent −0.663 over 0.78, which
        // is −0.85 per unit time; the hover starts there with −0.493 over 0.58, also −0.85. The
        // hover ends at −0.261/0.58 = −0.45, the same rate at which the lift starts
        // (−0.3105/0.69).
        if (tLoc < descentEnd) {
            float s = tLoc / descentEnd;
            y = hermite(26.85f, -8.969999f, stillY + .38f, -.663f, s);
            // The x offset eases from 3.25 to 1.32 tiles within the first 56% of the descent and
            // then holds. Altitude eases from 1.75 to 1, and density from 0 to 1, within local
            // time 0.34.
            float sx = clamp(s / .56f, 0, 1);
            xOff = lerp(3.25f, 1.32f, 1f - (float) Math.pow(1f - sx, 2.05f));
            float inU = smootherstep(tLoc / .34f);
            altZ = lerp(1.75f, 1f, inU); density = inU;
        } else if (tLoc < hoverEnd) {
            float s = (tLoc - descentEnd) / .58f;
            y = hermite(stillY + .38f, -.493f, stillY, -.26099998f, s);
            xOff = lerp(1.32f, 1.66f, smootherstep(s));
            altZ = 1f; density = 1f;
        } else {
            float s = (tLoc - hoverEnd) / .69f;
            y = hermite(stillY, -.3105f, stillY - .16f, -.1035f, s);
            // During the lift the beam drifts out to an offset of 3.81 tiles. Altitude climbs to
            // 1.9 and density falls to 0, both starting 22% into the lift.
            xOff = 1.66f + 2.15f * (float) Math.pow(s, 1.48f);
            float outU = smootherstep((s - .22f) / .78f);
            altZ = lerp(1f, 1.9f, outU); density = 1f - outU;
        }

        // The beams are mirrored about x = 11.5 tiles, the dial's column. The right beam also
        // hovers 0.45 tile higher on screen (stillY 20.55 against 21).
        outXYAD[0] = 11.5f + side * xOff;
        outXYAD[1] = y;
        outXYAD[2] = altZ;
        outXYAD[3] = density;
    }

    private final float[] act1Cur = new float[4];
    private final float[] act1Nxt = new float[4];
    private final float[] act1Prv = new float[4];

    /**
     * Builds a soft elliptic shadow for one beam in scratch, blurs it and blends it onto bridge
     * pixels of groundPx. act1Cur, act1Nxt and act1Prv are scratch as well.
     */
    private void drawOneAct1Shadow(float tau, int side, float fadeMul) {
        evalAct1State(tau, side, act1Cur);
        if (Float.isNaN(act1Cur[0]) || act1Cur[3] * fadeMul <= .01f) return;

        // Same beam path, projected one frame ahead/behind. This locks shape, squash and rotation
        // together tangent to the visible top-down path instead of magically sliding over the cliff.
        final float EPS = .020f;
        evalAct1State(tau + EPS, side, act1Nxt);
        evalAct1State(tau - EPS, side, act1Prv);
        // Velocity in tiles per tau is a central difference over ±0.02. Where one neighbour is
        // NaN, at the ends of the path, it falls back to a one-sided difference; if both are NaN
        // it stays zero.
        float vx = 0f, vy = 0f;
        if (!Float.isNaN(act1Nxt[0]) && !Float.isNaN(act1Prv[0])) {
            vx = (act1Nxt[0] - act1Prv[0]) / (2f * EPS);
            vy = (act1Nxt[1] - act1Prv[1]) / (2f * EPS);
        } else if (!Float.isNaN(act1Nxt[0])) {
            vx = (act1Nxt[0] - act1Cur[0]) / EPS;
            vy = (act1Nxt[1] - act1Cur[1]) / EPS;
        } else if (!Float.isNaN(act1Prv[0])) {
            vx = (act1Cur[0] - act1Prv[0]) / EPS;
            vy = (act1Cur[1] - act1Prv[1]) / EPS;
        }

        float altZ = act1Cur[2];
        float density = act1Cur[3] * fadeMul;

        // speedNorm is speed divided by 14 tiles per tau, at most 1. horizDom is +1 for purely
        // sideways motion and −1 for purely vertical; the 1e−4 keeps it finite at rest. Sideways
        // motion widens the ellipse up to 14% and vertical motion lengthens it up to 22%. Altitude
        // above 1 spreads both by up to 24%.
        float speedTiles = clamp((float) Math.hypot(vx, vy), 0, 14);
        float speedNorm = speedTiles / 14f;
        float horizDom = clamp((Math.abs(vx) - Math.abs(vy)) / (Math.abs(vx) + Math.abs(vy) + 1e-4f), -1, 1);
        float altSpread = lerp(1f, 1.24f, clamp(altZ - 1f, 0, 1));

        float sx = 0.56f * altSpread * (1f + 0.14f * speedNorm * Math.max(0f, horizDom) - 0.06f * speedNorm * Math.max(0f, -horizDom));
        float sy = 0.60f * altSpread * (1f + 0.22f * speedNorm * Math.max(0f, -horizDom) - 0.05f * speedNorm * Math.max(0f, horizDom));
        // The shear leans the shadow against horizontal motion, clamped to ±0.22, plus a fixed
        // lean of ±0.07 that mirrors the two sides.
        float shearX = clamp(-vx / 36f, -.22f, .22f) + (side < 0 ? -.07f : .07f);
        float rx = 7.4f * (sx / 0.56f);
        float ry = 8.8f * (sy / 0.60f);

        // The mask covers the sheared ellipse plus 12 px of padding, capped at 46 so mw × mh fits
        // the 64×36 scratch. At rest and altitude 1: rx = 7.4, ry = 8.8 and shear 0.07, giving mw
        // = 29 and mh = 30.
        int mw = Math.min(46, (int) Math.ceil(rx * 2f + Math.abs(shearX) * ry * 2f) + 12);
        int mh = Math.min(46, (int) Math.ceil(ry * 2f) + 12);
        Arrays.fill(shadowBufA, 0, mw * mh, 0f);
        float hcx = mw * .5f, hcy = mh * .5f;

        float flutter = (float) Math.sin(tau * 11f + (side < 0 ? 0 : 1.7f)) * .10f;
        // Draws a hard ellipse, leaving 3 px clear on each side so the blur has room. The lower
        // half widens by up to 15%, plus a ±10% flutter whose phase differs per side; the upper
        // half narrows slightly.
        for (int my = 3; my < mh - 3; my++) {
            float dy = my - hcy;
            float ny = dy / ry;
            float shOff = dy * shearX;
            float widthMod = (ny > 0f) ? (1f + .15f * ny + flutter * ny) : (.94f - .06f * ny);
            for (int mx = 3; mx < mw - 3; mx++) {
                float dx = (mx - hcx - shOff) / (rx * widthMod);
                if (dx * dx + ny * ny <= 1f) shadowBufA[my * mw + mx] = 1f;
            }
        }

        // Separable [1, 2, 1]/4 blur: horizontal into B, then vertical back into A. A beam higher
        // than 1.30 gets three passes instead of two, so the shadow softens with altitude. The
        // border columns and rows are left out of each pass.
        int blurPasses = altZ > 1.30f ? 3 : 2;
        for (int pass = 0; pass < blurPasses; pass++) {
            Arrays.fill(shadowBufB, 0, mw * mh, 0f);
            for (int y = 0; y < mh; y++) {
                int row = y * mw;
                for (int x = 1; x < mw - 1; x++)
                    shadowBufB[row + x] = (shadowBufA[row + x - 1] + 2f * shadowBufA[row + x] + shadowBufA[row + x + 1]) * .25f;
            }
            for (int y = 1; y < mh - 1; y++) {
                int row = y * mw;
                for (int x = 0; x < mw; x++)
                    shadowBufA[row + x] = (shadowBufB[row - mw + x] + 2f * shadowBufB[row + x] + shadowBufB[row + mw + x]) * .25f;
            }
        }

        // Normalizes by the blurred peak, floored at 0.01, so the darkest point maps to 1 whenever
        // the peak is above that floor. The mask is then centred on the beam's pixel position.
        float peak = .01f;
        for (int i = 0; i < mw * mh; i++) if (shadowBufA[i] > peak) peak = shadowBufA[i];
        float invP = 1f / peak;
        int x0 = Math.round(act1Cur[0] * TILE - mw * .5f);
        int y0 = Math.round(act1Cur[1] * TILE - mh * .5f);

        for (int my = 0; my < mh; my++) {
            int wy = y0 + my;
            int by = wy - WORLD_Y0;
            if (by < 0 || by >= H) continue;
            int row = my * mw;
            for (int mx = 0; mx < mw; mx++) {
                float m = shadowBufA[row + mx] * invP;
                if (m <= .025f) continue;
                int wx = x0 + mx;
                // The shadow lands only on bridge pixels, never over the gaps. Alpha is m ×
                // density × 152, capped at 162; faint values (m ≤ 0.025 or alpha ≤ 3) are skipped.
                if (wx < 0 || wx >= W || !solidBridgeMask[by * W + wx]) continue;
                int a = Math.min(162, Math.round(m * density * 152f));
                if (a > 3) blendPx(groundPx, wx, wy, rgba(8, 10, 18, a));
            }
        }
    }

    /**
     * Two-float scratch for bridgeEdgesPx results and for chain curve samples, shared by several
     * effects.
     */
    private final float[] chainEdgeLR = new float[2];
    private final float[] chainPtA = new float[2];
    private final float[] chainPtB = new float[2];

    /**
     * Heavy forged-steel chain across the cliffs, with no sag bias.
     */
    public void drawHeavySharedChain(float axLeft, float ayLeft, float axRight, float ayRight,
                                     float sagPx, float vibAmp, float vibPhase, float visibility,
                                     float arcLightAlphaLink, float arcLightAlphaPage,
                                     float flashHot) {
        // Shorthand with sagBias 0, giving a symmetric sag.
        drawHeavySharedChain(axLeft, ayLeft, axRight, ayRight, sagPx, 0f, vibAmp, vibPhase,
                visibility, arcLightAlphaLink, arcLightAlphaPage, flashHot);
    }

    private static void evalSharedChainCurve(float axLeft, float ayLeft, float axRight, float ayRight,
                                             float sagPx, float sagBias, float vibAmp, float vibPhase,
                                             float u, float[] outXY) {
        // arch = 4u(1 − u) is 0 at both anchors and 1 at the middle (u = 0.25 gives 0.75), so sag
        // and vibration vanish at the anchors. A positive sagBias deepens the left half and
        // flattens the right, clamped to 0.45–1.55×. The vibration is one full sine wave across
        // the span.
        float arch = 4f * u * (1f - u);
        float biasMul = clamp(1f + sagBias * (.5f - u) * 1.15f, .45f, 1.55f);
        float sagY = arch * sagPx * biasMul;
        float vibY = (float) Math.sin(u * Math.PI * 2.0 + vibPhase) * vibAmp * arch;
        outXY[0] = lerp(axLeft, axRight, u);
        outXY[1] = lerp(ayLeft, ayRight, u) + sagY + vibY;
    }

    private void blendDynamicSharedChainPx(int wx, int wy, int colOver, int colUnder) {
        // Off the bridge the link is blended into overPx, above everything. Over a grate slot it
        // is blended into groundPx with the dimmer under colour, seen through the slot. On solid
        // stone nothing is drawn, so the chain appears to pass beneath the deck.
        int by = wy - WORLD_Y0;
        if (wx < 0 || wx >= W || by < 0 || by >= H) return;
        int idx = by * W + wx;
        if (!solidBridgeMask[idx]) blendPx(overPx, wx, wy, colOver);
        else if (grateSlotMask[idx]) blendPx(groundPx, wx, wy, colUnder);
    }

    public void drawHeavySharedChain(float axLeft, float ayLeft, float axRight, float ayRight,
                                     float sagPx, float sagBias, float vibAmp, float vibPhase,
                                     float visibility, float arcLightAlphaLink, float arcLightAlphaPage,
                                     float flashHot) {
        if (visibility <= .01f) return;
        // Uses one link per 3.2 px of straight span, at least 10, and draws count + 1 links; a 160
        // px span gives 50. Each link is turned along the tangent between curve points du either
        // side (du = 1/75 for that span), clamped at the ends.
        float span = (float) Math.hypot(axRight - axLeft, ayRight - ayLeft);
        int count = Math.max(10, (int) (span / 3.2f));
        float du = 1f / Math.max(20f, count * 1.5f);
        for (int i = 0; i <= count; i++) {
            float u = i / (float) count;
            evalSharedChainCurve(axLeft, ayLeft, axRight, ayRight, sagPx, sagBias, vibAmp, vibPhase, u, chainPtA);
            float uPrev = Math.max(0f, u - du), uNext = Math.min(1f, u + du);
            evalSharedChainCurve(axLeft, ayLeft, axRight, ayRight, sagPx, sagBias, vibAmp, vibPhase, uPrev, chainPtB);
            float x0 = chainPtB[0], y0 = chainPtB[1];
            evalSharedChainCurve(axLeft, ayLeft, axRight, ayRight, sagPx, sagBias, vibAmp, vibPhase, uNext, chainPtB);
            float x1 = chainPtB[0], y1 = chainPtB[1];
            float tx = x1 - x0, ty = y1 - y0, tLen = Math.max(.001f, (float) Math.hypot(tx, ty));
            tx /= tLen; ty /= tLen;
            // The tint runs from cool blue-white at the left anchor (226, 236, 255) to amber at
            // the right (255, 174, 76). The arc-light weight moves from the link value to the page
            // value and is cut by 32% at mid-span.
            int tr = Math.round(lerp(226, 255, u));
            int tg = Math.round(lerp(236, 174, u));
            int tb = Math.round(lerp(255, 76, u));
            float arch = 4f * u * (1f - u);
            float sw = lerp(arcLightAlphaLink, arcLightAlphaPage, u) * (1f - .32f * arch);
            drawForgedLink(2, chainPtA[0], chainPtA[1], tx, ty, i, tr, tg, tb, sw, 1f, flashHot, visibility);
        }
    }

    private void drawForgedLink(boolean underBridge, float cx, float cy, float tx, float ty,
                                int idx, int tr, int tg, int tb, float sw, float depthDark,
                                float flashHot, float vis) {
        // The boolean form maps true to layer mode 1, under the bridge, and false to mode 0, above
        // it.
        drawForgedLink(underBridge ? 1 : 0, cx, cy, tx, ty, idx, tr, tg, tb, sw, depthDark, flashHot, vis);
    }

    private void drawForgedLink(int layerMode, float cx, float cy, float tx, float ty,
                                int idx, int tr, int tg, int tb, float sw, float depthDark,
                                float flashHot, float vis) {
        // Mode 0 blends into overPx; mode 1 blends into groundPx except on solid stone; mode 2
        // picks the layer per pixel through blendDynamicSharedChainPx. Mode 1 starts from dimmer
        // base colours, and mode 2 also builds separate under-bridge colours with a fixed 0.78
        // darkening.
        float nx = -ty, ny = tx;
        boolean underOnly = layerMode == 1;
        int colOut = rgba(8, 10, 16, Math.round(255 * vis));
        int colDark = mixRgb(44, 50, 64, tr, tg, tb, sw * .18f, depthDark, flashHot * .15f, vis);
        int colMid = mixRgb(underOnly ? 112 : 140, underOnly ? 122 : 152, underOnly ? 142 : 176,
                tr, tg, tb, sw * .36f, depthDark, flashHot * .45f, vis);
        int colHi = mixRgb(underOnly ? 192 : 228, underOnly ? 202 : 238, underOnly ? 224 : 254,
                tr, tg, tb, sw * .52f, depthDark, flashHot * .85f, vis);

        int uDark = colDark, uMid = colMid, uHi = colHi;
        if (layerMode == 2) {
            uDark = mixRgb(36, 40, 52, tr, tg, tb, sw * .14f, .78f, flashHot * .12f, vis);
            uMid = mixRgb(96, 106, 126, tr, tg, tb, sw * .28f, .78f, flashHot * .35f, vis);
            uHi = mixRgb(166, 176, 198, tr, tg, tb, sw * .42f, .78f, flashHot * .65f, vis);
        }

        // Even-indexed links are face-on: a 7×5 oval ring with a 3-pixel hole and cut corners. The
        // rim uses the outline colour, the b = −1 row the highlight and b = 1 the shade.
        // Odd-indexed links are edge-on 5×3 bars, so neighbours alternate and read as interlocked.
        if ((idx & 1) == 0) {
            for (int a = -3; a <= 3; a++) for (int b = -2; b <= 2; b++) {
                if (Math.abs(a) <= 1 && b == 0) continue;
                if (Math.abs(a) == 3 && Math.abs(b) == 2) continue;
                int px = Math.round(cx + tx * a + nx * b), py = Math.round(cy + ty * a + ny * b);
                int colO, colU;
                if (Math.abs(a) == 3 || Math.abs(b) == 2) {
                    colO = colOut;
                    colU = colOut;
                } else {
                    colO = b == -1 ? colHi : b == 1 ? colDark : colMid;
                    colU = b == -1 ? uHi : b == 1 ? uDark : uMid;
                }
                if (layerMode == 2) blendDynamicSharedChainPx(px, py, colO, colU);
                else if (layerMode == 1) blendUnderChainPx(px, py, colO);
                else blendPx(overPx, px, py, colO);
            }
        } else {
            for (int a = -2; a <= 2; a++) for (int b = -1; b <= 1; b++) {
                int px = Math.round(cx + tx * a + nx * b), py = Math.round(cy + ty * a + ny * b);
                int colO = Math.abs(a) == 2 ? colOut : b == -1 ? colHi : b == 0 ? colMid : colDark;
                int colU = Math.abs(a) == 2 ? colOut : b == -1 ? uHi : b == 0 ? uMid : uDark;
                if (layerMode == 2) blendDynamicSharedChainPx(px, py, colO, colU);
                else if (layerMode == 1) blendUnderChainPx(px, py, colO);
                else blendPx(overPx, px, py, colO);
            }
        }
    }

    private static int mixRgb(int baseR, int baseG, int baseB,
                              int hotR, int hotG, int hotB,
                              float hotW, float depthDark, float flash, float vis) {
        // Mixes the base toward the hot colour by hotW, clamped to 0..1, and multiplies by
        // depthDark. It then adds a near-white flash of 105/108/118 per unit and clamps to 0..255;
        // alpha is vis × 255. Base 44 against hot 255 at hotW 0.2 gives 86.2, truncated to 86.
        hotW = clamp(hotW, 0f, 1f);
        int r = (int) clamp((baseR * (1f - hotW) + hotR * hotW) * depthDark + 105f * flash, 0f, 255f);
        int g = (int) clamp((baseG * (1f - hotW) + hotG * hotW) * depthDark + 108f * flash, 0f, 255f);
        int b = (int) clamp((baseB * (1f - hotW) + hotB * hotW) * depthDark + 118f * flash, 0f, 255f);
        return rgba(r, g, b, Math.round(255f * clamp(vis, 0f, 1f)));
    }

    public void drawDirectionalBridgeLight(float lx, float ly, int cr, int cg, int cb,
                                           float intensity, float radius) {
        // radius must be positive, since its inverse scales distance. Tints bridge pixels within
        // the radius with quadratic falloff (1 − d)²: at half the radius and intensity 1, alpha is
        // 0.25 × 72 = 18. Alpha is capped at 96, and values of 4 or less are skipped.
        if (intensity <= 0.02f) return;
        int y0 = Math.max(WORLD_Y0, (int) (ly - radius));
        int y1 = Math.min(WORLD_Y0 + H - 1, (int) (ly + radius));
        int x0 = Math.max(0, (int) (lx - radius));
        int x1 = Math.min(W - 1, (int) (lx + radius));
        float invR = 1f / radius;

        for (int wy = y0; wy <= y1; wy++) {
            int by = wy - WORLD_Y0;
            int row = by * W;
            float dy = wy - ly;
            for (int wx = x0; wx <= x1; wx++) {
                if (!solidBridgeMask[row + wx]) continue;
                float dx = wx - lx;
                float d = (float) Math.hypot(dx, dy) * invR;
                if (d >= 1f) continue;

                float falloff = (1f - d) * (1f - d);
                int a = Math.min(96, Math.round(falloff * intensity * 72f));
                if (a > 4) blendPx(groundPx, wx, wy, rgba(cr, cg, cb, a));
            }
        }
    }

    public void drawGrateChainSlamBurst(float p) {
        // Only progress p strictly between 0 and 1 draws. Sparks start at (184, 345.6); each row
        // is {dx, dy, brightness %, r, g, b}. The spark moves out by easeOutExpo(p) and drops by
        // 14p² as gravity. A trail runs from where it was at e − 0.22 and p − 0.08 to the current
        // tip, capped by a small white head.
        if (p <= 0f || p >= 1f) return;
        float fade = 1f - smoothstep((p - 0.15f) / 0.85f);
        float e = easeOutExpo(p);
        float ePrev = Math.max(0f, e - .22f), pPrev = Math.max(0f, p - .08f);
        float gx = TILE * 11.5f, gy = TILE * 21.6f;

        int[][] sparks = {
                {-TILE, -24, 100, 255, 240, 200}, {-8, -32, 90, 215, 226, 245},
                {4, -36, 100, 255, 248, 224}, {14, -26, 85, 205, 218, 240},
                {-22, -14, 80, 176, 186, 208}, {22, -16, 80, 255, 210, 140},
                {-11, -18, 75, 140, 136, 146}, {10, -20, 75, 158, 152, 156}
        };
        for (int[] s : sparks) {
            float sx = gx + s[0] * e, sy = gy + s[1] * e + 14f * p * p;
            float tx = gx + s[0] * ePrev, ty = gy + s[1] * ePrev + 14f * pPrev * pPrev;
            int a = Math.round(245f * fade * (s[2] / 100f));
            if (a > 12) {
                drawThickLine(overPx, tx, ty, sx, sy, rgba(s[3], s[4], s[5], a), 1);
                fillRect(overPx, sx - 1, sy - 1, sx, sy, rgba(255, 255, 255, Math.min(255, (int) (a * 1.1f))));
            }
        }

        // Pebbles spray from x 144 and 224 at y 342.4. The right angles 4.0916 − 0.42i mirror the
        // left ones −0.95 + 0.42i across the vertical, since cos(π − θ) = −cos θ and the sine is
        // unchanged.
        for (int side : new int[]{-1, 1}) {
            float ex = (side < 0 ? 9f : 14f) * TILE, ey = 342.4f;
            for (int i = 0; i < 5; i++) {
                float ang = side < 0 ? (-0.95f + i * 0.42f) : (4.091593f - i * 0.42f);
                float spd = 14f + i * 5.5f;
                float px = ex + (float) Math.cos(ang) * spd * e;
                float py = ey + (float) Math.sin(ang) * spd * e + 12f * p * p;
                int a = Math.round(225f * fade);
                int col = (i % 2 == 0)
                        ? rgba(240, 246, 255, a)
                        : rgba(188, 182, 179, a);
                fillRect(overPx, px - 1, py - 1, px + 1, py, col);
            }
        }
    }

    /**
     * Rotates about x, then y, then z, in that order, and writes the result into out[idx..idx+2].
     */
    private static void rot3d(float x, float y, float z,
                              float rx, float ry, float rz,
                              float[] out, int idx) {
        float cx = (float) Math.cos(rx), sx = (float) Math.sin(rx);
        float y1 = y * cx - z * sx, z1 = y * sx + z * cx;
        float cy = (float) Math.cos(ry), sy = (float) Math.sin(ry);
        float x2 = x * cy + z1 * sy, z2 = -x * sy + z1 * cy;
        float cz = (float) Math.cos(rz), sz = (float) Math.sin(rz);
        out[idx] = x2 * cz - y1 * sz;
        out[idx + 1] = x2 * sz + y1 * cz;
        out[idx + 2] = z2;
    }

    private final float[] rotTmp = new float[3];
    private final float[] normTmp = new float[3];

    /**
     * Unit normal of triangle a, b, c from the 3D scratch vertices, computed as (b − a) × (c − a).
     * The length floor of 1e−5 keeps a degenerate facet from dividing by zero.
     */
    private void computeNormal(int a, int b, int c) {
        float ux = tmpX3[b] - tmpX3[a], uy = tmpY3[b] - tmpY3[a], uz = tmpZ3[b] - tmpZ3[a];
        float vx = tmpX3[c] - tmpX3[a], vy = tmpY3[c] - tmpY3[a], vz = tmpZ3[c] - tmpZ3[a];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float len = Math.max(1e-5f, (float) Math.sqrt(nx * nx + ny * ny + nz * nz));
        normTmp[0] = nx / len; normTmp[1] = ny / len; normTmp[2] = nz / len;
    }

    private int shadePageFacet(int a, int b, int c, int alphaInt, float[] outFaceVis) {
        computeNormal(a, b, c);
        float nx = normTmp[0], ny = normTmp[1], nz = normTmp[2];
        // A back-facing normal is flipped so both sides get lit. faceVis is |nz|: 1 when the facet
        // faces the viewer, 0 when seen edge-on. The light comes from up-left and in front. Front
        // faces range from blue-grey to white, back faces from a darker grey.
        boolean front = nz >= 0;
        if (!front) { nx = -nx; ny = -ny; nz = -nz; }
        outFaceVis[0] = Math.abs(nz);

        float ndotl = clamp(nx * (-.28f) + ny * (-.34f) + nz * .90f, 0f, 1f);
        if (front) {
            return rgba(Math.round(lerp(202, 255, ndotl)),
                    Math.round(lerp(208, 255, ndotl)),
                    Math.round(lerp(222, 255, ndotl)),
                    alphaInt);
        } else {
            return rgba(Math.round(lerp(162, 232, ndotl)),
                    Math.round(lerp(170, 236, ndotl)),
                    Math.round(lerp(188, 246, ndotl)),
                    alphaInt);
        }
    }

    private final float[] faceVisL = new float[1];
    private final float[] faceVisR = new float[1];

    // ─── white book pages ─────────────────────────────────────────────────

    public void draw3dWhiteBookPage(float cx, float cy, float hw, float hh, float bendZ,
                                    float rx, float ry, float rz, float alpha,
                                    boolean isSpread, boolean drawLines) {
        // Draws into overPx; the internal variant lets the wake and drift-tile methods draw pages
        // into groundPx.
        draw3dWhiteBookPageTo(overPx, cx, cy, hw, hh, bendZ, rx, ry, rz, alpha, isSpread, drawLines);
    }

    private void draw3dWhiteBookPageTo(int[] targetPx, float cx, float cy, float hw, float hh, float bendZ,
                                       float rx, float ry, float rz, float alpha,
                                       boolean isSpread, boolean drawLines) {
        // Pages with alpha of 0.04 or less are skipped. A page is two panels sharing a spine:
        // vertices 0, 1, 2 along the top and 3, 4, 5 along the bottom, at x = −hw, 0, hw. Edges
        // sit at z = bendZ and the spine at −0.30 × bendZ (−0.45 × for a spread), so the page
        // folds into a shallow V.
        if (alpha <= .04f) return;
        int a = Math.round(clamp(alpha, 0, 1) * 255f);
        float zEdge = bendZ;
        float zMid = isSpread ? -bendZ * .45f : -bendZ * .30f;

        float[] lx = {-hw, 0, hw, -hw, 0, hw};
        float[] ly = {-hh, -hh, -hh, hh, hh, hh};
        float[] lz = {zEdge, zMid, zEdge, zEdge, zMid, zEdge};

        for (int i = 0; i < 6; i++) {
            rot3d(lx[i], ly[i], lz[i], rx, ry, rz, rotTmp, 0);
            tmpX3[i] = rotTmp[0]; tmpY3[i] = rotTmp[1]; tmpZ3[i] = rotTmp[2];
            // Perspective scale is 68/(68 − z), with the denominator floored at 24. z = 0 gives 1,
            // z = 10 about 1.17, and any z of 44 or more hits the cap of about 2.83. Positive z is
            // nearer the viewer.
            float f = 68f / Math.max(24f, 68f - tmpZ3[i]);
            tmpX2[i] = cx + tmpX3[i] * f;
            tmpY2[i] = cy + tmpY3[i] * f;
        }

        int colL = shadePageFacet(0, 1, 4, a, faceVisL);
        int colR = shadePageFacet(1, 2, 5, a, faceVisR);

        // When both panels face the viewer by less than 0.16, the page is nearly edge-on and would
        // fill as a sliver. It is drawn instead as a dark 3 px line with a white 1 px core along
        // the top edge.
        if (Math.max(faceVisL[0], faceVisR[0]) < .16f) {
            drawThickLine(targetPx, tmpX2[0], tmpY2[0], tmpX2[2], tmpY2[2], rgba(28, 32, 46, a), 3);
            drawThickLine(targetPx, tmpX2[0], tmpY2[0], tmpX2[2], tmpY2[2], rgba(255, 255, 255, a), 1);
            return;
        }

        float zL = .25f * (tmpZ3[0] + tmpZ3[1] + tmpZ3[4] + tmpZ3[3]);
        float zR = .25f * (tmpZ3[1] + tmpZ3[2] + tmpZ3[5] + tmpZ3[4]);

        int outline = rgba(26, 30, 42, Math.round(a * .88f));

        // Painter's order: the panel with the lower average z, the farther one, is filled first
        // and the nearer one over it. Text lines are added only for pages with hw ≥ 3.6 and panels
        // at least 0.35 face-on.
        int first = zL <= zR ? 0 : 1;
        for (int pass = 0; pass < 2; pass++) {
            int half = pass == 0 ? first : 1 - first;
            if (half == 0) {
                polyX[0] = tmpX2[0]; polyX[1] = tmpX2[1]; polyX[2] = tmpX2[4]; polyX[3] = tmpX2[3];
                polyY[0] = tmpY2[0]; polyY[1] = tmpY2[1]; polyY[2] = tmpY2[4]; polyY[3] = tmpY2[3];
                fillQuad(targetPx, polyX, polyY, colL, outline);
                if (drawLines && hw >= 3.6f && faceVisL[0] > .35f)
                    drawPageTextLines(targetPx, cx, cy, -hw * .72f, -hw * .20f, hh, zEdge * .5f, rx, ry, rz, a);
            } else {
                polyX[0] = tmpX2[1]; polyX[1] = tmpX2[2]; polyX[2] = tmpX2[5]; polyX[3] = tmpX2[4];
                polyY[0] = tmpY2[1]; polyY[1] = tmpY2[2]; polyY[2] = tmpY2[5]; polyY[3] = tmpY2[4];
                fillQuad(targetPx, polyX, polyY, colR, outline);
                if (drawLines && hw >= 3.6f && faceVisR[0] > .35f)
                    drawPageTextLines(targetPx, cx, cy, hw * .20f, hw * .72f, hh, zEdge * .5f, rx, ry, rz, a);
            }
        }

        // The spine crease is drawn last, darker and more opaque for open spreads.
        int crease = isSpread ? rgba(132, 140, 162, Math.round(a * .78f)) : rgba(168, 176, 194, Math.round(a * .5f));
        drawThickLine(targetPx, tmpX2[1], tmpY2[1], tmpX2[4], tmpY2[4], crease, 1);
    }

    private void drawPageTextLines(int[] targetPx, float cx, float cy,
                                   float xA, float xB, float hh, float zL,
                                   float rx, float ry, float rz, int a) {
        int lineCol = rgba(146, 154, 174, Math.round(a * .65f));
        // Three rule lines at −42%, 0 and +42% of the half height; each end is projected with the
        // same rotation and perspective as the page.
        float[] yfs = {-.42f, 0, +.42f};
        for (float yf : yfs) {
            rot3d(xA, hh * yf, zL, rx, ry, rz, rotTmp, 0);
            float fa = 68f / Math.max(24f, 68f - rotTmp[2]);
            float pxA = cx + rotTmp[0] * fa, pyA = cy + rotTmp[1] * fa;
            rot3d(xB, hh * yf, zL, rx, ry, rz, rotTmp, 0);
            float fb = 68f / Math.max(24f, 68f - rotTmp[2]);
            float pxB = cx + rotTmp[0] * fb, pyB = cy + rotTmp[1] * fb;
            drawThickLine(targetPx, pxA, pyA, pxB, pyB, lineCol, 1);
        }
    }

    private void drawEmergenceWakeRibbon(float[] histX, float[] histY, int count, float alphaMax,
                                         float phase, int outR, int outG, int outB,
                                         int midR, int midG, int midB, int coreR, int coreG, int coreB,
                                         float maxHalfW) {
        // Paints a glowing trail along a polyline of count points into groundPx. For every pixel
        // in the padded bounding box it finds the nearest point on any segment, so the cost is box
        // area times count. bestU is that point's position along the whole line: 0 at the first
        // sample, 1 at the last.
        if (count < 2 || alphaMax <= .015f) return;
        float minX = histX[0], maxX = histX[0], minY = histY[0], maxY = histY[0];
        for (int i = 1; i < count; i++) {
            if (histX[i] < minX) minX = histX[i];
            if (histX[i] > maxX) maxX = histX[i];
            if (histY[i] < minY) minY = histY[i];
            if (histY[i] > maxY) maxY = histY[i];
        }
        int pad = (int) Math.ceil(maxHalfW) + 2;
        int ix0 = Math.max(0, (int) Math.floor(minX) - pad);
        int ix1 = Math.min(W - 1, (int) Math.ceil(maxX) + pad);
        int iy0 = Math.max(WORLD_Y0, (int) Math.floor(minY) - pad);
        int iy1 = Math.min(WORLD_Y0 + H - 1, (int) Math.ceil(maxY) + pad);
        float invSegs = 1f / (count - 1);
        for (int wy = iy0; wy <= iy1; wy++) {
            float py = wy + .5f;
            for (int wx = ix0; wx <= ix1; wx++) {
                float px = wx + .5f;
                float bestD2 = 1e9f, bestU = 0f;
                for (int i = 0; i < count - 1; i++) {
                    float ax = histX[i], ay = histY[i], bx = histX[i + 1], by = histY[i + 1];
                    float dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
                    float t = 0f;
                    if (len2 > 1e-4f) {
                        t = ((px - ax) * dx + (py - ay) * dy) / len2;
                        if (t < 0f) t = 0f; else if (t > 1f) t = 1f;
                    }
                    float ex = px - (ax + dx * t), ey = py - (ay + dy * t);
                    float d2 = ex * ex + ey * ey;
                    if (d2 < bestD2) { bestD2 = d2; bestU = (i + t) * invSegs; }
                }
                // The half width grows from 1 px at the first sample to maxHalfW at the last. With
                // maxHalfW 7.4 and bestU 0.5, it is about 4.1 px.
                float halfW = lerp(1f, maxHalfW, (float) Math.pow(bestU, 1.05f));
                if (bestD2 >= halfW * halfW) continue;
                float dist = (float) Math.sqrt(bestD2);
                float radial = 1f - dist / halfW;
                // Alpha fades in over the first 28% of the line and keeps growing along it, then
                // eases back 14% over the last 10%. It falls off from the centre line and ripples
                // ±10% in a wave that moves with phase. The total is capped at 0.84.
                float lenFade = smootherstep(bestU / .28f) * (float) Math.pow(bestU, .85f);
                float headSoft = 1f - .14f * smootherstep((bestU - .90f) / .10f);
                float radFade = (float) Math.pow(radial, 1.22f);
                float wisp = .9f + .1f * (float) Math.sin(bestU * 14f - phase * 6f + dist * .38f);
                float sa = clamp(alphaMax * lenFade * headSoft * radFade * wisp, 0f, .84f);
                int aInt = Math.round(sa * 255f);
                if (aInt <= 4) continue;
                int cr, cg, cb;
                // Colour runs from the outer tone at the trail's edge to the middle tone halfway
                // in, then to the core tone at the centre line.
                if (radial < .5f) {
                    float k = radial / .5f;
                    cr = Math.round(lerp(outR, midR, k));
                    cg = Math.round(lerp(outG, midG, k));
                    cb = Math.round(lerp(outB, midB, k));
                } else {
                    float k = (float) Math.pow((radial - .5f) / .5f, 1.20f);
                    cr = Math.round(lerp(midR, coreR, k));
                    cg = Math.round(lerp(midG, coreG, k));
                    cb = Math.round(lerp(midB, coreB, k));
                }
                blendPx(groundPx, wx, wy, rgba(cr, cg, cb, aInt));
            }
        }
    }

    public void drawWhitePaperSurgeWake(float[] hx, float[] hy, int count, float blinkAlpha, float time) {
        // Draws a blue-white trail plus six small pages along it. Each spec row is {position along
        // the trail, x offset, y offset, hw, hh, spin phase}. The pages go into groundPx and grow
        // more opaque toward the end of the trail.
        if (count < 2 || blinkAlpha <= .02f) return;
        drawEmergenceWakeRibbon(hx, hy, count, blinkAlpha * .88f, time,
                74, 112, 176, 172, 218, 255, 248, 252, 255, 7.4f);
        float[][] wakeSpecs = {
                {0.24f, -12f, 3f, 3.0f, 2.4f, 0.4f}, {0.38f, 10f, 2f, 3.3f, 2.6f, 1.3f},
                {0.52f, -14f, -1f, 3.8f, 3.0f, 2.2f}, {0.66f, 11f, -2f, 4.0f, 3.2f, 3.3f},
                {0.78f, -10f, 1f, 3.9f, 3.1f, 4.4f}, {0.89f, 9f, -1f, 3.5f, 2.8f, 5.5f}
        };
        for (float[] ws : wakeSpecs) {
            // Turns the fraction into a segment index plus an offset within it; clamping seg to
            // count − 2 keeps seg + 1 in range. With count 10 and 0.24, fPos is 2.16, so seg is 2
            // and frac 0.16.
            float fPos = ws[0] * (count - 1);
            int seg = Math.min(count - 2, (int) fPos);
            float frac = fPos - seg;
            float px = lerp(hx[seg], hx[seg + 1], frac) + ws[1];
            float py = lerp(hy[seg], hy[seg + 1], frac) + ws[2];
            float pageA = blinkAlpha * .94f * clamp(0.32f + ws[0] * .85f, 0f, 1f);
            draw3dWhiteBookPageTo(groundPx, px, py, ws[3], ws[4], 1.6f,
                    ws[5] + time * 8f, ws[5] * 1.35f - time * 9f, ws[5] * .7f + time * 3.8f,
                    pageA, false, false);
        }
    }

    public void draw3dBookPageTorrent(float summonX, float summonY, float dt) {
        // dt is seconds since the summon, and nothing draws outside 0..2.35. The last small page
        // can live until just under 2.352 (delay 0.24 × 1.25 plus life 1.52 × 1.35), so the cutoff
        // sits at the end of the swarm.
        if (dt < 0 || dt > 2.35f) return;

        // For the first 0.36 s, seven flash rays spread from (summonX + 6, summonY + 4) on an
        // ellipse 1.25 wide and 0.92 tall. Rays within 0.4 rad of horizontal are 2 px wide.
        if (dt < .36f) {
            float wb = dt / .36f;
            float wFade = 1f - smootherstep(wb);
            float e = easeOutExpo(wb);
            float[][] rays = {
                    {-0.92f, 14f, 52f}, {-0.54f, 16f, 68f}, {-0.20f, 18f, 78f},
                    {0.08f, 18f, 82f}, {0.36f, 16f, 72f}, {0.68f, 14f, 58f}, {0.96f, 12f, 44f}
            };
            for (float[] r : rays) {
                float d0 = lerp(r[1], r[2] * .45f, wb);
                float d1 = lerp(r[1] + 18f, r[2], e);
                float ca = (float) Math.cos(r[0]), sa = (float) Math.sin(r[0]);
                float x0 = summonX + 6f + ca * d0 * 1.25f, y0 = summonY + 4f + sa * d0 * .92f;
                float x1 = summonX + 6f + ca * d1 * 1.25f, y1 = summonY + 4f + sa * d1 * .92f;
                int a = Math.round(210f * wFade);
                if (a <= 14) continue;
                drawThickLine(overPx, x0, y0, x1, y1, rgba(238, 244, 255, a), Math.abs(r[0]) < .4f ? 2 : 1);
            }
        }

        // pageSwarm is sorted back to front, so this loop also sets the draw order. Each page
        // starts delay × 1.25 after the summon and lives life × 1.35.
        for (BookPageSpec pg : pageSwarm) {
            float lifeScaled = pg.life * 1.35f;
            float tP = dt - pg.delay * 1.25f;
            if (tP < 0 || tP > lifeScaled) continue;
            float u = tP / lifeScaled;
            // Distance follows 1 − e^(−4.2t), so after 0.5 s a page has covered about 88% of its
            // distance. Sideways sway grows with u, and the u^1.6 fall term pulls pages down late
            // in life.
            float burstE = 1f - (float) Math.exp(-tP * 4.2f);
            float d = pg.dist * burstE;
            float ca = (float) Math.cos(pg.ang), sa = (float) Math.sin(pg.ang);
            float swayPerp = (float) Math.sin(tP * 3.6f + pg.rx0) * pg.swirl * (float) Math.pow(u, 1.15f);
            float pxC = summonX + 6f + ca * d * 1.24f - sa * swayPerp * .45f;
            float pyC = summonY + 4f + sa * d * .92f + ca * swayPerp * .45f + pg.fall * 1.25f * (float) Math.pow(u, 1.6f);
            // Pages fade and scale in over the first 0.10 s, from 55% size, and fade out over the
            // last 38% of life. Spin slows from 0.95 to 0.65 of its rate as u grows, and bend
            // swings between 0.40 and 1.10 of its base. Only tiers 1 and 2 get text lines.
            float fadeIn = smootherstep(tP / .10f);
            float fadeOut = 1f - smootherstep((u - .62f) / .38f);
            float alpha = fadeIn * fadeOut;
            float scaleIn = lerp(.55f, 1f, smootherstep(tP / .10f));
            float spinT = tP * (0.95f - 0.3f * u);
            float rx = pg.rx0 + pg.wrx * spinT;
            float ry = pg.ry0 + pg.wry * spinT;
            float rz = pg.rz0 + pg.wrz * spinT;
            float bendNow = pg.bend * (0.75f + 0.35f * (float) Math.sin(tP * 5.8f + pg.ry0));
            draw3dWhiteBookPage(pxC, pyC, pg.hw * scaleIn, pg.hh * scaleIn, bendNow * scaleIn,
                    rx, ry, rz, alpha, pg.spread, pg.tier >= 1);
        }
    }

    public void drawPenSurgeWake(float[] hx, float[] hy, int count, float blinkAlpha, float time) {
        // The same trail as the paper wake, in brown, orange and pale gold, with no pages.
        if (count < 2 || blinkAlpha <= .02f) return;
        drawEmergenceWakeRibbon(hx, hy, count, blinkAlpha * .90f, time,
                96, 48, 22, 244, 162, 66, 255, 236, 178, 7.4f);
    }

    public void drawGrandCalligraphyPenSlash(float x, float y, float p) {
        // Only p strictly between 0 and 1 draws. The arc reaches its full 62 px radius by p = 0.66
        // and fades over the second half. It sweeps around the left of (x − 6, y + 6), from
        // up-left through straight left to down-left, and is slightly wider than tall.
        if (p <= 0f || p >= 1f) return;
        float e = easeOutExpo(clamp(p / .66f, 0f, 1f));
        float fade = 1f - smoothstep((p - .50f) / .50f);
        float rad = lerp(26f, 62f, e);
        int steps = 28;

        // Three passes over the same 28 segments: a wide dark ink stroke, a narrower gold one,
        // then a thin pale core skipped below alpha 25. The taper sin^0.82 × (1.22 − 0.48u) makes
        // the stroke heaviest near its start.
        for (int pass = 0; pass < 3; pass++) {
            float prevX = 0, prevY = 0;
            for (int i = 0; i <= steps; i++) {
                float u = i / (float) steps;
                float ang = lerp(4.261593f, 1.9615928f, u);
                float px = x - 6f + (float) Math.cos(ang) * rad * (1.28f - 0.12f * u);
                float py = y + 6f + (float) Math.sin(ang) * rad * .98f;
                if (i > 0) {
                    float taper = (float) Math.pow(Math.sin(u * Math.PI), .82) * (1.22f - .48f * u);
                    if (taper > .04f) {
                        if (pass == 0) {
                            int wInk = Math.max(2, Math.round((3f + 10.5f * taper) * (1f - .30f * p)));
                            int aInk = Math.round(242f * fade * Math.min(1f, taper * 1.15f));
                            drawThickLine(overPx, prevX, prevY, px, py, rgba(16, 10, 14, aInk), wInk);
                        } else if (pass == 1) {
                            int wGold = Math.max(1, Math.round((1.8f + 6.2f * taper) * (1f - .35f * p)));
                            int aGold = Math.round(250f * fade * Math.min(1f, taper * 1.10f));
                            drawThickLine(overPx, prevX, prevY, px, py, rgba(255, 168, 52, aGold), wGold);
                        } else {
                            int wCore = Math.max(1, Math.round((.8f + 2.8f * taper) * (1f - .48f * p)));
                            int aCore = Math.round(255f * fade * Math.min(1f, (float) Math.pow(taper, 1.25)));
                            if (aCore > 24) drawThickLine(overPx, prevX, prevY, px, py, rgba(255, 250, 218, aCore), wCore);
                        }
                    }
                }
                prevX = px; prevY = py;
            }
        }

        // A diagonal brush stroke (dark 5 px, gold 2 px, pale 1 px) grows from above-left of the
        // point and fades out by p = 0.80.
        if (p < .80f) {
            float bf = 1f - smoothstep((p - .28f) / .52f);
            int aB = Math.round(235f * bf);
            if (aB > 16) {
                float xa = x - 10f, ya = y - 16f;
                float xb = x - lerp(18f, 56f, e), yb = y + lerp(8f, 32f, e);
                drawThickLine(overPx, xa, ya, xb, yb, rgba(18, 12, 16, aB), 5);
                drawThickLine(overPx, xa, ya, xb, yb, rgba(255, 186, 72, aB), 2);
                drawThickLine(overPx, xa, ya, xb, yb, rgba(255, 248, 220, Math.round(aB * .9f)), 1);
            }
        }

        // Five short streaks fan around the left side, each row {angle, reach, length}. Each has a
        // dark 3 px body, a gold 1 px core and a small bright head. Tails shrink to half length as
        // p nears 1.
        float[][] whips = {
                {2.2615929f, 60f, 11f}, {2.6815927f, 68f, 14f}, {3.0815928f, 70f, 15f},
                {3.4815927f, 64f, 12f}, {3.9015927f, 54f, 10f}
        };
        for (float[] w : whips) {
            float d = lerp(18f, w[1], e);
            float ca = (float) Math.cos(w[0]), sa = (float) Math.sin(w[0]);
            float sx = x - 8f + ca * d * 1.22f, sy = y + 6f + sa * d * .94f;
            float tx = sx - ca * w[2] * (1f - .5f * p), ty = sy - sa * w[2] * (1f - .5f * p);
            int a = Math.round(245f * fade);
            if (a > 16) {
                drawThickLine(overPx, tx, ty, sx, sy, rgba(20, 14, 18, a), 3);
                drawThickLine(overPx, tx, ty, sx, sy, rgba(255, 198, 86, a), 1);
                fillRect(overPx, sx - 1, sy - 1, sx + 1, sy + 1, rgba(255, 246, 206, a));
            }
        }
    }

    public void drawHeavyChainRimShatter(float yMid, float p) {
        // Bursts at both bridge rims of the row at world y yMid. A cross flash shrinks away over
        // the first 42%. Debris rows are {vx, vy, size, r, g, b}, with vx mirrored per side and
        // gravity 22p².
        if (p <= 0f || p >= 1f) return;
        float e = easeOutExpo(clamp(p / .78f, 0f, 1f));
        float ePrev = Math.max(0f, e - .24f), pPrev = Math.max(0f, p - .08f);
        float fade = 1f - smoothstep((p - .30f) / .70f);
        bridgeEdgesPx(yMid, chainEdgeLR);

        int[][] debris = {
                {22, -18, 2, 255, 242, 198}, {30, -9, 2, 214, 207, 200},
                {26, 4, 3, 161, 157, 159},   {16, -24, 1, 255, 224, 146},
                {34, -2, 2, 134, 131, 138},  {18, 10, 2, 188, 182, 179}
        };

        for (int sIdx = 0; sIdx < 2; sIdx++) {
            int side = sIdx == 0 ? -1 : +1;
            float bx = chainEdgeLR[sIdx];

            if (p < .42f) {
                float fl = 1f - p / .42f;
                int fa = Math.round(255f * fl);
                drawThickLine(overPx, bx - 9f * fl, yMid, bx + 9f * fl, yMid, rgba(255, 250, 232, fa), 2);
                drawThickLine(overPx, bx, yMid - 7f * fl, bx, yMid + 7f * fl, rgba(235, 242, 255, fa), 1);
            }

            for (int[] d : debris) {
                float vx = side * d[0], vy = d[1];
                float dx = bx + vx * e, dy = yMid + vy * e + 22f * p * p;
                int a = Math.round(245f * fade);
                if (a <= 16) continue;
                float hSz = d[2] * .5f;
                fillRect(overPx, dx - hSz, dy - hSz, dx + hSz, dy + hSz, rgba(d[3], d[4], d[5], a));
                // Only the two debris rows with red above 230 get a trail from where they were a
                // moment earlier.
                if (d[3] > 230) {
                    float tx = bx + vx * ePrev, ty = yMid + vy * ePrev + 22f * pPrev * pPrev;
                    drawThickLine(overPx, tx, ty, dx, dy, rgba(d[3], d[4], d[5], Math.round(a * .7f)), 1);
                }
            }
        }
    }

    public void drawBossGroundAura(float cx, float cy, int sr, int sg, int sb, float time, float strength) {
        // Draws a 22×13 px elliptical aura on bridge pixels of groundPx. Inside 62% of the radius
        // it is a dark pool of alpha up to 95 × strength. Outside that it is a coloured ring
        // following sin(π(d − 0.55)/0.45), which peaks at d = 0.775, reaches zero at the rim and
        // pulses between 0.70 and 1.00.
        if (strength <= .03f) return;
        float pulse = .85f + .15f * (float) Math.sin(time * 4.2f);
        float rx = 11f, ry = 6.5f;
        int ix0 = Math.max(0, (int) (cx - rx - 2f)), ix1 = Math.min(W - 1, (int) (cx + rx + 2f));
        int iy0 = Math.max(WORLD_Y0, (int) (cy - ry - 2f)), iy1 = Math.min(WORLD_Y0 + H - 1, (int) (cy + ry + 2f));
        for (int wy = iy0; wy <= iy1; wy++) {
            int by = wy - WORLD_Y0;
            float ny = (wy - cy) / ry;
            for (int wx = ix0; wx <= ix1; wx++) {
                if (!solidBridgeMask[by * W + wx]) continue;
                float nx = (wx - cx) / rx;
                float d = (float) Math.hypot(nx, ny);
                if (d >= 1f) continue;
                if (d < .62f) {
                    int sa = Math.min(120, Math.round((float) Math.pow(1f - d / .62f, 1.3) * 95f * strength));
                    if (sa > 3) blendPx(groundPx, wx, wy, rgba(10, 12, 20, sa));
                } else {
                    float ring = (float) Math.sin(((d - .55f) / .45f) * Math.PI);
                    int sa = Math.min(76, Math.round(ring * 54f * strength * pulse));
                    if (sa > 3) blendPx(groundPx, wx, wy, rgba(sr, sg, sb, sa));
                }
            }
        }
    }

    // ─── page-walker tiles ────────────────────────────────────────────────

    public void drawWetInkTile(int tx, int ty, float time, float risePhase) {
        // tx and ty are layout tile indices. Rows outside the buffer, and rise phases of 0.03 or
        // less, draw nothing. For non-negative tiles seed is 0..12 and gives each tile a stable
        // jitter, with ox and oy each −1, 0 or 1.
        if (risePhase <= .03f || ty < ROW_START || ty >= ROW_END) return;
        int seed = (tx * 31 + ty * 17) % 13;
        float ox = (seed % 3 - 1) * 1f, oy = ((seed / 3) % 3 - 1) * 1f;
        int aInk = Math.min(220, Math.round(188f * risePhase));
        int aEdge = Math.min(160, Math.round(124f * risePhase));
        float shimmer = .65f + .35f * (float) Math.sin(time * 4.5f + tx * 1.1f + ty * .9f);
        float cx = tx * TILE + TILE * .5f + ox * .6f, cy = ty * TILE + TILE * .5f + oy * .6f;
        // A ten-vertex blob of radius about 4.6 ± 2.7 px, squashed to 86% in y, filled dark with a
        // brown rim. Two droplets and a gold glint that shimmers with time are added after it.
        for (int k = 0; k < 10; k++) {
            float ang = (k / 10f) * 6.2831855f + seed * .3f;
            float rad = 4.6f + 1.8f * (float) Math.sin(k * 2.3f + seed) + .9f * (float) Math.cos(k * 3.7f - seed);
            polyX[k] = cx + (float) Math.cos(ang) * rad;
            polyY[k] = cy + (float) Math.sin(ang) * rad * .86f;
        }
        fillPoly(groundPx, polyX, polyY, 10, rgba(14, 10, 16, aInk), rgba(58, 36, 26, aEdge));
        float d1x = cx + (float) Math.cos(seed + 0.8f) * 6.4f, d1y = cy + (float) Math.sin(seed + 0.8f) * 5.6f;
        fillRect(groundPx, d1x - 1, d1y - 1, d1x + 1, d1y + 1, rgba(18, 12, 20, aInk));
        int d2x = Math.round(cx + (float) Math.cos(seed + 3.5f) * 6.0f);
        int d2y = Math.round(cy + (float) Math.sin(seed + 3.5f) * 5.2f);
        blendPx(groundPx, d2x, d2y, rgba(24, 16, 22, aInk));
        int aGl = Math.min(225, Math.round(188f * risePhase * shimmer));
        drawThickLine(groundPx, cx - 2.4f, cy - 1.2f, cx - .8f, cy - 2.3f, rgba(242, 172, 68, aGl), 1);
        drawThickLine(groundPx, cx - .8f, cy - 2.3f, cx + 1.2f, cy - 1.8f, rgba(242, 172, 68, aGl), 1);
        blendPx(groundPx, Math.round(cx + 2f), Math.round(cy + 1.2f), rgba(255, 232, 162, Math.round(aGl * .85f)));
    }

    public void drawDriftPaperTile(int tx, int ty, float time, float emergePhase) {
        // Two light streaks slide up to 4 px right, repeating every 0.625 s. Two tiny pages flap
        // in opposite phase in groundPx; only the first gets text lines.
        if (emergePhase <= .03f || ty < ROW_START || ty >= ROW_END) return;
        float cx = (tx + .5f) * TILE, cy = (ty + .5f) * TILE;
        float flutter = (float) Math.sin(time * 6.8f + tx * .9f + ty * 1.3f);
        float shift = (time * 16f + ty * 7f) % 10f;
        int aW = Math.min(145, Math.round(112f * emergePhase));
        drawThickLine(groundPx, cx - 6f + shift * .4f, cy - 4f, cx - 1f + shift * .4f, cy - 4f,
                rgba(212, 234, 255, aW), 1);
        drawThickLine(groundPx, cx - 4f + shift * .4f, cy + 4f, cx + 2f + shift * .4f, cy + 4f,
                rgba(212, 234, 255, Math.round(aW * .85f)), 1);
        draw3dWhiteBookPageTo(groundPx, cx - 2.2f, cy - 1.2f + flutter * .5f, 3.6f, 2.7f, 1.0f,
                .45f + flutter * .14f, -.28f + flutter * .12f, -.22f, emergePhase * .92f, false, true);
        draw3dWhiteBookPageTo(groundPx, cx + 2.4f, cy + 1.8f - flutter * .4f, 3.2f, 2.4f, -.9f,
                .35f - flutter * .12f, .22f - flutter * .10f, .18f, emergePhase * .88f, false, false);
    }

    public void drawOrigamiWallTile(int tx, int ty, float time, float erect01, float inkMix) {
        // Raises a three-panel paper wall from 0.88 of the way down the tile. Heights follow
        // easeOutBack, overshooting a few percent before settling. The ground shadow goes to
        // groundPx and the panels to overPx, drawn left, middle, right.
        if (erect01 <= .03f || ty < ROW_START || ty >= ROW_END) return;
        float cx = (tx + .5f) * TILE, by = (ty + 0.88f) * TILE;
        float eH = easeOutBack(erect01, 1.20f);
        float hL = 12.5f * eH, hM = (TILE * .95f) * eH, hR = 11.8f * eH;
        int a = Math.round(clamp(erect01, 0, 1) * 248f);
        float sway = (float) Math.sin(time * 4.5f + tx) * 0.45f;
        // The pulse runs only once inkMix exceeds 0.05, as a fast flicker at 22 rad/s.
        float pulse = inkMix > .05f ? .5f + .5f * (float) Math.sin(time * 22f) : 0f;
        polyX[0] = cx - 7.5f; polyY[0] = by;
        polyX[1] = cx - 3.0f; polyY[1] = by - 2.5f;
        polyX[2] = cx + 3.5f; polyY[2] = by - 2.0f;
        polyX[3] = cx + 7.5f; polyY[3] = by + .5f;
        polyX[4] = cx + 3.0f; polyY[4] = by + 2.4f;
        polyX[5] = cx - 3.5f; polyY[5] = by + 2.2f;
        fillPoly(groundPx, polyX, polyY, 6, rgba(10, 12, 20, Math.round(140f * erect01)), 0);

        int outCol = mixOrigamiCol(34, 42, 64, 255, 178, 66, inkMix, pulse, a);

        float x0 = cx - 6.8f + sway * .4f, y0 = by - 0.5f;
        float x1 = cx - 2.2f + sway * .8f, y1 = by + 1.2f;
        float x2 = cx + 2.4f + sway * .7f, y2 = by - 1.2f;
        float x3 = cx + 6.8f + sway * .3f, y3 = by + 0.8f;

        polyX[0] = x0; polyY[0] = y0 - hL; polyX[1] = x1; polyY[1] = y1 - hM;
        polyX[2] = x1; polyY[2] = y1; polyX[3] = x0; polyY[3] = y0;
        fillPoly(overPx, polyX, polyY, 4, mixOrigamiCol(246, 250, 255, 36, 24, 26, inkMix, pulse, a), outCol);

        polyX[0] = x1; polyY[0] = y1 - hM; polyX[1] = x2; polyY[1] = y2 - hM * .96f;
        polyX[2] = x2; polyY[2] = y2; polyX[3] = x1; polyY[3] = y1;
        fillPoly(overPx, polyX, polyY, 4, mixOrigamiCol(186, 202, 228, 22, 14, 20, inkMix, pulse, a), outCol);

        polyX[0] = x2; polyY[0] = y2 - hM * .96f; polyX[1] = x3 - 1.2f; polyY[1] = y3 - hR;
        polyX[2] = x3; polyY[2] = y3 - hR + 2.2f; polyX[3] = x3; polyY[3] = y3; polyX[4] = x2; polyY[4] = y2;
        fillPoly(overPx, polyX, polyY, 5, mixOrigamiCol(232, 240, 254, 42, 28, 28, inkMix, pulse, a), outCol);

        // Below inkMix 0.35 the panels show ruled lines; from 0.35 up, gold cracks replace them.
        if (inkMix < .35f) {
            int tCol = rgba(146, 158, 182, Math.round(a * .72f));
            for (float frac : new float[]{.30f, .52f, .74f}) {
                drawThickLine(overPx, x0 + 1.2f, y0 - hL * frac, x1 - 1.0f, y1 - hM * frac, tCol, 1);
                drawThickLine(overPx, x2 + 1.0f, y2 - (hM * .95f) * frac, x3 - 1.2f, y3 - hR * frac, tCol, 1);
            }
        } else {
            int gCol = rgba(255, 204, 92, Math.round(a * (.75f + .25f * pulse)));
            drawThickLine(overPx, x1, y1, x1 - 1.5f, y1 - hM * .55f, gCol, 1);
            drawThickLine(overPx, x1 - 1.5f, y1 - hM * .55f, x2, y2 - hM * .75f, gCol, 1);
            drawThickLine(overPx, x2, y2 - 1.0f, x2 + 2.0f, y2 - hM * .45f, rgba(255, 244, 198, a), 1);
        }
        drawThickLine(overPx, x1, y1 - hM, x1, y1, mixOrigamiCol(255, 255, 255, 255, 232, 168, inkMix, pulse, a), 1);
    }

    private static int mixOrigamiCol(int wr, int wg, int wb, int dr, int dg, int db, float ink, float pulse, int a) {
        // Blends the white colour toward the dark one by ink. Once ink exceeds 0.05 it adds a warm
        // glow proportional to pulse × ink, capped at 255.
        ink = clamp(ink, 0, 1);
        float r = lerp(wr, dr, ink);
        float g = lerp(wg, dg, ink);
        float b = lerp(wb, db, ink);
        if (ink > .05f) {
            r = Math.min(255f, r + 62f * pulse * ink);
            g = Math.min(255f, g + 38f * pulse * ink);
            b = Math.min(255f, b + 10f * pulse * ink);
        }
        return rgba(Math.round(r), Math.round(g), Math.round(b), a);
    }

    /** Small origami fan shield, facing right. */
    public void drawOrigamiFanShield(float hx, float hy, float erectU, float time, float flashPulse) {
        // Shorthand for a right-facing fan.
        drawOrigamiFanShield(hx, hy, erectU, time, flashPulse, true);
    }

    /**
     * Small origami fan shield that opens from {@code hx, hy} and sweeps outward
     * along the requested facing direction.
     */
    public void drawOrigamiFanShield(float hx, float hy, float erectU, float time,
                                     float flashPulse, boolean facingRight) {
        // Five blades fan out from the hub. Blade angles are scaled by the eased opening e, so at
        // small erectU every blade lies near 0 rad, along the facing direction. easeOutBack makes
        // the fan overshoot slightly before settling.
        if (erectU <= .02f) return;
        float dir = facingRight ? 1f : -1f;
        float e = easeOutBack(erectU, 1.18f);
        float breathe = (float) Math.sin(time * 4.8f) * dir;
        float cx = hx + breathe, cy = hy;
        int a = Math.round(clamp(erectU, 0, 1) * 246f);
        int outCol = rgba(30, 38, 60, a);

        for (int i = 0; i < 5; i++) {
            float u = i / 4f;
            // 0 radians points right; left-facing fans mirror the x component with dir.
            float ang0 = lerp(-1.18f, .78f, u) * e;
            float ang1 = ang0 + .42f * e;
            float angMid = .5f * (ang0 + ang1);
            // Each blade spans 0.42e rad, from inner radius 5e to an outer radius of 22–25.5e that
            // is longest mid-fan. It is drawn as a top quad and a bottom triangle split along a
            // white fold line, in alternating shades.
            float rIn = 5f * e, rOut = (22f + 3.5f * (float) Math.sin(u * Math.PI)) * e;
            float p0x = cx + dir * (float) Math.cos(ang0) * rIn,     p0y = cy + (float) Math.sin(ang0) * rIn;
            float p1x = cx + dir * (float) Math.cos(ang0) * (rOut * .9f), p1y = cy + (float) Math.sin(ang0) * (rOut * .9f);
            float pTx = cx + dir * (float) Math.cos(angMid) * rOut,   pTy = cy + (float) Math.sin(angMid) * rOut;
            float p2x = cx + dir * (float) Math.cos(ang1) * (rOut * .9f), p2y = cy + (float) Math.sin(ang1) * (rOut * .9f);
            float p3x = cx + dir * (float) Math.cos(ang1) * rIn,     p3y = cy + (float) Math.sin(ang1) * rIn;
            int topCol = flashOrigamiCol(i % 2 == 0 ? 246 : 226, i % 2 == 0 ? 250 : 238, 255, flashPulse, a);
            int botCol = flashOrigamiCol(i % 2 == 0 ? 196 : 174, i % 2 == 0 ? 214 : 194, i % 2 == 0 ? 242 : 228, flashPulse, a);
            polyX[0] = p0x; polyY[0] = p0y; polyX[1] = p1x; polyY[1] = p1y; polyX[2] = pTx; polyY[2] = pTy; polyX[3] = p3x; polyY[3] = p3y;
            fillPoly(overPx, polyX, polyY, 4, topCol, outCol);
            polyX[0] = p3x; polyY[0] = p3y; polyX[1] = pTx; polyY[1] = pTy; polyX[2] = p2x; polyY[2] = p2y;
            fillPoly(overPx, polyX, polyY, 3, botCol, outCol);
            drawThickLine(overPx, p3x, p3y, pTx, pTy, rgba(255, 255, 255, a), 1);
        }
        // Tiny folding-hub diamond.
        polyX[0] = cx + dir * 1f;  polyY[0] = cy - 4f;
        polyX[1] = cx + dir * 5f;  polyY[1] = cy;
        polyX[2] = cx + dir * 1f;  polyY[2] = cy + 4f;
        polyX[3] = cx - dir * 2f;  polyY[3] = cy;
        fillPoly(overPx, polyX, polyY, 4, flashOrigamiCol(214, 232, 255, flashPulse, a), outCol);
    }

    private static int flashOrigamiCol(int r, int g, int b, float flash, int a) {
        // Moves each channel toward 255 by flash, which is clamped to 0..1.
        flash = clamp(flash, 0, 1);
        return rgba(Math.round(r + (255 - r) * flash), Math.round(g + (255 - g) * flash),
                Math.round(b + (255 - b) * flash), a);
    }

    /** Translucent manuscript strip over the bridge; cut rows skip their guide lines. */
    public void drawUnfurledManuscript(float time, float alpha, boolean cutOdd, boolean cutEven) {
        // The strip spans tiles x 8.1–14.9 and y 13.05–19.95. Its top and bottom edges are
        // 13-point sine waves moving in opposite phase, making a 26-vertex outline. The fill is
        // faint (alpha up to 56) and the edge stronger.
        if (alpha <= .02f) return;
        int a = Math.round(clamp(alpha, 0, 1) * 215f);
        float xL = TILE * 8.1f, xR = TILE * 14.9f, yT = TILE * 13.05f, yB = TILE * 19.95f;
        int idx = 0;
        for (int i = 0; i <= 12; i++) {
            polyX[idx] = lerp(xL, xR, i / 12f);
            polyY[idx] = yT + (float) Math.sin(i * 1.9f + time * 2.5f) * 1.1f;
            idx++;
        }
        for (int i = 0; i <= 12; i++) {
            polyX[idx] = lerp(xR, xL, i / 12f);
            polyY[idx] = yB + (float) Math.cos(i * 1.7f - time * 2.5f) * 1.1f;
            idx++;
        }
        fillPoly(groundPx, polyX, polyY, idx, rgba(228, 238, 255, Math.round(clamp(alpha, 0, 1) * 56f)),
                rgba(196, 218, 248, Math.round(a * .72f)));

        // Rows 13–19 each get two guide lines, 6 px above and below the row centre. Odd rows are
        // skipped when cutOdd is set, even rows when cutEven is set. A reddish margin line runs 9
        // px in from the left edge.
        for (int row = 13; row <= 19; row++) {
            boolean isOdd = (row % 2 == 1);
            if ((isOdd && cutOdd) || (!isOdd && cutEven)) continue;
            float ry = (row + .5f) * TILE;
            int ra = Math.round(a * .48f);
            drawThickLine(groundPx, xL + 3f, ry - 6f, xR - 3f, ry - 6f, rgba(176, 204, 242, ra), 1);
            drawThickLine(groundPx, xL + 3f, ry + 6f, xR - 3f, ry + 6f, rgba(176, 204, 242, ra), 1);
        }
        drawThickLine(groundPx, xL + 9f, yT + 3f, xL + 9f, yB - 3f, rgba(214, 152, 128, Math.round(a * .55f)), 1);
    }

    public void drawInkMarkPips(float summonX, float summonY, int tokens) {
        // Diamond pips 17 px above the summon point; any token count above 2 draws three.
        if (tokens <= 0) return;
        float y = summonY - 17f;
        float[] xs = tokens == 1 ? new float[]{summonX}
                : tokens == 2 ? new float[]{summonX - 3.8f, summonX + 3.8f}
                : new float[]{summonX - 6.5f, summonX, summonX + 6.5f};
        for (float px : xs) {
            polyX[0] = px; polyY[0] = y - 3f;
            polyX[1] = px + 2.2f; polyY[1] = y + .5f;
            polyX[2] = px; polyY[2] = y + 2.4f;
            polyX[3] = px - 2.2f; polyY[3] = y + .5f;
            fillPoly(overPx, polyX, polyY, 4, rgba(22, 14, 18, 242), rgba(255, 182, 72, 245));
            blendPx(overPx, Math.round(px - .5f), Math.round(y), rgba(255, 244, 206, 255));
        }
    }

    // ─── page-tide combat ──────────────────────────────────────────────────

    public void drawPaperTelegraphTile(int tx, int ty, float time, float alpha, int flowX, int flowY, boolean urgent) {
        // Pale tile marker with corner brackets at top-left and bottom-right plus moving dashes.
        // Only which of |flowX| and |flowY| is larger matters, not the sign. Horizontal flow gives
        // two dashes sliding along rows 4 and 10; vertical flow gives a dashed centre line. Adding
        // the modulus back keeps the shift non-negative for negative times.
        if (alpha <= .02f || ty < ROW_START || ty >= ROW_END) return;
        int x0 = tx * TILE, y0 = ty * TILE;
        float pulse = .84f + .16f * (float) Math.sin(time * (urgent ? 14f : 7f) + tx * .5f + ty * .7f);
        int fillA = Math.min(150, Math.round((urgent ? 95f : 58f) * alpha * pulse));
        int edgeA = Math.min(245, Math.round((urgent ? 220f : 155f) * alpha * pulse));
        int fillCol = urgent ? rgba(210, 232, 255, fillA) : rgba(166, 206, 250, fillA);
        int edgeCol = urgent ? rgba(242, 248, 255, edgeA) : rgba(206, 230, 255, edgeA);
        fillRect(groundPx, x0 + 1, y0 + 1, x0 + TILE - 2, y0 + TILE - 2, fillCol);
        drawThickLine(groundPx, x0 + 1, y0 + 1, x0 + 4, y0 + 1, edgeCol, 1);
        drawThickLine(groundPx, x0 + 1, y0 + 1, x0 + 1, y0 + 4, edgeCol, 1);
        drawThickLine(groundPx, x0 + TILE - 2, y0 + TILE - 2, x0 + TILE - 5, y0 + TILE - 2, edgeCol, 1);
        drawThickLine(groundPx, x0 + TILE - 2, y0 + TILE - 2, x0 + TILE - 2, y0 + TILE - 5, edgeCol, 1);
        if (Math.abs(flowX) >= Math.abs(flowY)) {
            int shift = (int) (time * (urgent ? 28 : 16) + ty * 5) % 12;
            if (shift < 0) shift += 12;
            for (int oy : new int[]{4, 10}) {
                int sx = x0 + 2 + (shift + oy) % (TILE - 6);
                int ex = Math.min(x0 + TILE - 2, sx + 4);
                drawThickLine(groundPx, sx, y0 + oy, ex, y0 + oy, rgba(246, 250, 255, Math.round(edgeA * .85f)), 1);
            }
        } else {
            int shift = (int) (time * (urgent ? 24 : 14) + tx * 3) % 8;
            if (shift < 0) shift += 8;
            int cx = x0 + 7;
            for (int oy = y0 + 1 + shift % 4; oy < y0 + TILE - 2; oy += 5)
                drawThickLine(groundPx, cx, oy, cx, Math.min(y0 + TILE - 2, oy + 2), rgba(248, 252, 255, edgeA), 1);
            drawThickLine(groundPx, cx + 1, y0 + 1, cx + 1, y0 + TILE - 2, rgba(120, 168, 230, Math.round(edgeA * .55f)), 1);
        }
    }

    /** Ink-filled tile with a gold border; urgent tiles get a center bar. */
    public void drawPenTelegraphTile(int tx, int ty, float time, float alpha, boolean urgent) {
        if (alpha <= .02f || ty < ROW_START || ty >= ROW_END) return;
        int x0 = tx * TILE, y0 = ty * TILE;
        // Fill and border alpha pulse between 0.64 and 1.00 of their base. Urgent tiles pulse
        // faster and start from a higher base.
        float pulse = .82f + .18f * (float) Math.sin(time * (urgent ? 15f : 8f) + tx + ty);
        int aInk = Math.min(165, Math.round((urgent ? 105f : 68f) * alpha * pulse));
        int aGold = Math.min(245, Math.round((urgent ? 235f : 170f) * alpha * pulse));
        int border = rgba(255, 178, 66, aGold);
        fillRect(groundPx, x0 + 1, y0 + 1, x0 + TILE - 2, y0 + TILE - 2, rgba(24, 16, 20, aInk));
        drawThickLine(groundPx, x0 + 1, y0 + 1, x0 + TILE - 2, y0 + 1, border, 1);
        drawThickLine(groundPx, x0 + 1, y0 + TILE - 2, x0 + TILE - 2, y0 + TILE - 2, border, 1);
        drawThickLine(groundPx, x0 + 1, y0 + 1, x0 + 1, y0 + TILE - 2, border, 1);
        drawThickLine(groundPx, x0 + TILE - 2, y0 + 1, x0 + TILE - 2, y0 + TILE - 2, border, 1);
        if (urgent) drawThickLine(groundPx, x0 + 3, y0 + TILE / 2, x0 + TILE - 4, y0 + TILE / 2, rgba(255, 240, 190, aGold), 1);
    }

    /** Pen lane: tapered ink ribbon with a gold center line. */
    public void drawPenLineTelegraph(float ax, float ay, float bx, float by, float time,
                                     float alpha, boolean urgent) {
        if (alpha <= .02f) return;
        // The length is floored at 1 px, so coincident endpoints still give a finite normal. The
        // 34-vertex ribbon has a half width of 3.6 or 5.2 px times a taper that stays at least 15%
        // at the ends.
        float pulse = .82f + .18f * (float) Math.sin(time * (urgent ? 18f : 9f));
        float dx = bx - ax, dy = by - ay;
        float ln = Math.max(1f, (float) Math.hypot(dx, dy));
        float nx = -dy / ln, ny = dx / ln;
        int steps = 16;
        int aInk = Math.min(195, Math.round((urgent ? 150f : 92f) * alpha * pulse));
        int aGold = Math.min(250, Math.round((urgent ? 242f : 178f) * alpha * pulse));
        for (int i = 0; i <= steps; i++) {
            float u = i / (float) steps;
            // A rounded calligraphic taper at the ends.
            float taper = (float) Math.pow(Math.sin(u * Math.PI), .55) * .85f + .15f;
            float hw = (urgent ? 5.2f : 3.6f) * taper;
            float px = lerp(ax, bx, u), py = lerp(ay, by, u);
            ribbonX[i] = px + nx * hw; ribbonY[i] = py + ny * hw;
            ribbonX[steps * 2 + 1 - i] = px - nx * hw; ribbonY[steps * 2 + 1 - i] = py - ny * hw;
        }
        fillPoly(groundPx, ribbonX, ribbonY, (steps + 1) * 2, rgba(18, 12, 16, aInk), 0);
        drawThickLine(groundPx, ax, ay, bx, by, rgba(255, 168, 56, aGold), urgent ? 2 : 1);
        // Urgent lanes also run a bright dash 18% of the lane long from a to b, repeating every
        // 1/2.8 s.
        if (urgent) {
            float pu = (time * 2.8f) % 1f;
            float pA = Math.max(0f, pu - .18f);
            drawThickLine(groundPx, lerp(ax, bx, pA), lerp(ay, by, pA), lerp(ax, bx, pu), lerp(ay, by, pu),
                    rgba(255, 250, 222, aGold), 2);
        }
    }

    /** Sector fill: white cold veil + blue-white edge. */
    public void drawFeatheredPaperSector(float cx, float cy, float startDeg, float endDeg, float radius,
                                         float time, float alpha, boolean urgent) {
        // Angles are degrees clockwise from up, as on the clock dial. The fan is the centre plus
        // 17 arc points. Three arcs at 42, 68 and 92% of the radius drift with time, and the two
        // edge rays start 8 px from the centre.
        if (alpha <= .02f) return;
        float pulse = .84f + .16f * (float) Math.sin(time * (urgent ? 16f : 8f));
        int aFill = Math.min(140, Math.round((urgent ? 96f : 62f) * alpha * pulse));
        int aEdge = Math.min(248, Math.round((urgent ? 230f : 165f) * alpha * pulse));
        int steps = 16;
        polyX[0] = cx; polyY[0] = cy;
        for (int i = 0; i <= steps; i++) {
            double rad = Math.toRadians(lerp(startDeg, endDeg, i / (float) steps) - 90.0);
            polyX[i + 1] = cx + (float) Math.cos(rad) * radius;
            polyY[i + 1] = cy + (float) Math.sin(rad) * radius;
        }
        fillPoly(groundPx, polyX, polyY, steps + 2, rgba(176, 214, 255, aFill), 0);
        // Moving paper-fiber arcs give motion without hard concentric wave rings.
        for (float rRing : new float[]{radius * .42f, radius * .68f, radius * .92f}) {
            float shift = (time * (urgent ? 55f : 28f) + rRing) % 24f;
            float prevX = 0, prevY = 0;
            for (int i = 0; i <= 12; i++) {
                float deg = lerp(startDeg + shift * .4f, endDeg - (24f - shift) * .3f, i / 12f);
                double rad = Math.toRadians(deg - 90.0);
                float px = cx + (float) Math.cos(rad) * rRing, py = cy + (float) Math.sin(rad) * rRing;
                if (i > 0) drawThickLine(groundPx, prevX, prevY, px, py,
                        rgba(238, 246, 255, Math.round(aEdge * .8f)), urgent && rRing > radius * .8f ? 2 : 1);
                prevX = px; prevY = py;
            }
        }
        for (float deg : new float[]{startDeg, endDeg}) {
            double rad = Math.toRadians(deg - 90.0);
            drawThickLine(groundPx, cx + (float) Math.cos(rad) * 8f, cy + (float) Math.sin(rad) * 8f,
                    cx + (float) Math.cos(rad) * radius, cy + (float) Math.sin(rad) * radius,
                    rgba(248, 252, 255, aEdge), urgent ? 2 : 1);
        }
    }

    public void drawChainRowTelegraph(int tileY, float time, float alpha, boolean urgent) {
        // Marks a whole layout row between its bridge edges: a faint fill inset 2–3 px and a
        // bright centre line. Urgent rows also get X marks at both edges in overPx.
        if (alpha <= .02f || tileY < ROW_START || tileY >= ROW_END) return;
        float pulse = .80f + .20f * (float) Math.sin(time * (urgent ? 22f : 10f));
        float y = (tileY + .5f) * TILE;
        bridgeEdgesPx(y, chainEdgeLR);
        int aW = Math.min(245, Math.round((urgent ? 230f : 155f) * alpha * pulse));
        fillRect(groundPx, chainEdgeLR[0] + 2f, tileY * TILE + 2f, chainEdgeLR[1] - 3f, (tileY + 1) * TILE - 3f,
                rgba(224, 232, 248, Math.round(aW * .34f)));
        drawThickLine(groundPx, chainEdgeLR[0], y, chainEdgeLR[1], y, rgba(255, 250, 232, aW), urgent ? 3 : 2);
        if (urgent) {
            for (float ex : new float[]{chainEdgeLR[0] + 2f, chainEdgeLR[1] - 2f}) {
                drawThickLine(overPx, ex - 4f, y - 4f, ex + 4f, y + 4f, rgba(255, 240, 198, aW), 1);
                drawThickLine(overPx, ex - 4f, y + 4f, ex + 4f, y - 4f, rgba(255, 240, 198, aW), 1);
            }
        }
    }

    public void drawSpectralSplitNib(float x, float y, float splitPhase, float alpha) {
        // Two mirrored five-point nib halves meet near (x, y); splitPhase moves each tip 6.5 px
        // outward per unit. A dark ferrule block with pale gold lines caps the top.
        if (alpha <= .03f) return;
        int a = Math.round(clamp(alpha, 0, 1) * 230f);
        float left = 6.5f * splitPhase;
        int outC = rgba(22, 14, 18, a);
        // Left twin nib.
        polyX[0] = x - 2.0f; polyY[0] = y - 11f;
        polyX[1] = x - 9.5f - left * .45f; polyY[1] = y - 1.5f;
        polyX[2] = x - 1.4f - left; polyY[2] = y + 14.5f;
        polyX[3] = x - 0.6f - left * .65f; polyY[3] = y + 12.5f;
        polyX[4] = x - 1.5f; polyY[4] = y + 1.0f;
        fillPoly(overPx, polyX, polyY, 5, rgba(246, 178, 72, Math.round(a * .85f)), outC);
        // Right twin nib.
        polyX[0] = x + 2.0f; polyY[0] = y - 11f;
        polyX[1] = x + 9.5f + left * .45f; polyY[1] = y - 1.5f;
        polyX[2] = x + 1.4f + left; polyY[2] = y + 14.5f;
        polyX[3] = x + 0.6f + left * .65f; polyY[3] = y + 12.5f;
        polyX[4] = x + 1.5f; polyY[4] = y + 1.0f;
        fillPoly(overPx, polyX, polyY, 5, rgba(214, 138, 48, Math.round(a * .85f)), outC);
        drawThickLine(overPx, x - 1.5f, y + 1f, x - 1.4f - left, y + 14.5f, rgba(255, 248, 214, a), 1);
        drawThickLine(overPx, x + 1.5f, y + 1f, x + 1.4f + left, y + 14.5f, rgba(255, 248, 214, a), 1);
        fillRect(overPx, x - 2f, y - 3f, x + 2f, y + 1f, rgba(22, 14, 18, a));
        drawThickLine(overPx, x - 2f, y - 3f, x + 2f, y - 3f, rgba(255, 236, 176, a), 1);
        drawThickLine(overPx, x - 2f, y + 1f, x + 2f, y + 1f, rgba(255, 236, 176, a), 1);
    }

    public void drawSkyNibLockTelegraph(int cornerTx, int cornerTy, float time) {
        // Rows outside the buffer draw nothing. The nib hovers 2.45 tiles above the tile centre,
        // bobbing in step with the pulse. An ink line joins its tip to the target, with the dark
        // line in groundPx and its gold core in overPx, and a bright bead runs down it every 1/3.2
        // s.
        if (cornerTy < ROW_START || cornerTy >= ROW_END) return;
        float cx = (cornerTx + .5f) * TILE, cy = (cornerTy + .5f) * TILE;
        float pulse = .84f + .16f * (float) Math.sin(time * 18f);
        int aGold = Math.round(245f * pulse), aInk = Math.round(155f * pulse);
        int x0 = cornerTx * TILE, y0 = cornerTy * TILE;
        fillRect(groundPx, x0 + 2, y0 + 2, x0 + TILE - 3, y0 + TILE - 3, rgba(20, 12, 18, Math.round(92f * pulse)));
        int brd = rgba(255, 188, 72, aGold);
        drawThickLine(groundPx, x0 + 1, y0 + 1, x0 + 5, y0 + 1, brd, 1);
        drawThickLine(groundPx, x0 + 1, y0 + 1, x0 + 1, y0 + 5, brd, 1);
        drawThickLine(groundPx, x0 + TILE - 2, y0 + 1, x0 + TILE - 6, y0 + 1, brd, 1);
        drawThickLine(groundPx, x0 + TILE - 2, y0 + 1, x0 + TILE - 2, y0 + 5, brd, 1);
        drawThickLine(groundPx, x0 + 1, y0 + TILE - 2, x0 + 5, y0 + TILE - 2, brd, 1);
        drawThickLine(groundPx, x0 + 1, y0 + TILE - 2, x0 + 1, y0 + TILE - 6, brd, 1);
        drawThickLine(groundPx, x0 + TILE - 2, y0 + TILE - 2, x0 + TILE - 6, y0 + TILE - 2, brd, 1);
        drawThickLine(groundPx, x0 + TILE - 2, y0 + TILE - 2, x0 + TILE - 2, y0 + TILE - 6, brd, 1);
        drawThickLine(groundPx, cx - 3f, cy, cx + 3f, cy, rgba(255, 244, 198, aGold), 1);
        drawThickLine(groundPx, cx, cy - 3f, cx, cy + 3f, rgba(255, 244, 198, aGold), 1);
        float nibCy = (cornerTy - 2.45f) * TILE + (float) Math.sin(time * 18f) * 1.1f;
        float nibTipY = nibCy + 14.5f;
        drawSpectralSplitNib(cx, nibCy, 0.08f, .98f);
        drawThickLine(groundPx, cx, nibTipY + 1f, cx, cy, rgba(24, 14, 18, aInk), 2);
        drawThickLine(overPx, cx, nibTipY + 1f, cx, cy, rgba(255, 206, 96, Math.round(210f * pulse)), 1);
        float beadU = (time * 3.2f) % 1f;
        float by0 = lerp(nibTipY + 2f, cy - 2f, Math.max(0f, beadU - .16f));
        float by1 = lerp(nibTipY + 2f, cy - 2f, beadU);
        drawThickLine(overPx, cx, by0, cx, by1, rgba(255, 252, 228, 250), 1);
    }

    // ─── inked pages and book clap ─────────────────────────────────────────

    public void drawInked3dBookPage(float cx, float cy, float hw, float hh, float bendZ,
                                    float rx, float ry, float rz, float alpha, float inkMix) {
        // Below inkMix 0.15 this draws a plain white page with no text lines. Otherwise it uses a
        // fixed left-then-right order with no facet lighting or edge-on check, and its colours and
        // crease brightness follow inkMix.
        if (alpha <= .04f) return;
        if (inkMix < .15f) {
            draw3dWhiteBookPage(cx, cy, hw, hh, bendZ, rx, ry, rz, alpha, false, false);
            return;
        }
        int a = Math.round(clamp(alpha, 0, 1) * 255f);
        float zE = bendZ, zM = -bendZ * .35f;
        float[] lx = {-hw, 0, hw, -hw, 0, hw};
        float[] ly = {-hh, -hh, -hh, hh, hh, hh};
        float[] lz = {zE, zM, zE, zE, zM, zE};
        for (int i = 0; i < 6; i++) {
            rot3d(lx[i], ly[i], lz[i], rx, ry, rz, rotTmp, 0);
            float f = 68f / Math.max(24f, 68f - rotTmp[2]);
            tmpX2[i] = cx + rotTmp[0] * f;
            tmpY2[i] = cy + rotTmp[1] * f;
        }
        float k = clamp(inkMix, 0, 1);
        int outC = rgba(Math.round(lerp(26, 255, k)), Math.round(lerp(30, 174, k)), Math.round(lerp(42, 58, k)), a);
        // At full ink the left panel moves 55% of the way to near-black and the right only 30%
        // toward warm grey, so the halves read as ink and paper.
        int fillL = rgba(Math.round(lerp(244, 52, k * .55f)), Math.round(lerp(248, 38, k * .55f)), Math.round(lerp(255, 36, k * .55f)), a);
        int fillR = rgba(Math.round(lerp(218, 232, k * .30f)), Math.round(lerp(228, 224, k * .30f)), Math.round(lerp(244, 214, k * .30f)), a);
        polyX[0] = tmpX2[0]; polyY[0] = tmpY2[0]; polyX[1] = tmpX2[1]; polyY[1] = tmpY2[1];
        polyX[2] = tmpX2[4]; polyY[2] = tmpY2[4]; polyX[3] = tmpX2[3]; polyY[3] = tmpY2[3];
        fillQuad(overPx, polyX, polyY, fillL, outC);
        polyX[0] = tmpX2[1]; polyY[0] = tmpY2[1]; polyX[1] = tmpX2[2]; polyY[1] = tmpY2[2];
        polyX[2] = tmpX2[5]; polyY[2] = tmpY2[5]; polyX[3] = tmpX2[4]; polyY[3] = tmpY2[4];
        fillQuad(overPx, polyX, polyY, fillR, outC);
        drawThickLine(overPx, tmpX2[1], tmpY2[1], tmpX2[4], tmpY2[4], rgba(255, 224, 142, Math.round(a * k)), 1);
    }

    /** 3D book clap closing, then the whole paper swarm bursts outward as the glyph vanishes. */
    public void draw3dBookClap(float cx, float cy, float u, int salt) {
        // u is progress, drawn only strictly between 0 and 1. Until 0.22 the book opens from 0.68
        // to 0.84 rad while raised 3.5 px. From 0.22 to 0.42 it slams to 0.04 rad and drops back,
        // then stays shut. Everything fades from u = 0.52 on, and below alpha 11 nothing draws.
        if (u <= 0f || u >= 1f) return;
        float fade = 1f - smootherstep((u - .52f) / .48f);
        int a = Math.round(clamp(fade, 0, 1) * 248f);
        if (a <= 10) return;
        float openAng, slamY;
        if (u < .22f) { float s = smoothstep(u / .22f); openAng = lerp(.68f, .84f, s); slamY = -3.5f; }
        else if (u < .42f) { float s = easeOutExpo((u - .22f) / .20f); openAng = lerp(.84f, .04f, s); slamY = -3.5f * (1f - smoothstep(clamp((u - .22f) / .20f, 0, 1))); }
        else { openAng = .04f; slamY = 0f; }
        float by = cy + 2.5f + slamY;

        // Aggressive side-on 3D codex: cover planes + thickness, with readable facing pages.
        if (u < .74f) {
            // Covers are drawn first and inner leaves after, so inner pages overlap them. During
            // the slam the inner pages lag by a sine bump of up to 0.20 rad, and only the
            // innermost pair gets text lines.
            drawBookLeaf(cx, by, -1, openAng + .14f, 14.2f, 9.2f, rgba(64, 76, 108, a), rgba(20, 24, 38, a), false, a);
            drawBookLeaf(cx, by, +1, openAng + .14f, 14.2f, 9.2f, rgba(50, 60, 88, a), rgba(20, 24, 38, a), false, a);
            float lag = u >= .22f && u < .44f ? .20f * (float) Math.sin(clamp((u - .22f) / .22f, 0, 1) * Math.PI) : 0f;
            drawBookLeaf(cx, by, -1, openAng + .06f + lag * .50f, 13.2f, 8.4f, rgba(210, 224, 246, a), rgba(40, 50, 74, a), false, a);
            drawBookLeaf(cx, by, +1, openAng + .06f + lag * .50f, 13.2f, 8.4f, rgba(190, 206, 234, a), rgba(40, 50, 74, a), false, a);
            drawBookLeaf(cx, by, -1, Math.max(.02f, openAng - .04f + lag), 12.2f, 7.8f, rgba(248, 251, 255, a), rgba(52, 64, 92, a), true, a);
            drawBookLeaf(cx, by, +1, Math.max(.02f, openAng - .04f + lag), 12.2f, 7.8f, rgba(232, 240, 254, a), rgba(52, 64, 92, a), true, a);
            // Spine.
            projBookPt(cx, by, 0, -9.2f, 0, rotTmp); float sx0 = rotTmp[0], sy0 = rotTmp[1];
            projBookPt(cx, by, 0, +9.2f, 0, rotTmp); drawThickLine(overPx, sx0, sy0, rotTmp[0], rotTmp[1], rgba(255, 255, 255, a), 1);
        }

        // Then the supposedly harmless book detonates its paper.
        if (u >= .38f) {
            // The burst starts at u = 0.38, overlapping the end of the slam. A white vertical
            // flash shows for its first 35%. Eight small pages fan over ±2.89 rad, turned by salt
            // × 0.4 so repeated claps differ.
            float bu = (u - .38f) / .62f;
            float bf = 1f - smootherstep((bu - .25f) / .75f);
            if (bu < .35f) {
                float rG = lerp(4f, 17f, easeOutExpo(bu / .35f));
                int ga = Math.round(245f * (1f - bu / .35f));
                drawThickLine(overPx, cx, by - rG, cx, by + rG, rgba(255, 255, 255, ga), 2);
            }
            for (int k = 0; k < 8; k++) {
                float ang = lerp(-2.8902655f, 2.8902655f, k / 7f) + salt * .4f;
                float dist = (10f + (k % 3) * 7.5f) * easeOutExpo(clamp(bu / .65f, 0, 1));
                float px = cx + (float) Math.cos(ang) * dist * 1.15f;
                float py = by + (float) Math.sin(ang) * dist * .85f - 4f * (float) Math.sin(bu * Math.PI);
                draw3dWhiteBookPage(px, py, 2.8f + (k & 1) * .8f, 2.2f + (k & 1) * .5f, 1.1f,
                        k + bu * 9f, k * 1.4f - bu * 10f, ang, bf * .95f, false, false);
            }
        }
    }

    private void projBookPt(float cx, float by, float lx, float ly, float lz, float[] outXY) {
        // Applies a fixed 0.54 rad tilt about x and a 74/(74 − z) perspective with the denominator
        // floored at 28. It uses normTmp as scratch, so it must not run between computeNormal and
        // the reads of its result.
        rot3d(lx, ly, lz, .54f, 0f, 0f, normTmp, 0); // fixed cinematic display tilt
        float f = 74f / Math.max(28f, 74f - normTmp[2]);
        outXY[0] = cx + normTmp[0] * f;
        outXY[1] = by + normTmp[1] * f;
    }

    private void drawBookLeaf(float cx, float by, int side, float ang, float wLeaf, float hLeaf,
                              int fillCol, int outCol, boolean textLines, int a) {
        // A leaf is hinged on the spine at x = 0, z = 0. At ang 0 it stands straight out toward
        // the viewer at z = 0.92 × wLeaf, as in a closed book. As ang grows it tilts out to its
        // side, and side ±1 picks left or right. Text lines appear once ang exceeds 0.25.
        float sx = side * (float) Math.sin(ang) * wLeaf, sz = (float) Math.cos(ang) * wLeaf * .92f;
        projBookPt(cx, by, 0, -hLeaf, 0, rotTmp); polyX[0] = rotTmp[0]; polyY[0] = rotTmp[1];
        projBookPt(cx, by, sx, -hLeaf, sz, rotTmp); polyX[1] = rotTmp[0]; polyY[1] = rotTmp[1];
        projBookPt(cx, by, sx, hLeaf, sz, rotTmp); polyX[2] = rotTmp[0]; polyY[2] = rotTmp[1];
        projBookPt(cx, by, 0, hLeaf, 0, rotTmp); polyX[3] = rotTmp[0]; polyY[3] = rotTmp[1];
        fillQuad(overPx, polyX, polyY, fillCol, outCol);
        if (textLines && ang > .25f) {
            int tc = rgba(138, 148, 172, Math.round(a * .62f));
            for (float yf : new float[]{-.48f, 0f, .48f}) {
                projBookPt(cx, by, sx * .22f, hLeaf * yf, sz * .22f, rotTmp);
                float tx0 = rotTmp[0], ty0 = rotTmp[1];
                projBookPt(cx, by, sx * .82f, hLeaf * yf, sz * .82f, rotTmp);
                drawThickLine(overPx, tx0, ty0, rotTmp[0], rotTmp[1], tc, 1);
            }
        }
    }

    // ─── phase-2 drawn attacks ─────────────────────────────────────────────

    public void drawBindingFoldBlade(float cx, float startY, float yEnd, float util, int salt) {
        // A wavy vertical blade between startY and yEnd. The head reaches the end by util 0.52,
        // the tail follows up to 62% of the way, and fading starts at 0.28. The light left half is
        // filled first; the second loop draws the centre line and a thread while loading the right
        // half, which is filled last in shaded blue.
        if (util <= 0f || util >= 1f) return;
        float fade = 1f - smootherstep((util - .28f) / .72f);
        int aCore = Math.round(248f * fade), aSh = Math.round(210f * fade);
        if (aCore <= 14) return;
        float headU = easeOutExpo(clamp(util / .52f, 0, 1));
        float tailU = smootherstep(clamp((util - .24f) / .76f, 0, 1)) * .62f;
        int nSeg = 14;
        // Top-down folded parchment nodachi: the blade itself has paper edges and paper core.
        for (int i = 0; i <= nSeg; i++) {
            float s = i / (float) nSeg, u = lerp(tailU, headU, s), py = lerp(startY, yEnd, u);
            float wave = (float) Math.sin(u * 10.5f + salt * 1.7f + util * 6f) * (1.8f * (float) Math.sin(s * Math.PI));
            float taper = (float) Math.pow(Math.sin(s * Math.PI), .68) * (.45f + .75f * s);
            float hw = 4.6f * taper * (1f - .25f * util);
            polyX[i] = cx + wave - hw; polyY[i] = py;
            polyX[nSeg * 2 + 1 - i] = cx + wave; polyY[nSeg * 2 + 1 - i] = py;
        }
        fillPoly(overPx, polyX, polyY, (nSeg + 1) * 2, rgba(244, 249, 255, aCore), rgba(38, 48, 72, aSh));
        float prevMidX = 0, prevMidY = 0, prevThX = 0, prevThY = 0;
        for (int i = 0; i <= nSeg; i++) {
            float s = i / (float) nSeg, u = lerp(tailU, headU, s), py = lerp(startY, yEnd, u);
            float wave = (float) Math.sin(u * 10.5f + salt * 1.7f + util * 6f) * (1.8f * (float) Math.sin(s * Math.PI));
            float taper = (float) Math.pow(Math.sin(s * Math.PI), .68) * (.45f + .75f * s);
            float hw = 4.6f * taper * (1f - .25f * util);
            polyX[i] = cx + wave; polyY[i] = py;
            polyX[nSeg * 2 + 1 - i] = cx + wave + hw; polyY[nSeg * 2 + 1 - i] = py;
            if (i > 0) {
                drawThickLine(overPx, prevMidX, prevMidY, cx + wave, py, rgba(255, 255, 255, aCore), 1);
                if (util < .72f) {
                    float ox = (float) Math.sin(u * 18f + salt) * 5.2f * (float) Math.sin(s * Math.PI);
                    drawThickLine(overPx, prevThX, prevThY, cx + ox, py, rgba(214, 236, 255, Math.round(175f * fade)), 1);
                    prevThX = cx + ox; prevThY = py;
                }
            } else { prevThX = cx; prevThY = py; }
            prevMidX = cx + wave; prevMidY = py;
        }
        // The blade's shaded right half.
        fillPoly(overPx, polyX, polyY, (nSeg + 1) * 2, rgba(176, 202, 238, aSh), rgba(38, 48, 72, aSh));
    }

    /** Three-layer ink/gold pen slash with trailing wisp and paper fragments. */
    public void drawPenLineSlash(float ax, float ay, float bx, float by, float util, float width, float curve) {
        if (util <= 0f || util >= 1f) return;
        float fade = 1f - smootherstep((util - .34f) / .66f);
        int aInk = Math.round(245f * fade), aGold = Math.round(252f * fade);
        if (aInk <= 12) return;
        // The head reaches b by util 0.40, and the tail follows up to 42% of the way. The stroke
        // bows sideways by up to 4.5% of its length, at most 5.5 px, times curve. The ribbons are
        // dark ink at 4.6×, gold at 2.5× and a pale core at 1.05× the width, so each sits inside
        // the one before.
        float headU = easeOutExpo(clamp(util / .40f, 0, 1));
        float tailU = smootherstep(clamp((util - .24f) / .76f, 0, 1)) * .42f;
        float dx = bx - ax, dy = by - ay, ln = Math.max(1f, (float) Math.hypot(dx, dy));
        float nx = -dy / ln, ny = dx / ln, bowAmp = Math.min(5.5f, ln * .045f) * curve;
        int steps = 18;
        float[] scales = {4.6f, 2.5f, 1.05f};
        int[] cols = {rgba(16, 10, 14, aInk), rgba(255, 168, 52, aGold), rgba(255, 250, 222, aGold)};
        for (int pass = 0; pass < 3; pass++) {
            float wScale = scales[pass];
            for (int i = 0; i <= steps; i++) {
                float s = i / (float) steps, g = lerp(tailU, headU, s);
                float bow = (float) Math.sin(g * Math.PI) * bowAmp;
                float px = lerp(ax, bx, g) + nx * bow, py = lerp(ay, by, g) + ny * bow;
                float taper = (float) Math.pow(Math.sin(s * Math.PI), .72) * (1.28f - .56f * s);
                float hw = Math.max(.4f, taper * wScale * width * (1f - .32f * util));
                ribbonX[i] = px + nx * hw; ribbonY[i] = py + ny * hw;
                ribbonX[steps * 2 + 1 - i] = px - nx * hw; ribbonY[steps * 2 + 1 - i] = py - ny * hw;
            }
            fillPoly(overPx, ribbonX, ribbonY, (steps + 1) * 2, cols[pass], 0);
        }
        // Lateral paper fragments separate from the cut as it travels.
        if (util < .75f) {
            float prevWx = Float.NaN, prevWy = Float.NaN;
            for (int i = 3; i <= 15; i++) {
                float s = i / (float) steps, g = lerp(tailU, headU, s);
                float bow = (float) Math.sin(g * Math.PI) * bowAmp;
                float taper = (float) Math.pow(Math.sin(s * Math.PI), .72) * (1.28f - .56f * s);
                float off = (4.2f * width) * taper + 1.2f;
                float wx = lerp(ax, bx, g) + nx * (bow + off), wy = lerp(ay, by, g) + ny * (bow + off);
                if (!Float.isNaN(prevWx)) drawThickLine(overPx, prevWx, prevWy, wx, wy, rgba(255, 198, 92, Math.round(170f * fade)), 1);
                prevWx = wx; prevWy = wy;
            }
            float[] fracs = {.35f, .62f, .88f};
            for (int k = 0; k < 3; k++) {
                float g = lerp(tailU, headU, fracs[k]);
                float lat = (6.0f + k * 2.5f) * ((k & 1) == 0 ? 1f : -1f) * width;
                float wx = lerp(ax, bx, g) + nx * lat + (dx / ln) * (6f * util);
                float wy = lerp(ay, by, g) + ny * lat + (dy / ln) * (6f * util);
                float tx = wx - (dx / ln) * 5.5f, ty = wy - (dy / ln) * 5.5f;
                drawThickLine(overPx, tx, ty, wx, wy, rgba(20, 12, 16, Math.round(210f * fade)), 2);
                drawThickLine(overPx, tx, ty, wx, wy, rgba(255, 210, 108, Math.round(235f * fade)), 1);
            }
        }
    }

    public void drawInkPaperCrossBurst(float cx, float cy, float time) {
        // time is in seconds, window 0..0.90. For the first 0.46 s, four 28 px slashes point
        // right, down, left and up, each with progress time/0.46.
        if (time < 0f || time > 0.90f) return;
        // Four pen slashes radiate from the center.
        if (time < .46f) {
            float u = time / .46f;
            for (int d = 0; d < 4; d++) {
                double ang = d * Math.PI * .5;
                drawPenLineSlash(cx, cy, cx + (float) Math.cos(ang) * 28f, cy + (float) Math.sin(ang) * 28f,
                        u, .88f, 0f);
            }
        }
        // Then alternating inked and white pages burst outward.
        float u = time / .85f;
        if (u >= 1f) return;
        // Sixteen pages, inked at even indices and white at odd, fly out by 1 − e^(−5.8t) to
        // 16–38.5 px, drop by 10u² and fade in the second half. The early return at u ≥ 1 ends
        // them at 0.85 s.
        float e = 1f - (float) Math.exp(-time * 5.8f), a = 1f - smootherstep((u - .48f) / .52f);
        for (int i = 0; i < 16; i++) {
            float ang = i / 16f * 6.2831855f + (i % 2 == 0 ? .12f : -.09f), dist = 16f + (i % 4) * 7.5f;
            float px = cx + (float) Math.cos(ang) * dist * e;
            float py = cy + (float) Math.sin(ang) * dist * e + 10f * u * u;
            if ((i % 2 == 0)) {
                drawInked3dBookPage(px, py, 3.2f, 2.5f, 1.2f, ang + time * 9f, time * 11f, ang, a, .95f);
            } else {
                draw3dWhiteBookPage(px, py, 3.2f, 2.5f, 1.3f, ang + time * 8f, -time * 10f, ang, a, false, false);
            }
        }
    }

    public void drawOrigamiShatterBurst(float cx, float cy, float time, boolean armored) {
        // Armored bursts last 0.85 s instead of 0.65, with 22 pages instead of 14 and a wider
        // reach.
        float maxT = armored ? 0.85f : 0.65f;
        if (time < 0f || time >= maxT) return;
        float u = time / maxT, e = easeOutExpo(clamp(u / .65f, 0, 1));
        float a = 1f - smootherstep((u - .42f) / .58f);
        int count = armored ? 22 : 14;
        for (int i = 0; i < count; i++) {
            float ang = i / (float) count * 6.2831855f + (i % 3) * .18f;
            float dist = (armored ? 18f : 12f) + (i % 4) * (armored ? 8.5f : 5.5f);
            float px = cx + (float) Math.cos(ang) * dist * e;
            float py = cy + (float) Math.sin(ang) * dist * e + 9f * u * u;
            draw3dWhiteBookPage(px, py, 2.8f + (i % 3) * .6f, 2.2f + (i & 1) * .6f, 1.2f,
                    ang + time * 10f, -time * 12f + i, ang, a, false, false);
        }
    }

    public void drawCombatPageTide(int blinkTileA, int blinkTileB, float time, boolean ape) {
        if (time < 0f || time >= 1.10f) return;
        // Blink tiles are cell indices, row × MAP_W + column. A value of 0 or less means no pocket
        // and moves the point to −999, where it never deflects a page. baseRow falls back to 16.
        // Index 379 (row 16, column 11) puts a pocket at (184, 264).
        int baseRow = blinkTileA > 0 ? blinkTileA / MAP_W : 16;
        float pAx = blinkTileA > 0 ? (blinkTileA % MAP_W + .5f) * TILE : -999f;
        float pAy = blinkTileA > 0 ? (blinkTileA / MAP_W + .5f) * TILE : -999f;
        float pBx = blinkTileB > 0 ? (blinkTileB % MAP_W + .5f) * TILE : -999f;
        float pBy = blinkTileB > 0 ? (blinkTileB / MAP_W + .5f) * TILE : -999f;

        // 32 pages start in rows baseRow − 1 to baseRow + 1 at staggered delays. They sweep right
        // at 196–260 px/s from the left bridge edge and vanish past the right edge plus one tile.
        for (int i = 0; i < 32; i++) {
            float delay = (i % 10) * .022f;
            float tp = time - delay;
            if (tp < 0 || tp > .72f) continue;
            int row = baseRow - 1 + (i % 3);
            float yOff = ((i * 7) % 11 - 5);
            float py = (row + .5f) * TILE + yOff + (float) Math.sin(tp * 9.5f + i) * 2f;
            bridgeEdgesPx(py, chainEdgeLR);
            float startX = chainEdgeLR[0] + 2f + (i % 4) * 3.5f;
            float endX = chainEdgeLR[1] + TILE;
            float spd = 196f + (i % 5) * 16f;
            float px = startX + spd * tp;
            if (px > endX) continue;
            // Local page-eddy around the two blink pockets.
            float dA = (float) Math.hypot(px - pAx, py - pAy);
            if (dA < 13.5f) py += (13.5f - dA) * (py >= pAy ? 1.2f : -1.2f);
            float dB = (float) Math.hypot(px - pBx, py - pBy);
            if (dB < 13.5f) py += (13.5f - dB) * (py >= pBy ? 1.2f : -1.2f);
            // Pages fade in over 0.07 s and fade out within 20 px around the right bridge edge;
            // ape switches them to inked pages.
            float a = smoothstep(tp / .07f) * (1f - smootherstep((px - (chainEdgeLR[1] - 4f)) / 20f));
            if (ape) {
                drawInked3dBookPage(px, py, 3.6f + (i % 3) * .5f, 2.8f + (i & 1) * .5f, 1.5f,
                        i + tp * 9f, -tp * 11f + i * .7f, .1f, a, .92f);
            } else {
                draw3dWhiteBookPage(px, py, 3.6f + (i % 3) * .5f, 2.8f + (i & 1) * .5f, 1.5f,
                        i + tp * 8f, -tp * 10f + i * .7f, .1f, a, i % 5 == 0, false);
            }
        }
    }

    public void drawOverBridgeChainWhip(int tileY, float axLeft, float axRight, float time) {
        // Draws a straight chain across row tileY in overPx, vibrating with an amplitude that
        // decays as e^(−4.5u). Links are about 4.4 px apart, at least 12, alternating face-on and
        // edge-on. A core line shows during the first 45%, and the rim shatter runs on the same u.
        if (time < 0f || time >= .85f) return;
        float u = time / .85f;
        float fade = 1f - smootherstep((u - .35f) / .65f);
        float vib = (float) Math.sin(u * 42f) * (4.2f * (float) Math.exp(-u * 4.5f));
        float y = (tileY + .5f) * TILE;
        float dist = Math.max(TILE * 1.5f, Math.abs(axRight - axLeft));
        int links = Math.max(12, (int) (dist / 4.4f));
        for (int k = 0; k <= links; k++) {
            float s = k / (float) links;
            float px = lerp(axLeft + 2f, axRight - 2f, s);
            float py = y + (float) Math.sin(s * Math.PI) * vib;
            drawForgedLink(false, px, py, 1f, 0f, k, 255, 226, 168, .85f, 1f, 1.25f * fade, fade);
        }
        if (u < .45f) {
            int aCore = Math.round(235f * (1f - u / .45f));
            drawThickLine(overPx, axLeft + 6f, y, axRight - 6f, y, rgba(255, 252, 236, aCore), 1);
        }
        drawHeavyChainRimShatter(y, u);
    }

    public void drawMeridianSweepBurst(boolean diagonal, float time) {
        // For the first 0.56 s, two 84 px slashes run from the dial centre in opposite directions,
        // at beamDeg ± 90° on the clock-angle convention.
        if (time < 0f || time >= .92f) return;
        float cx = TILE * 11.5f, cy = TILE * 16.5f;
        float beamDeg = diagonal ? 45f : -45f;
        if (time < .56f) {
            float u = time / .56f;
            double r1 = Math.toRadians(beamDeg - 90), r2 = Math.toRadians(beamDeg + 90);
            drawPenLineSlash(cx, cy, cx + (float) Math.cos(r1) * 84f, cy + (float) Math.sin(r1) * 84f,
                    u, 1.05f, .25f);
            drawPenLineSlash(cx, cy, cx + (float) Math.cos(r2) * 84f, cy + (float) Math.sin(r2) * 84f,
                    u, 1.05f, .25f);
        }
        // 24 pages spread over a 100° arc and turn another 34° as they age. Their radii of 16–54
        // px scale from 0.72 up to 1.17 as they move out.
        float angStart = diagonal ? 85f : -5f, angEnd = diagonal ? 185f : 95f;
        for (int i = 0; i < 24; i++) {
            float tp = time - (i % 6) * .032f;
            if (tp < 0 || tp > .80f) continue;
            float u = tp / .80f, baseDeg = lerp(angStart, angEnd, i / 23f);
            double rad = Math.toRadians(baseDeg + 34f * u - 90);
            float rNow = (16f + i % 5 * 9.5f) * (0.72f + 0.45f * easeOutExpo(u));
            float px = cx + (float) Math.cos(rad) * rNow;
            float py = cy + (float) Math.sin(rad) * rNow;
            float a = smoothstep(tp / .08f) * (1f - smootherstep((u - .55f) / .45f));
            draw3dWhiteBookPage(px, py, 3.4f + (i % 3) * .4f, 2.6f + (i & 1) * .4f, 1.4f,
                    i + tp * 9f, -tp * 10f, (float) rad, a, false, false);
        }
    }

    /** Surviving chain fragment tail, fully settled after the snap. */
    public void drawBrokenChainTail(float anchorX, float anchorY, int survivorSign, float time) {
        // Shorthand for the fully settled tail, with snappedU 1.
        drawBrokenChainTail(anchorX, anchorY, survivorSign, 1f, time);
    }

    /** Surviving chain fragment tail animated around one decisive snap. */
    public void drawBrokenChainTail(float anchorX, float anchorY, int survivorSign, float snappedU, float time) {
        // Seven links hang down from the anchor, the chain growing from 5 to 28 px as whipU
        // reaches 1 at snappedU 0.65. Before it settles, the free end swings up to 13 px away from
        // survivorSign's side, and a sine sway grows toward the end. Negative survivorSign tints
        // the links cool, positive warm.
        float whipU = easeOutExpo(clamp(snappedU / .65f, 0f, 1f));
        int nLinks = 7;
        for (int k = 0; k < nLinks; k++) {
            float s0 = k / (float) nLinks, s1 = (k + 1) / (float) nLinks;
            float x0 = anchorX + (float) Math.sin(time * 5.2f - s0 * 2.8f) * (3.2f * s0)
                    + (1f - whipU) * (13f * s0 * -survivorSign);
            float y0 = anchorY + s0 * (23f * whipU + 5f);
            float x1 = anchorX + (float) Math.sin(time * 5.2f - s1 * 2.8f) * (3.2f * s1)
                    + (1f - whipU) * (13f * s1 * -survivorSign);
            float y1 = anchorY + s1 * (23f * whipU + 5f);
            float dx = x1 - x0, dy = y1 - y0, ln = Math.max(.001f, (float) Math.hypot(dx, dy));
            int tr = survivorSign < 0 ? 232 : 255, tg = survivorSign < 0 ? 242 : 186, tb = survivorSign < 0 ? 255 : 82;
            drawForgedLink(false, .5f * (x0 + x1), .5f * (y0 + y1), dx / ln, dy / ln, k,
                    tr, tg, tb, .72f, 1f, .25f * (1f - whipU) + .12f, .98f);
        }
    }

    /** Chain snap at the midpoint, then a stream of ink ribbons or pages to the target. */
    public void drawPhase2ChainSnapAndStream(float ax, float ay, float bx, float by,
                                             boolean toPaper, float time) {
        if (time < 0f || time >= 1.55f) return;
        // The snap point is the midpoint, lowered half a tile. For the first 0.55 s a flash cross
        // grows there, and ten forged tips fly out over a 1.8π fan from −0.9π to 0.9π, leaving a
        // gap on the left, falling by 22u².
        float midX = .5f * (ax + bx), midY = .5f * (ay + by) + TILE * .5f;
        if (time < .55f) {
            float u = time / .55f;
            float fade = 1f - smootherstep((u - .25f) / .75f);
            int a = Math.round(255f * fade);
            // Snap flash, then flying forged tips.
            if (u < .32f) {
                float r = TILE * 1.5f * easeOutExpo(u / .32f);
                drawThickLine(overPx, midX - r, midY, midX + r, midY, rgba(255, 252, 236, a), 3);
                drawThickLine(overPx, midX, midY - r * .8f, midX, midY + r * .8f, rgba(255, 210, 122, a), 2);
            }
            for (int k = 0; k < 10; k++) {
                float ang = -2.8274333f + k / 9f * 3.1415927f * 1.8f, dist = (14f + (k % 3) * 11f) * easeOutExpo(u);
                float sx = midX + (float) Math.cos(ang) * dist * 1.2f;
                float sy = midY + (float) Math.sin(ang) * dist * .85f + 22f * u * u;
                drawThickLine(overPx, sx - (float) Math.cos(ang) * 4f, sy - (float) Math.sin(ang) * 4f, sx, sy,
                        rgba(255, 224, 152, a), 2);
                fillRect(overPx, sx - 1.5f, sy - 1f, sx + 1.5f, sy + 1.5f, rgba(76, 82, 98, a));
            }
        }
        // Paper stream as a visible chain of dispatched billboards.
        float u = time / 1.35f;
        // The stream runs for 1.35 s. Without toPaper, white pages each cross from a to b in 1.05
        // s along arcs; with it, four ink ribbons over gold underlays follow a moving head-to-tail
        // window.
        if (u < 1f) {
            float fade = 1f - smootherstep((u - .68f) / .32f);
            if (!toPaper) {
                for (int i = 0; i < 24; i++) {
                    float pgU = (time - (i % 7) * .045f) / 1.05f;
                    if (pgU < 0f || pgU >= 1f) continue;
                    float arcY = ((i * 11) % 45) - 22f;
                    float px = lerp(ax, bx, smootherstep(pgU));
                    float py = lerp(ay, by, pgU) + (float) Math.sin(pgU * Math.PI) * arcY;
                    float a = smoothstep(pgU / .12f) * (1f - smootherstep((pgU - .72f) / .28f));
                    draw3dWhiteBookPage(px, py, 3.6f, 2.8f, 1.4f, i + time * 9f, -time * 11f, i * .7f, a, false, false);
                }
            } else {
                // Ink-to-paper: four gold-edged ink ribbons stream to the target.
                int aGold = Math.round(244f * fade), aInk = Math.round(246f * fade);
                // The head advances 1.45× as fast as u and the tail trails it by 0.72; ribbons
                // draw only while the window is wider than 0.04. Each ribbon is a gold pass, then
                // a thinner ink pass on the same centre line.
                float gHead = clamp(u * 1.45f, 0f, 1f), gTail = clamp(u * 1.45f - .72f, 0f, 1f);
                if (gHead - gTail > .04f) {
                    int nPts = 18;
                    float[] startYOff = {-22f, -7.5f, 7.5f, 22f};
                    float[] arcY = {-10.5f, -3.5f, 3.5f, 10.5f};
                    float[] startXOff = {4f, 0f, 0f, 4f};
                    for (int k = 0; k < 4; k++) {
                        for (int i = 0; i < nPts; i++) {
                            float g = lerp(gTail, gHead, i / (float) (nPts - 1));
                            float gx = .42f * g + .58f * smootherstep(g);
                            streamX[i] = lerp(ax + startXOff[k], bx, gx);
                            streamY[i] = lerp(ay + startYOff[k], by + (k - 1.5f) * 1.2f, g)
                                    + (float) Math.sin(g * Math.PI) * arcY[k]
                                    + (float) Math.sin(g * 9f + k * 1.6f) * (2f * (1f - .7f * g));
                        }
                        drawSmoothPolylineRibbon(overPx, streamX, streamY, nPts, 2.05f, true,
                                rgba(248, 184, 68, aGold));
                        drawSmoothPolylineRibbon(overPx, streamX, streamY, nPts, 1.18f, true,
                                rgba(14, 10, 18, aInk));
                    }
                }
            }
        }
        // Arrival signature: nib tap -> page puff.
        if (time >= .82f && time < 1.36f) {
            // From 0.82 to 1.36 s, the arrival shows a cross at b and eight pages turning in a
            // ring, inked when toPaper is set.
            float bu = (time - .82f) / .54f, sf = 1f - smoothstep(bu), r = 26f * easeOutExpo(bu);
            int a = Math.round(245f * sf);
            drawThickLine(overPx, bx - r, by, bx + r, by, rgba(255, 246, 212, a), 2);
            drawThickLine(overPx, bx, by - r, bx, by + r, rgba(255, 182, 72, a), 2);
            for (int k = 0; k < 8; k++) {
                float ang = k * 0.7853982f + bu * 2.2f;
                float px = bx + (float) Math.cos(ang) * r * .85f;
                float py = by + (float) Math.sin(ang) * r * .72f;
                if (toPaper) drawInked3dBookPage(px, py, 3.4f, 2.6f, 1.2f, k + bu * 8f, -bu * 9f, ang, sf, 1f);
                else draw3dWhiteBookPage(px, py, 3.4f, 2.6f, 1.2f, k + bu * 8f, -bu * 9f, ang, sf, false, false);
            }
        }
    }

    /** Three white pages orbiting a point on a flattened ellipse. */
    public void drawOrbitingRazorPages(float cx, float cy, float time) {
        // Three pages 120° apart (2.094 rad) circle on a 15×9.5 px ellipse at 4.8 rad/s.
        for (int k = 0; k < 3; k++) {
            float ang = time * 4.8f + k * 2.0943952f;
            float ox = cx + (float) Math.cos(ang) * 15f, oy = cy + (float) Math.sin(ang) * 9.5f;
            draw3dWhiteBookPage(ox, oy, 3.0f, 2.4f, 1.1f, ang, -ang * 1.3f, ang * .5f, .88f, false, false);
        }
    }
}
