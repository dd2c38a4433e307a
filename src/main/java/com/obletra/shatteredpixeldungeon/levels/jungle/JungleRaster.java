/*
 * Turns a tile grid of jungle terrain kinds into six packed-RGBA pixel layers at 16 pixels per
 * tile: opaque ground, a low wall layer, two grass layers, a wall canopy, and a separate canopy
 * over side doors. Random choices come from seeded hashes of pixel, tile or grid coordinates, or
 * from a small generator seeded by such a hash, so the same kind grid and seed always give the
 * same pixels. bakeAll bakes ground, then walls, then grass; after setKind, rebakeCells redoes
 * ground and grass around the changed tiles only. Water, ember, slab and grass edges come from a
 * Gaussian-smoothed coverage of tile kinds plus value noise, thresholded per pixel.
 */
package com.obletra.shatteredpixeldungeon.levels.jungle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Bakes share mutable state on the instance (region bounds, the crown masks used while leaves are
 * stamped, and leaf scratch arrays), so bakes on one instance run one at a time.
 */
public class JungleRaster {

    /**
     * Tile kind codes stored in kind. Wall tests treat WALL, SHELF and SHELF_FOUND as solid, and
     * kindAt reads every off-grid tile as WALL.
     */
    public static final byte FLOOR = 0;
    public static final byte WALL = 1;
    public static final byte SHELF = 2;
    public static final byte DOOR = 3;
    public static final byte WATER = 4;
    public static final byte CHASM = 5;
    public static final byte EMBERS = 6;
    public static final byte BOARD = 7;
    public static final byte GRASS = 8;
    public static final byte HIGH = 9;
    public static final byte FURROW = 10;
    public static final byte DECO = 11;
    public static final byte SLAB = 12;
    public static final byte FLOOD_WATER = 13;
    public static final byte SHELF_FOUND = 14;

    /**
     * tw and th count tiles; w and h count pixels, always 16 per tile.
     */
    public final int tw, th, w, h;
    /**
     * Row-major grid indexed tx + ty * tw. setKind writes here, and the next bake reads the new
     * value.
     */
    public final byte[] kind;
    private final int seed;

    /**
     * Pixel layers indexed x + y * w, holding 0xRRGGBBAA. Alpha 0 means nothing drawn. Each ground
     * bake writes every ground pixel in its region; the other layers are sparse.
     */
    public final int[] ground, wallLow, grassBack, canopyDoor, canopy, grassFront;

    /**
     * The kern array is a field initialiser, so it already exists when this loop fills it.
     */
    public JungleRaster(int tw, int th, byte[] kind, int seed) {
        // one tile-wide box convolved with a sigma=7 px Gaussian, tabulated over +/-56 px
        for (int i = 0; i < kern.length; i++) {
            // d is the pixel centre's offset from a tile's near edge. Index 56 is that tile's
            // first pixel row, so d = 0.5 there.
            double d = (i - 56) + 0.5;
            // Gaussian mass centred on that pixel which falls over the tile's 16 px. At i = 64
            // (row 8) that is about 0.858 - 0.112 = 0.745; at i = 56 it is about 0.515.
            kern[i] = phi((16 - d) / 7) - phi((0 - d) / 7);
        }
        this.tw = tw; this.th = th; this.w = tw * 16; this.h = th * 16;
        // The caller's array is copied, so later changes go only through setKind.
        this.kind = kind.clone();
        this.seed = seed;
        // One slot per pixel for each of the six layers.
        int n = w * h;
        ground = new int[n]; wallLow = new int[n];
        grassBack = new int[n]; canopyDoor = new int[n]; canopy = new int[n]; grassFront = new int[n];
    }

    // ---- RNG + noise ---------------------------------------------------------

    // FNV-1a over 32-bit ints with a final mix, returns a value in [0,1].
    private double hash(int... keys) {
        // The seed is folded in before the keys, so every hash stream depends on it.
        long x = 0x811c9dc5L;
        x = (x ^ (seed & 0xffffffffL)) * 16777619L & 0xffffffffL;
        for (int v : keys) {
            // x stays below 2^32 and the prime below 2^25, so the product fits in a long and the
            // mask gives exact 32-bit FNV arithmetic.
            x = (x ^ (v & 0xffffffffL)) * 16777619L & 0xffffffffL;
        }
        // Xor-shift, multiply and xor-shift spread each input bit over the whole word before
        // scaling.
        x ^= x >>> 13;
        x = x * 1540483477L & 0xffffffffL;
        x ^= x >>> 15;
        // Dividing by 2^32 - 1 rather than 2^32 means both 0.0 and 1.0 can be returned.
        return x / 4294967295.0;
    }

    // Value noise: hashed corner grid, smoothstep-interpolated.
    private double vnoise(double x, double y, double s, int sd) {
        // s is the lattice spacing in pixels. With s = 8 and x = 12, gx = 1.5, so x0 = 1 and fx =
        // 0.5.
        double gx = x / s, gy = y / s;
        int x0 = (int) Math.floor(gx), y0 = (int) Math.floor(gy);
        double fx = gx - x0, fy = gy - y0;
        // Smoothstep gives zero slope at lattice points, which hides the grid. fx = 0.5 stays 0.5,
        // and fx = 0.25 becomes 0.15625.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        // The corner values are hashed with sd, so each call site's seed gives an independent
        // field.
        double a = hash(x0, y0, sd);
        double b = hash(x0 + 1, y0, sd);
        double c = hash(x0, y0 + 1, sd);
        double d = hash(x0 + 1, y0 + 1, sd);
        // Bilinear mix of four values in [0,1], so the noise also stays in [0,1].
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }

    // ---- packed-RGBA helpers (0xRRGGBBAA) -------------------------------------

    static int rgb(int r, int g, int b) { return (r << 24) | (g << 16) | (b << 8) | 0xff; }
    /**
     * Alpha sits in the low byte. Layer code treats alpha 0 as an empty pixel.
     */
    static int rgba(int r, int g, int b, int a) { return (r << 24) | (g << 16) | (b << 8) | a; }
    static int mul(int c, double f) { return mul(c, f, f, f); }
    // Per-channel multiply, alpha kept.
    static int mul(int c, double fr, double fg, double fb) {
        // Each channel is truncated toward zero, so 100 * 0.85 gives 85.
        int r = (int) (((c >>> 24) & 255) * fr);
        int g = (int) (((c >>> 16) & 255) * fg);
        int b = (int) (((c >>> 8) & 255) * fb);
        return (r << 24) | (g << 16) | (b << 8) | (c & 255);
    }

    // Small LCG seeded from a hash value, for per-tile streams of random numbers.
    private static final class Rng {
        /**
         * 64-bit state; the multiplications wrap modulo 2^64.
         */
        long s;
        Rng(double seed) {
            // The hash value in [0,1] is scaled to a 32-bit integer and mixed into the state. One
            // step is taken before the first value is returned.
            s = (long) (seed * 4294967295.0) * 0x5851f42d4c957f2dL + 0x14057b7ef767814fL;
            next();
        }
        double next() {
            s = s * 6364136223846793005L + 1442695040888963407L;
            // The top 53 bits after the shift fill a double's mantissa, giving a value in [0,1)
            // that never reaches 1.
            return (((s >>> 11) & ((1L << 53) - 1)) / (double) (1L << 53));
        }
        /**
         * Both ends are inclusive: next() stays below 1, so nextInt(4, 8) gives 4 to 8.
         */
        int nextInt(int a, int b) { return a + (int) (next() * (b - a + 1)); }
    }

    // Tiles outside the grid read as wall.
    private byte kindAt(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= tw || ty >= th) return WALL;
        return kind[tx + ty * tw];
    }
    /**
     * Solid for wall masses: walls and both shelf kinds. Doors are not included, and off-grid
     * counts as solid.
     */
    private boolean isw(int tx, int ty) {
        byte c = kindAt(tx, ty);
        return c == WALL || c == SHELF || c == SHELF_FOUND;
    }
    /**
     * Unlike isw, an off-grid tile is not a shelf here.
     */
    private boolean isy(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= tw || ty >= th) return false;
        byte c = kind[tx + ty * tw];
        return c == SHELF || c == SHELF_FOUND;
    }
    private boolean isFoundShelf(int tx, int ty) {
        return tx >= 0 && ty >= 0 && tx < tw && ty < th && kind[tx + ty * tw] == SHELF_FOUND;
    }
    private boolean isDoor(int tx, int ty) {
        return tx >= 0 && ty >= 0 && tx < tw && ty < th && kind[tx + ty * tw] == DOOR;
    }
    /**
     * A door with solid tiles above and below, so it sits in a north-south wall run.
     */
    private boolean sidedoor(int tx, int ty) { return isDoor(tx, ty) && isw(tx, ty - 1) && isw(tx, ty + 1); }
    /**
     * A door with solid tiles left and right. Doors that are also enclosed above and below count
     * only as side doors.
     */
    private boolean frontdoor(int tx, int ty) { return isDoor(tx, ty) && isw(tx - 1, ty) && isw(tx + 1, ty) && !sidedoor(tx, ty); }
    private boolean in(int x, int y) { return x >= 0 && y >= 0 && x < w && y < h; }

    /**
     * Unlike isw, this also counts doors. Pillar and shadow tests use it to keep trees and shadows
     * off doorways.
     */
    public static boolean wallish(byte b) { return b == WALL || b == SHELF || b == SHELF_FOUND || b == DOOR; }
    public static boolean isAnyWater(byte b) { return b == WATER || b == FLOOD_WATER; }
    // A lone wall tile with no wall-like neighbours; it is drawn as a tree.
    boolean pillar(int tx, int ty) {
        // Off-grid neighbours read as WALL, so a wall tile on the map border is never a pillar.
        if (tx < 0 || ty < 0 || tx >= tw || ty >= th || kind[tx + ty * tw] != WALL) return false;
        return !wallish(kindAt(tx + 1, ty)) && !wallish(kindAt(tx - 1, ty))
                && !wallish(kindAt(tx, ty + 1)) && !wallish(kindAt(tx, ty - 1));
    }

    // Blur masks are the tile kind field smoothed with a sigma=7 px Gaussian,
    // read through the kernel table below.

    // Abramowitz-Stegun approximation of the standard normal CDF.
    private static double phi(double z) {
        // The polynomial in t approximates the error function of |z| divided by sqrt(2).
        double t = 1 / (1 + 0.3275911 * Math.abs(z) / Math.sqrt(2));
        double y = 1 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t + 0.254829592) * t * Math.exp(-z * z / 2);
        // The sign is restored by symmetry, so phi(-z) = 1 - phi(z) and phi(0) = 0.5.
        return z >= 0 ? 0.5 + 0.5 * y : 0.5 - 0.5 * y;
    }

    /**
     * 113 entries cover offsets of -56 to 56 px, i.e. 3.5 tiles each way. This is why blurMask and
     * the near-kind masks look at most 3 tiles out.
     */
    private final double[] kern = new double[113];

    // Marks every tile within three tiles of a tile of the given kinds, looking
    // only around the pixel window; null when none of them is near.
    private boolean[] nearKindMask(int x0, int y0, int x1, int y1, byte k1, byte k2, byte k3) {
        final int C = 3;
        // The window's tiles, widened by C on each side and clamped to the grid. x1 and y1 are
        // exclusive, hence the -1.
        int tx0 = Math.max(0, (x0 >> 4) - C), tx1 = Math.min(tw - 1, ((x1 - 1) >> 4) + C);
        int ty0 = Math.max(0, (y0 >> 4) - C), ty1 = Math.min(th - 1, ((y1 - 1) >> 4) + C);
        boolean any = false;
        boolean[] near = null;
        for (int ty = ty0; ty <= ty1; ty++) {
            int row = ty * tw;
            for (int tx = tx0; tx <= tx1; tx++) {
                byte c = kind[tx + row];
                // There are three kind slots. Callers repeat a kind to test fewer, e.g. WATER,
                // FLOOD_WATER, WATER.
                if (c != k1 && c != k2 && c != k3) continue;
                // Allocated on the first match only, so a null result lets callers skip a whole
                // pass.
                if (!any) { any = true; near = new boolean[tw * th]; }
                int ny0 = Math.max(0, ty - C), ny1 = Math.min(th - 1, ty + C);
                int nx0 = Math.max(0, tx - C), nx1 = Math.min(tw - 1, tx + C);
                for (int ny = ny0; ny <= ny1; ny++) {
                    int nrow = ny * tw;
                    // Marks every tile within Chebyshev distance 3 of a match. That is the same
                    // reach blurMask has, so an unmarked tile would blur to 0 anyway and can be
                    // skipped.
                    for (int nx = nx0; nx <= nx1; nx++) near[nx + nrow] = true;
                }
            }
        }
        // The mask covers the whole grid but is filled only near the window; tiles outside the
        // scanned range stay false.
        return near;
    }

    // Smoothed coverage of the given kinds at pixel (x, y), summed over the
    // surrounding 7x7 tiles.
    private double blurMask(int x, int y, byte k1, byte k2, byte k3) {
        int cx = x >> 4, cy = y >> 4;
        double s = 0;
        for (int ty = cy - 3; ty <= cy + 3; ty++) {
            if (ty < 0 || ty >= th) continue;
            // Offset of pixel y from this tile's top edge, shifted into the table. Tiles whose
            // offset falls outside the 113 entries add nothing.
            int iy = (y - ty * 16) + 56;
            if (iy < 0 || iy >= kern.length) continue;
            double wy = kern[iy];
            for (int tx = cx - 3; tx <= cx + 3; tx++) {
                if (tx < 0 || tx >= tw) continue;
                byte c = kind[tx + ty * tw];
                // The 2-D weight is the product of the x and y table entries, which is exact for a
                // Gaussian over a square tile.
                if (c == k1 || c == k2 || c == k3) {
                    int ix = (x - tx * 16) + 56;
                    if (ix >= 0 && ix < kern.length) s += kern[ix] * wy;
                }
            }
        }
        // About 1 deep inside a region of the kinds and about 0.5 at a straight edge. A lone tile
        // peaks near 0.745 squared, about 0.56, at its centre, so under a 0.5 threshold isolated
        // tiles shrink to small blobs.
        return s;
    }

    // ---- palettes ---------------------------------------------------------------

    static final int[] C = {
        rgb(8,16,18),rgb(12,26,26),rgb(17,38,33),rgb(24,54,41),rgb(34,74,48),rgb(48,96,54),rgb(68,120,60),rgb(96,146,70)};
    /**
     * Bark shades from dark to light. The trunk code picks the high indices for the lit left side
     * of each trunk.
     */
    static final int[] BK = {
        rgb(18,13,14),rgb(38,30,27),rgb(58,46,39),rgb(82,66,51),rgb(108,88,66),rgb(136,112,82)};
    static final int[] MOSS = {rgb(46,82,46), rgb(74,118,60)};
    static final int[] VINE = {rgb(22,46,36),rgb(42,82,52),rgb(68,118,66)};
    /**
     * Fill for exposed wall faces in wallLow.
     */
    static final int VOID = rgb(8,13,16);
    /**
     * Dirt shades chosen by noise bands in the base ground pass.
     */
    static final int[] HUM = {rgb(64,59,46),rgb(73,68,52),rgb(82,76,58),rgb(92,85,65)};
    static final int[] LV = {rgb(84,75,53),rgb(96,84,56),rgb(62,57,44)};
    static final int[] GR = {rgb(66,98,48),rgb(88,126,58),rgb(116,152,68)};
    /**
     * Indices 0, 1 and 3 run from deep to shallow; index 2 is the rare sparkle.
     */
    static final int[] WA = {rgb(18,44,52),rgb(26,60,68),rgb(48,92,96),rgb(36,76,80)};
    static final int[] FWA = {rgb(42,68,70),rgb(54,82,80),rgb(76,108,102)};
    static final int[] DK = {rgb(78,128,58),rgb(114,162,72)};
    static final int[] RT = {rgb(44,38,32),rgb(62,52,42),rgb(78,66,52)};
    static final int[] CL = {rgb(26,22,18),rgb(48,40,31),rgb(74,60,44),rgb(104,86,62)};
    static final int[] ROOT = {rgb(66,52,38),rgb(92,72,52)};
    static final int[] PL = {rgb(48,36,25),rgb(76,57,38),rgb(104,80,54),rgb(128,100,68),rgb(150,120,82)};
    static final int[] TG = {rgb(36,58,34),rgb(54,84,44),rgb(74,112,52),rgb(98,138,62),rgb(128,166,74)};
    static final int[] FG = {rgb(52,52,36),rgb(74,74,46),rgb(98,96,56),rgb(124,118,68)};
    static final int[] DW = {rgb(30,23,19),rgb(52,41,33),rgb(76,61,47),rgb(102,83,63),rgb(128,106,80)};
    static final int[] REC = {rgb(11,9,9),rgb(20,16,14),rgb(32,25,22)};
    /**
     * A sprite character maps to the DP_VALS entry at its position in this string. '.' is skipped
     * and 'S' darkens the ground instead, so the trailing 0 entry is never written.
     */
    private static final String DP_KEYS = "abcdmnBDEfghrstwkloxyzS";
    private static final int[] DP_VALS = {
        rgb(56,54,45),rgb(74,71,58),rgb(88,84,68),rgb(100,96,78),
        rgb(68,86,56),rgb(82,102,64),
        rgb(92,88,72),rgb(108,102,84),rgb(122,115,92),
        rgb(62,80,52),rgb(76,96,60),rgb(90,112,68),
        rgb(86,66,48),rgb(104,80,58),rgb(120,96,68),
        rgb(106,100,82),
        rgb(54,48,40),rgb(72,64,52),rgb(88,78,60),
        rgb(74,70,52),rgb(86,80,58),rgb(98,90,64),0};
    /**
     * Six 12x8 ground props drawn on DECO tiles, with one shadow row at the bottom.
     */
    private static final String[][] SPR = {
        {"....nnmm....","..mmnnccb...",".bccddcccbb.","bcccdccbbbaa","bccccbbbbaaa",".bbbbbbaaaa.","..aaaaaaaa..","...SSSSSS..."},
        {"E.........D.","DBB.....BBD.",".DBBBBBBBB..","..B.D.D.B...","..BBBBBBB...",".DB......BE.",".E........D.","..S.......S."},
        {"...h...h....","..hg..g.h...",".h.gg.gg..h.","h...ggg..gh.",".gg..fg.gg..","...g.ff.g...","....fff.....","....SSS....."},
        {"...tts......","..tssss.ts..","..rrrrrtsss.","...ww.rrrrr.","...ww...ww..","..www...ww..","..SSS..SSS..","............"},
        {"............","...ooool....","..ol...llo..",".ol......llk","ol........lk","lk.........k","k..........k","S..........S"},
        {"...zy.......","..zyyx..zz..",".zyyyx.zyyy.","zyyyx.zyyyyx",".xxx.zyyyx..","....zyyyx...","....xxxx....",".....SSS...."}};

    /**
     * Same lookup scheme as DP_KEYS: each character's position here indexes IT_VALS.
     */
    private static final String IT_KEYS = "TtughGkbBxeEcCqfFw";
    private static final int[] IT_VALS = {
        rgb(126,102,70),rgb(98,78,54),rgb(146,122,86),rgb(100,82,40),
        rgb(124,104,52),rgb(74,60,30),rgb(50,38,26),rgb(112,104,86),
        rgb(86,80,66),rgb(18,14,12),rgb(124,120,100),rgb(96,92,78),
        rgb(104,66,48),rgb(80,50,37),rgb(126,84,60),rgb(66,86,52),
        rgb(88,110,62),rgb(84,69,54)};
    /**
     * Shelf items one to four pixels wide. They are bottom-aligned in a compartment three rows
     * high, so the four-row item loses its top row.
     */
    private static final String[][] ITEMS = {
        {"uTTT","uttt","uTTt"},{".k.","hgg","hgG",".G."},{"bbb","xbx",".B."},
        {"e..","eeE","EE."},{".qc.","qcCC","qcCC",".CC."},{"F.f","FfF",".w."}};

    // Pixel bounds of the region currently being baked.
    private int rx0, ry0, rx1, ry1;

    /** Full-world bake of every layer. */
    public void bakeAll() {
        // Ground runs before bakeWalls, so it sees pillars as WALL. bakeWalls restores kind before
        // grass runs.
        bakeGround(0, 0, w, h); bakeWalls(); bakeGrass(0, 0, w, h);
    }

    /** Rebakes ground and grass around the changed cells; returns the pixel bounds {x0, y0, x1, y1}. */
    public int[] rebakeCells(int cx0, int cy0, int cx1, int cy1) {
        // Cell bounds are inclusive and padded by two tiles each way. For cx0 = cx1 = 5 this gives
        // pixels 48 to 127, i.e. tiles 3 to 7, clamped to the map.
        int x0 = Math.max(0, (cx0 - 2) * 16), y0 = Math.max(0, (cy0 - 2) * 16);
        int x1 = Math.min(w, (cx1 + 3) * 16), y1 = Math.min(h, (cy1 + 3) * 16);
        // Only ground and grass are redone; wallLow, canopy and canopyDoor keep their last full
        // bake.
        bakeGround(x0, y0, x1, y1); bakeGrass(x0, y0, x1, y1);
        return new int[]{x0, y0, x1, y1};
    }

    // ---- ground ----------------------------------------------------------------

    public void setKind(int cell, byte b) { kind[cell] = b; }

    // Marks the pixels that the ground bake draws as water.
    public void waterMask(boolean[] out) {
        // out must hold w * h entries; every pixel is reset before marking.
        Arrays.fill(out, false);
        for (int ty = 0; ty < th; ty++) for (int tx = 0; tx < tw; tx++) {
            byte c = kind[tx + ty * tw];
            // Only water tiles and floor, grass or furrow tiles are examined.
            if (c != WATER && c != FLOOD_WATER && c != FLOOR && c != GRASS && c != FURROW) continue;
            if (c != WATER && c != FLOOD_WATER) {
                boolean near = false;
                // A dry tile is examined only if one of its eight neighbours holds water; off-grid
                // neighbours are skipped.
                for (int dy = -1; dy <= 1 && !near; dy++) for (int dx = -1; dx <= 1 && !near; dx++) {
                    if (tx + dx < 0 || ty + dy < 0 || tx + dx >= tw || ty + dy >= th) continue;
                    if (isAnyWater(kind[tx + dx + (ty + dy) * tw])) near = true;
                }
                if (!near) continue;
            }
            for (int y = ty * 16; y < ty * 16 + 16; y++) for (int x = tx * 16; x < tx * 16 + 16; x++) {
                double b = blurMask(x, y, WATER, FLOOD_WATER, WATER);
                // Same blur, noise field, seed and 0.5 threshold as the water test in bakeGround.
                if (b < 0.02) continue;
                if (b + (vnoise(x, y, 8, 51) - 0.5) * 0.45 > 0.5) out[x + y * w] = true;
            }
        }
    }

    /**
     * Clips stamps to the region being baked, so strokes from grid cells just outside it can be
     * drawn without touching pixels beyond it.
     */
    private boolean inR(int x, int y) { return x >= rx0 && y >= ry0 && x < rx1 && y < ry1; }
    /**
     * Writes the ground layer only inside the current region.
     */
    private void gset(int x, int y, int c) { if (inR(x, y)) ground[x + y * w] = c; }

    private void bakeGround(int x0, int y0, int x1, int y1) {
        // The later sub-bakes (chasm, embers, boards, slabs) read these fields, not parameters, so
        // they must be set first.
        rx0 = x0; ry0 = y0; rx1 = x1; ry1 = y1;
        // base dirt
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
            // Two octaves weighted 3:1 keep n in [0,1]. For example, n = 0.55 picks HUM[2].
            double n = vnoise(x, y, 26, 1) * 0.75 + vnoise(x, y, 9, 2) * 0.25;
            ground[x + y * w] = HUM[n < 0.3 ? 0 : n < 0.5 ? 1 : n < 0.7 ? 2 : 3];
        }
        // fallen leaves: short two-pixel-wide strokes at a noisy angle
        for (int gy = (y0 - 8) / 12 - 1; gy <= (y1 + 8) / 12; gy++)
        for (int gx = (x0 - 8) / 12 - 1; gx <= (x1 + 8) / 12; gx++) {
            // One candidate leaf per 12 px cell; about 45% are drawn. The loops reach 8 px and one
            // cell past the region because strokes can spill into it, and integer division
            // truncates toward zero for negative coordinates.
            if (hash(gx, gy, 11) >= 0.55) continue;
            double cx = gx * 12 + (int) (hash(gx, gy, 12) * 12);
            double cy = gy * 12 + (int) (hash(gx, gy, 13) * 12);
            // The angle in radians comes mostly from slow noise, so nearby leaves point roughly
            // the same way.
            double a = vnoise(cx, cy, 50, 9) * 5 + hash(gx, gy, 14);
            // Half-length of 2 to 3.5 px.
            double L = 2 + hash(gx, gy, 15) * 1.5;
            double ca = Math.cos(a), sa = Math.sin(a);
            int col = LV[hash(gx, gy, 16) < 0.5 ? 0 : 1];
            for (int t = -(int) L; t <= (int) L; t++) for (int o = 0; o <= 1; o++) {
                int x = (int) Math.round(cx + t * ca - o * sa);
                int y = (int) Math.round(cy + t * sa + o * ca);
                // The second row (o = 1) drops one more step at each end, which gives the stroke a
                // tapered leaf shape.
                if (Math.abs(t) < L - o) gset(x, y, col);
            }
            // A dark stem speck, offset from the stroke's centre.
            gset((int) (cx + L * 0.5), (int) (cy + 2), LV[2]);
        }
        // water and mud — the bank is wobbled by noise; tiles far from any
        // water are skipped.
        boolean[] nearWater = nearKindMask(x0, y0, x1, y1, WATER, FLOOD_WATER, WATER);
        // Both masks share the 3-tile reach of blurMask; nearLake counts standing water only.
        if (nearWater != null) {
            // Where the smoothed neighbourhood is mostly standing water, the
            // pixel takes the lake palette; flood water gets its own palette.
            boolean[] nearLake = nearKindMask(x0, y0, x1, y1, WATER, WATER, WATER);
            // Every pixel of the region is visited, but tiles far from water are skipped through
            // the mask.
            for (int y = y0; y < y1; y++) {
                int tyRow = (y >> 4) * tw;
                for (int x = x0; x < x1; x++) {
                    // Only the mask is tested here; blurMask is called once the tile passes.
                    if (!nearWater[(x >> 4) + tyRow]) continue;
                    double b = blurMask(x, y, WATER, FLOOD_WATER, WATER);
                    // Cheap cutoff: below 0.02 the noise (at most ±0.225) cannot lift wv to the
                    // mud band.
                    if (b < 0.02) continue;
                    // The noise term lies in ±0.225, so a straight water edge can move by several
                    // pixels.
                    double wv = b + (vnoise(x, y, 8, 51) - 0.5) * 0.45;
                    if (wv > 0.5) {
                        double lb = nearLake != null && nearLake[(x >> 4) + tyRow]
                                ? blurMask(x, y, WATER, WATER, WATER) : 0;
                        // The pixel is lake when still water makes up at least 45% of the water
                        // blur. With b = 0.8 and lb = 0.3, 0.3 < 0.36, so flood colours are used.
                        boolean isLake = lb >= b * 0.45;
                        int c;
                        if (isLake) {
                            // Higher wv means deeper inside the water, so darker colours go to the
                            // middle.
                            c = wv > 0.72 ? WA[0] : wv > 0.58 ? WA[1] : WA[3];
                            // About 3.5% of lake pixels become sparkles.
                            if (hash(x, y, 52) < 0.035) c = WA[2];
                            // weed patches in the lake
                            if (wv > 0.55 && vnoise(x, y, 5, 53) > 0.62
                                    && hash(x, y, 54) < 0.5)
                                c = DK[hash(x, y, 55) < 0.3 ? 1 : 0];
                        } else {
                            // Flood water has only two depth bands plus a 4% sparkle.
                            c = wv > 0.68 ? FWA[0] : FWA[1];
                            if (hash(x, y, 52) < 0.04) c = FWA[2];
                        }
                        ground[x + y * w] = c;
                    } else if (wv > 0.42) {
                        // A muddy rim where wv is just below the water threshold, between 0.42 and
                        // 0.5.
                        ground[x + y * w] = rgb(52, 54, 44);
                    }
                }
            }
        }
        // props
        for (int ty = Math.max(0, y0 / 16 - 1); ty <= Math.min(th - 1, y1 / 16); ty++)
        for (int tx = Math.max(0, x0 / 16 - 1); tx <= Math.min(tw - 1, x1 / 16); tx++) {
            // Tiles from one before the region are scanned so any prop overlapping the region is
            // redrawn; inR clips each pixel.
            if (kindAt(tx, ty) != DECO) continue;
            // Sprite chosen per tile from the hash, so a rebake picks the same sprite.
            String[] spr = SPR[(int) (hash(tx, ty, 102) * SPR.length)];
            // Offsets of 1 to 4 px across and 3 to 6 px down.
            int ox = tx * 16 + 1 + (int) (hash(tx, ty, 103) * 4);
            int oy = ty * 16 + 3 + (int) (hash(tx, ty, 104) * 4);
            // Mirrors the sprite horizontally for about half the tiles.
            boolean flip = hash(tx, ty, 105) < 0.5;
            for (int j = 0; j < spr.length; j++) for (int i = 0; i < spr[j].length(); i++) {
                char ch = spr[j].charAt(i);
                if (ch == '.') continue;
                int x = ox + (flip ? spr[j].length() - 1 - i : i), y = oy + j;
                if (!inR(x, y)) continue;
                // Shadow pixels darken whatever ground is already there instead of painting a
                // colour.
                if (ch == 'S') ground[x + y * w] = mul(ground[x + y * w], 0.85);
                else ground[x + y * w] = DP_VALS[DP_KEYS.indexOf(ch)];
            }
        }
        // small leaf-litter clusters on dry, open ground
        for (int gy = (y0 - 4) / 6 - 1; gy <= (y1 + 4) / 6; gy++)
        for (int gx = (x0 - 4) / 6 - 1; gx <= (x1 + 4) / 6; gx++) {
            // One candidate cluster per 6 px cell, jittered within the cell.
            int cx = gx * 6 + (int) (hash(gx, gy, 106) * 6);
            int cy = gy * 6 + (int) (hash(gx, gy, 107) * 6);
            // Clusters appear only in patches where slow noise exceeds 0.62, and then in about
            // half the cells.
            if (vnoise(cx, cy, 30, 111) <= 0.62 || hash(gx, gy, 108) >= 0.5) continue;
            byte c0 = kindAt(cx >> 4, cy >> 4);
            // Only the tile under the cluster's corner is checked, so a cluster can reach one
            // pixel onto a neighbouring tile.
            if (isAnyWater(c0) || c0 == CHASM || c0 == WALL || c0 == SHELF || c0 == SHELF_FOUND) continue;
            int col = LV[hash(gx, gy, 109) < 0.5 ? 0 : 1];
            // Three pixels of the 2x2 block are painted. The block's corner (cx, cy+1) is left
            // empty when dia is set, otherwise (cx+1, cy).
            boolean dia = hash(gx, gy, 110) < 0.5;
            gset(cx, cy, col); gset(cx + 1, dia ? cy : cy + 1, col);
            gset(dia ? cx + 1 : cx, cy + 1, col); gset(cx + 1, cy + 1, col);
        }
        // doors
        for (int ty = Math.max(0, y0 / 16); ty <= Math.min(th - 1, (y1 - 1) / 16); ty++)
        for (int tx = Math.max(0, x0 / 16); tx <= Math.min(tw - 1, (x1 - 1) / 16); tx++) {
            // Door tiles are found from the tile kind only, whichever way the door faces.
            if (!isDoor(tx, ty)) continue;
            // A 12x12 inset: 2 px from each side, 3 from the top and 1 from the bottom of the
            // tile.
            int dx0 = tx * 16 + 2, dx1 = tx * 16 + 14, dy0 = ty * 16 + 3, dy1 = ty * 16 + 15;
            for (int y = Math.max(y0, dy0); y < Math.min(y1, dy1); y++)
            for (int x = Math.max(x0, dx0); x < Math.min(x1, dx1); x++) {
                // The one-pixel border of the inset.
                boolean edge = x == dx0 || x == dx1 - 1 || y == dy0 || y == dy1 - 1;
                // Border pixels keep the ground beneath, brightened by 10%, so the sill shows the
                // earlier pass.
                ground[x + y * w] = edge ? mul(ground[x + y * w], 1.1) : rgb(104, 92, 68);
            }
        }
        // short grass blades around grass, high-grass and furrow tiles
        boolean[] nearGrass = nearKindMask(x0, y0, x1, y1, GRASS, HIGH, FURROW);
        // Blades are scanned only if some grass, high-grass or furrow tile is near the region.
        if (nearGrass != null)
        for (int gy = (y0 - 6) / 3 - 1; gy <= (y1 + 6) / 3; gy++)
        for (int gx = (x0 - 6) / 3 - 1; gx <= (x1 + 6) / 3; gx++) {
            // One candidate tuft per 3 px cell, jittered.
            int xx0 = gx * 3 + (int) (hash(gx, gy, 121) * 3);
            int yy0 = gy * 3 + (int) (hash(gx, gy, 122) * 3);
            if (!in(xx0, yy0)) continue;
            if (!nearGrass[(xx0 >> 4) + (yy0 >> 4) * tw]) continue;
            double gm = blurMask(xx0, yy0, GRASS, HIGH, FURROW);
            // Below 0.2 the noise (at most ±0.2) cannot bring g above 0.45.
            if (gm < 0.2) continue;
            double g = gm + (vnoise(xx0, yy0, 7, 61) - 0.5) * 0.4;
            // Density grows with g: at g = 1 a tuft has a 60% chance, and at g = 0.5 a 30% chance.
            if (g <= 0.45 || hash(gx, gy, 123) >= g * 0.6) continue;
            // Two or three blades per tuft.
            int nb = 2 + (hash(gx, gy, 124) < 0.5 ? 0 : 1);
            for (int bl = 0; bl < nb; bl++) {
                // Blades sit at dx = -1, 0, +1 and are 2 to 4 px tall. (dx * kk) / 2 is integer
                // division, so side blades step outward every second row and the tuft fans out.
                // Rows take GR[0], GR[1], then GR[2] toward the tip.
                int dx = bl - 1, hgt = 2 + (int) (hash(gx, gy, 125 + bl) * 3);
                for (int kk = 0; kk < hgt; kk++)
                    gset(xx0 + dx + ((dx * kk) / 2), yy0 - kk, GR[Math.min(2, kk)]);
            }
            // A dark pixel at the tuft's root.
            gset(xx0, yy0 + 1, rgb(48, 52, 40));
        }
        // These passes read the region fields and paint over everything drawn above, in this
        // order.
        bakeChasm();
        bakeEmbers();
        bakeBoard();
        bakeSlab();
    }

    /**
     * Approximate signed distance in pixels to the chasm edge, measured only against the 3x3
     * surrounding tiles. It is positive inside a chasm, negative outside, and its size is capped
     * at 12.
     */
    private double csd(int x, int y) {
        // Off-map pixels count as outside.
        boolean inside = kindAt(x >> 4, y >> 4) == CHASM && in(x, y);
        double best = 12;
        int cx = x >> 4, cy = y >> 4;
        for (int ty = cy - 1; ty <= cy + 1; ty++) for (int tx = cx - 1; tx <= cx + 1; tx++) {
            boolean ch = kindAt(tx, ty) == CHASM && tx >= 0 && ty >= 0 && tx < tw && ty < th;
            if (ch == inside) continue;
            // Distance from the pixel to the tile's pixel box along x, zero when inside its span.
            // A pixel at column 12 of its tile is 4 px from the next tile's box, which starts at
            // column 16.
            int dx = Math.max(Math.max(tx * 16 - x, 0), x - (tx * 16 + 15));
            int dy = Math.max(Math.max(ty * 16 - y, 0), y - (ty * 16 + 15));
            best = Math.min(best, Math.sqrt(dx * dx + dy * dy));
        }
        // Only tiles of the opposite kind set best, so an interior pixel with no such neighbour
        // keeps the cap of 12.
        return inside ? best : -best;
    }

    /**
     * True for pixels shown as open void.
     */
    private boolean vis(int x, int y) {
        if (!in(x, y)) return false;
        int cx = x >> 4, cy = y >> 4;
        boolean near = false;
        for (int ty = cy - 1; ty <= cy + 1 && !near; ty++) for (int tx = cx - 1; tx <= cx + 1; tx++)
            if (kindAt(tx, ty) == CHASM && tx >= 0 && ty >= 0 && tx < tw && ty < th) { near = true; break; }
        // Quick reject: without a chasm in the 3x3 tiles, csd is -12 and the test cannot pass.
        if (!near) return false;
        // Noise of up to ±3.75 px wobbles the void edge.
        double n = (vnoise(x, y, 9, 61) - 0.5) * 6 + (vnoise(x, y, 3, 60) - 0.5) * 1.5;
        // The void starts about 2 px inside the chasm edge. Strong noise can pull it in farther or
        // push it slightly past the tile boundary.
        return csd(x, y) + n > 2;
    }

    private void bakeChasm() {
        // Tile window around the region, widened by one tile and clamped.
        int tx0 = Math.max(0, rx0 / 16 - 1), tx1 = Math.min(tw - 1, rx1 / 16 + 1);
        int ty0 = Math.max(0, ry0 / 16 - 1), ty1 = Math.min(th - 1, ry1 / 16 + 1);
        boolean any = false;
        for (int ty = ty0; ty <= ty1 && !any; ty++) for (int tx = tx0; tx <= tx1; tx++)
            if (kindAt(tx, ty) == CHASM) { any = true; break; }
        // Early exit when no chasm is near, which skips the per-pixel vis work.
        if (!any) return;
        // V holds vis for the region plus a one-pixel border, so the rim pass can read all four
        // neighbours of any region pixel without bounds checks.
        int bw = rx1 - rx0 + 2, bh = ry1 - ry0 + 2;
        boolean[] V = new boolean[bw * bh];
        for (int y = ry0 - 1; y < ry1 + 1; y++) for (int x = rx0 - 1; x < rx1 + 1; x++)
            V[(x - rx0 + 1) + (y - ry0 + 1) * bw] = vis(x, y);
        // cliffs: ranked rock bands plunging to shadow
        for (int x = rx0; x < rx1; x++) for (int y = ry0; y < ry1; y++) {
            // The loop runs column by column; each visible pixel is shaded by its depth below the
            // rim.
            if (!V[(x - rx0 + 1) + (y - ry0 + 1) * bw]) continue;
            // Walks up while the pixels above are also void, at most 24 px, to find the rim.
            int top = y;
            while (top > y - 24 && vis(x, top - 1)) top--;
            // d is how far the pixel lies below the rim.
            int d = y - top;
            // Cliff height per column: 9 to 12 px. vnoise uses y = 0, so the value depends on x
            // only.
            int fh = 9 + (int) (vnoise(x, 0, 5, 62) * 4);
            if (d < fh) {
                // Rock band index from bright at the rim down to 0. For fh = 10 and d = 5: 5 / 10
                // * 3.2 = 1.6, which truncates to 1, so kk = 2.
                int kk = 3 - (int) (((double) d / fh) * 3.2);
                int c = CL[Math.max(0, Math.min(3, kk))];
                // top + d equals y, so every fourth pixel row is a darker stratum wherever the
                // noise allows.
                if ((top + d) % 4 == 0 && vnoise(x, y, 7, 63) > 0.5)
                    c = CL[Math.max(0, kk - 1)];
                ground[x + y * w] = c;
            } else {
                // Below the cliff the colour fades over 6 px, from rgb(10,10,12) to rgb(4,5,7).
                double f = Math.min(1, (d - fh) / 6.0);
                ground[x + y * w] = rgb((int)(10-6*f),(int)(10-5*f),(int)(12-5*f));
            }
        }
        // roots snaking down from the rim into the chasm
        for (int ty = ty0; ty <= ty1; ty++) for (int tx = tx0; tx <= tx1; tx++) {
            if (kindAt(tx, ty) != CHASM) continue;
            for (int r = 0; r < 2; r++) {
                // Up to two roots per chasm tile, each with a 55% chance of being drawn.
                if (hash(tx, ty, r, 64) > 0.55) continue;
                // y0 = -1 means no rim was found in this column.
                int x = tx * 16 + (int) (hash(tx, ty, r, 65) * 16), y0 = -1;
                // The scan starts 4 px above the tile so it can find a rim that the noise has
                // moved upward.
                for (int y = ty * 16 - 4; y < ty * 16 + 16; y++)
                    if (vis(x, y) && !vis(x, y - 1)) { y0 = y; break; }
                // No rim in this column, so no root.
                if (y0 < 0) continue;
                // Roots are 6 to 15 px long.
                int L = 6 + (int) (hash(tx, ty, r, 66) * 10), xx = x;
                for (int kk = 0; kk < L && vis(xx, y0 + kk); kk++) {
                    // The upper half of the root is lighter than the lower half.
                    gset(xx, y0 + kk, ROOT[kk < L / 2 ? 1 : 0]);
                    if (hash(tx, ty, r, kk, 67) < 0.25)
                        xx += hash(tx, ty, r, kk, 68) < 0.5 ? -1 : 1;
                }
            }
        }
        // darkened rim around the chasm, with grass hanging over the upper edge
        for (int y = ry0; y < ry1; y++) for (int x = rx0; x < rx1; x++) {
            // Index into the padded V grid.
            int i = (x - rx0 + 1) + (y - ry0 + 1) * bw;
            if (V[i]) continue;
            // The +1 padding makes i - bw, i + bw, i - 1 and i + 1 valid for every region pixel.
            boolean dn = V[i + bw], up = V[i - bw], lf = V[i - 1], rt = V[i + 1];
            if (dn || up || lf || rt) {
                ground[x + y * w] = mul(ground[x + y * w], 0.7);
                // dn means void directly below, i.e. the upper lip. About 30% of those pixels hang
                // grass over the edge.
                if (dn && hash(x, y, 66) < 0.3) {
                    // n runs from 3 to 5, giving 2 to 4 grass pixels, which stop where the void
                    // ends.
                    int n = 3 + (int) (hash(x, y, 67) * 3);
                    for (int kk = 1; kk < n; kk++) if (vis(x, y + kk))
                        gset(x, y + kk, GR[kk < 2 ? 1 : 0]);
                }
            }
        }
    }

    private void bakeEmbers() {
        // The whole pass is skipped when no ember tile is within reach of the region.
        boolean[] nearEmbers = nearKindMask(rx0, ry0, rx1, ry1, EMBERS, EMBERS, EMBERS);
        if (nearEmbers == null) return;
        for (int y = ry0; y < ry1; y++) {
            int tyRow = (y >> 4) * tw;
            for (int x = rx0; x < rx1; x++) {
                if (!nearEmbers[(x >> 4) + tyRow]) continue;
                // Below 0.05 the noise (at most ±0.25) cannot reach the scorch band.
                double b = blurMask(x, y, EMBERS, EMBERS, EMBERS);
                if (b < 0.05) continue;
                // The noise term lies in ±0.25.
                double v = b + (vnoise(x, y, 11, 71) - 0.5) * 0.5;
                // Above 0.45 the ground becomes ash; between 0.32 and 0.45 the existing ground is
                // scorched, keeping slightly more red than green or blue.
                if (v > 0.45) {
                    double n = vnoise(x, y, 9, 72);
                    ground[x + y * w] = n < 0.5 ? rgb(34,31,28) : n < 0.75 ? rgb(46,42,37) : rgb(62,58,52);
                    // Deep inside the ash, about 1.5% of pixels glow, with a dimmer pixel to the
                    // right.
                    if (v > 0.68 && hash(x, y, 73) < 0.015) {
                        ground[x + y * w] = rgb(212,102,42);
                        gset(x + 1, y, rgb(142,60,28));
                    }
                } else if (v > 0.32)
                    ground[x + y * w] = mul(ground[x + y * w], 0.72, 0.68, 0.66);
            }
        }
        // As with props, scanning starts a tile before the region so sticks spilling into it are
        // redrawn.
        for (int ty = Math.max(0, ry0 / 16 - 1); ty <= Math.min(th - 1, ry1 / 16); ty++)
        for (int tx = Math.max(0, rx0 / 16 - 1); tx <= Math.min(tw - 1, rx1 / 16); tx++) {
            // About 40% of ember tiles get a charred stick.
            if (kindAt(tx, ty) != EMBERS || hash(tx, ty, 74) > 0.4) continue;
            int x0 = tx * 16 + 1 + (int) (hash(tx, ty, 75) * 6);
            int y0 = ty * 16 + 4 + (int) (hash(tx, ty, 76) * 9);
            // Sticks are 6 to 9 px long and go up or down one pixel per three pixels across.
            int L = 6 + (int) (hash(tx, ty, 77) * 4);
            int d = hash(tx, ty, 78) < 0.5 ? 1 : -1;
            for (int kk = 0; kk < L; kk++) {
                // floorDiv rounds toward minus infinity, so the slope stays even for d = -1.
                int x = x0 + kk, y = y0 + Math.floorDiv(kk * d, 3);
                // A dark stick with a lighter row beneath it.
                gset(x, y, rgb(20,18,16)); gset(x, y + 1, rgb(44,38,32));
            }
        }
    }

    /**
     * Works column by column, because each column's planks depend on its x.
     */
    private void bakeBoard() {
        for (int x = rx0; x < rx1; x++) {
            int tx = x >> 4;
            for (int ty = 0; ty < th; ty++) {
                // Each pixel column scans its whole tile column for vertical runs of BOARD tiles.
                if (kindAt(tx, ty) != BOARD) continue;
                // a is the run's first tile. The while loop leaves ty on the run's last tile, and
                // the for-loop's ty++ moves past it.
                int a = ty;
                while (ty + 1 < th && kindAt(tx, ty + 1) == BOARD) ty++;
                // Pixel rows spanned by the run, inclusive.
                int c0 = a * 16, c1 = ty * 16 + 15;
                // Skips runs whose rows, plus the 5 px drawn below them, miss the region.
                if (c1 + 5 < ry0 || c0 > ry1) continue;
                // Planks are 4 px wide: three wood columns and one gap column.
                int plank = x / 4, inplank = x % 4;
                // Each plank's ends move in by 0 or 1 px, hashed per plank and per run.
                int top = c0 + 1 + (int) (hash(plank, a, 81) * 2);
                int bot = c1 - 1 - (int) (hash(plank, a, 82) * 2);
                for (int y = top; y <= bot; y++) {
                    int c;
                    // The fourth column is the dark gap between planks.
                    if (inplank == 3) c = PL[0];
                    else {
                        c = inplank == 0 ? PL[3] : PL[2];
                        // y is scaled by 0.3 so the grain runs along the plank, and each plank
                        // uses its own noise seed.
                        if (vnoise(x, y * 0.3, 3, plank) > 0.68) c = PL[1];
                        if (y == top) c = PL[4];
                    }
                    gset(x, y, c);
                }
                // Two nails near each end, in the plank's second column.
                if (inplank == 1) { gset(x, top + 2, rgb(30,26,24)); gset(x, bot - 2, rgb(30,26,24)); }
                // A lip two rows deep closes the run, then two rows below it are darkened as
                // shadow.
                gset(x, bot + 1, inplank != 3 ? PL[1] : PL[0]);
                gset(x, bot + 2, PL[0]);
                // The rows at bot + 3 and bot + 4 have their ground darkened, with blue kept
                // slightly more.
                for (int y = bot + 3; y < bot + 5; y++)
                    if (inR(x, y)) ground[x + y * w] = mul(ground[x + y * w], 0.55, 0.55, 0.6);
            }
        }
    }

    // ---- slab floor: stones laid in 9x7 px courses -----------------------------

    static final int[] ST = {rgb(56,56,49),rgb(82,84,74),rgb(92,95,84),rgb(104,107,94),rgb(118,121,106)};
    static final int FACE_TOP = 3, OVER = FACE_TOP + 1;
    static final int SD_TOP = 8, SD_OVER = SD_TOP - 1;

    private void bakeSlab() {
        boolean[] nearSlab = nearKindMask(rx0, ry0, rx1, ry1, SLAB, SLAB, SLAB);
        if (nearSlab == null) return;
        for (int y = ry0; y < ry1; y++) {
            int tyRow = (y >> 4) * tw;
            // Courses are 7 px tall; ry is the row within the course. floorDiv and floorMod keep
            // this right for any y.
            int row = Math.floorDiv(y, 7), ry = Math.floorMod(y, 7);
            // each course is shifted by its own hashed offset
            int off = (int) (hash(row, 301) * 9);
            for (int x = rx0; x < rx1; x++) {
                if (!nearSlab[(x >> 4) + tyRow]) continue;
                double m = blurMask(x, y, SLAB, SLAB, SLAB);
                // Cutoff: below 0.25 the noise (at most ±0.3) cannot lift edge to 0.55.
                if (m < 0.25) continue;
                // The slab border follows the blur and is roughened by noise.
                double edge = m + (vnoise(x, y, 4, 302) - 0.5) * 0.6;
                if (edge < 0.55) continue;
                // col is the stone index within the course and rxp the pixel within that stone,
                // from 0 to 8.
                int col = Math.floorDiv(x + off, 9), rxp = Math.floorMod(x + off, 9);
                // About 30% of stones drop their right-hand joint and read as one long stone with
                // the next.
                boolean merged = hash(col, row, 307) < 0.3;
                // chipped away entirely: the bare ground shows through
                if (hash(col, row, 303) < 0.12) continue;
                int c;
                // joints are dark, sometimes filled with dirt
                if ((rxp == 8 && !merged) || ry == 6) {
                    c = hash(x, y, 308) < 0.25 ? HUM[1] : ST[0];
                } else {
                    // Stone shade ST[1] to ST[3], fixed per stone.
                    int base = 1 + (int) (hash(col, row, 304) * 3);
                    // The top row of each stone is one shade lighter, at most ST[4].
                    if (ry == 0) base = Math.min(4, base + 1);
                    // About 8% of stone pixels are one shade darker, as speckle.
                    if (hash(x, y, 305) < 0.08) base = Math.max(1, base - 1);
                    c = ST[base];
                    // sparse moss damp between stones
                    double mv = vnoise(x, y, 6, 306);
                    // Moss overrides the stone colour wherever the noise exceeds 0.72.
                    if (mv > 0.72) c = MOSS[0];
                }
                ground[x + y * w] = c;
            }
        }
    }

    // ---- grass -----------------------------------------------------------------

    private boolean gcell(int tx, int ty) { byte c = kindAt(tx, ty); return c == HIGH || c == FURROW; }

    /**
     * Only HIGH and FURROW tiles grow tufts here; plain GRASS gets blades in the ground pass.
     */
    private void bakeGrass(int x0, int y0, int x1, int y1) {
        // Region bounds used by put for clipping.
        rx0 = x0; ry0 = y0; rx1 = x1; ry1 = y1;
        for (int y = y0; y < y1; y++) {
            // Only the region's columns in each row are cleared, because grass outside it stays
            // valid.
            Arrays.fill(grassBack, x0 + y * w, x1 + y * w, 0);
            Arrays.fill(grassFront, x0 + y * w, x1 + y * w, 0);
        }
        // Neighbouring tiles are also redrawn, because their blades reach 2 px sideways and up to
        // 20 px upward into this region.
        for (int ty = Math.max(0, y0 / 16 - 1); ty <= Math.min(th - 1, y1 / 16 + 1); ty++)
        for (int tx = Math.max(0, x0 / 16 - 1); tx <= Math.min(tw - 1, x1 / 16 + 1); tx++) {
            if (!gcell(tx, ty)) continue;
            boolean f = kindAt(tx, ty) == FURROW;
            int[] pal = f ? FG : TG;
            // Each tile has its own generator seeded by its coordinates, so its blades come out
            // the same in every rebake. Adding or removing a next() call changes every later blade
            // of the tile.
            Rng r = new Rng(hash(tx, ty, 301));
            // Half of the pixels in the tile's bottom four rows get a translucent base shadow.
            for (int x = tx * 16; x < tx * 16 + 16; x++)
            for (int y = ty * 16 + 12; y < ty * 16 + 16; y++)
                if (r.next() < 0.5) put(grassBack, x, y, rgba(30,34,26,150));
            // Furrows get 18 short blades; high grass gets 30 tall ones.
            int n = f ? 18 : 30;
            for (int i = 0; i < n; i++) {
                double xs = tx * 16 + r.next() * 16;
                int ex = 0;
                // Blades within 5 px of a side that borders non-grass get ex = ±1. They lean
                // outward and are drawn at 60% height.
                if (!gcell(tx - 1, ty) && xs - tx * 16 < 5) ex = -1;
                if (!gcell(tx + 1, ty) && tx * 16 + 16 - xs < 5) ex = 1;
                // Roots lie in the tile's lower half.
                double ys = ty * 16 + 8 + r.next() * 8;
                // When the tile above is not grass, roots in the upper 3 px of that band move down
                // 3 px.
                if (!gcell(tx, ty - 1) && ys < ty * 16 + 11) ys += 3;
                // Furrow blades are 4 to 8 px tall; high-grass blades 9 to 20 px, or 5.4 to 12 at
                // an open edge.
                double hgt = f ? r.nextInt(4, 8) : r.nextInt(9, 20) * (ex != 0 ? 0.6 : 1);
                // Lean per row: furrows up to ±1.3, high grass ±0.225 plus 0.35 outward at edges.
                double lean = f ? (r.next() - 0.5) * 2.6 : ex * 0.35 + (r.next() - 0.5) * 0.45;
                // About 15% of high-grass blades are two pixels wide in their middle part.
                boolean broad = !f && r.next() < 0.15;
                // every fifth tall blade is drawn in front, capped in height
                int[] tgt = (i % 5 == 0 && !f) ? grassFront : grassBack;
                // Front blades are capped at 12 px, so they cover less of whatever stands behind
                // them.
                int bladeH = tgt == grassFront ? Math.min((int) hgt, 12) : (int) hgt;
                for (int kk = 0; kk < bladeH; kk++) {
                    // t runs from 0 at the root toward 1 at the tip.
                    double t = kk / Math.max(1.0, bladeH);
                    // Lean grows along the blade, so blades curve rather than slant.
                    int x = (int) Math.round(xs + lean * kk * (0.3 + t * 1.2));
                    // Furrow blades climb one row every two steps, so they stay low.
                    int y = (int) ys - (f ? kk / 2 : kk);
                    // A blade stops once it strays more than 2 px past its tile's sides.
                    if (tx * 16 - 2 > x || x >= tx * 16 + 18) break;
                    // Colours run from pal[1] at the root to the last entry near the tip. With the
                    // five-entry TG, t = 0.5 gives index 3.
                    int c = pal[Math.min(pal.length - 1, 1 + (int) (t * (pal.length - 1)))];
                    // Front blades start at index 2, so they read lighter than the blades behind.
                    if (tgt == grassFront) c = pal[Math.min(pal.length - 1, 2 + (int) (t * (pal.length - 2)))];
                    put(tgt, x, y, c);
                    if (broad && t > 0.25 && t < 0.85)
                        put(tgt, x + 1, y, pal[Math.max(1, Math.min(pal.length - 1, (int) (t * (pal.length - 1))))]);
                    // On every second step, furrow blades get a pal[1] pixel on the side they lean
                    // toward.
                    if (f && kk % 2 == 0) put(tgt, x + (lean > 0 ? 1 : -1), y, pal[1]);
                }
            }
        }
    }

    private void put(int[] buf, int x, int y, int c) {
        if (!inR(x, y)) return;
        // translucent paint over existing paint becomes opaque
        int a = c & 255;
        // Two base-shadow stamps on one pixel leave an opaque rgba(30,34,26,255).
        if (a != 255 && (buf[x + y * w] & 255) != 0) buf[x + y * w] = c | 255;
        else buf[x + y * w] = c;
    }

    // ---- walls -------------------------------------------------------------------

    private void bakeWalls() {
        // The grass layers and ground are not touched here.
        Arrays.fill(wallLow, 0);
        Arrays.fill(canopy, 0);
        Arrays.fill(canopyDoor, 0);
        rx0 = 0; ry0 = 0; rx1 = w; ry1 = h;   // walls get a full bake
        int n = w * h;

        // Pillars are temporarily cleared so the ordinary wall crown is not
        // stamped where the trees will grow.
        ArrayList<Integer> pillars = new ArrayList<>();
        // Pillars are found before any tile changes, so each test sees the original grid.
        for (int ty = 0; ty < th; ty++) for (int tx = 0; tx < tw; tx++)
            if (pillar(tx, ty)) pillars.add(tx + ty * tw);
        // From here until they are restored, shelves, logs, roof, aerial roots and relevantCells
        // all see pillar tiles as floor.
        for (int c : pillars) kind[c] = FLOOR;

        // pass 1: the ordinary wall mass.
        boolean[] face = new boolean[n], topm = new boolean[n];
        // Builds two masks: face, the exposed south faces of walls, and topm, where the crown mass
        // starts before noise.
        for (int ty = 0; ty < th; ty++) for (int tx = 0; tx < tw; tx++) {
            if (isw(tx, ty)) {
                // Log cells, i.e. shelf columns, get no crown here; bakeLogs and bakeShelfRoof
                // draw them.
                if (logCell(tx, ty)) continue;
                // A wall with another wall below is covered by crown over its whole tile.
                if (isw(tx, ty + 1)) fill(topm, tx * 16, ty * 16, 16, 16);
                else { fill(face, tx * 16, ty * 16, 16, 16);
                    // A wall with open ground below becomes a face, topped by a 3 px crown strip,
                    // or 8 px over a side door. There is no strip when the tile above is a log.
                    if (!logCell(tx, ty - 1)) fill(topm, tx * 16, ty * 16, 16, sidedoor(tx, ty + 1) ? 8 : 3); }
            } else if ((isw(tx, ty + 1) && !logCell(tx, ty + 1))
                || (isDoor(tx, ty + 1) && isw(tx - 1, ty + 1) && isw(tx + 1, ty + 1))) {
                // An open tile resting on a wall, or on a door flanked by walls, gets crown in its
                // bottom 4 rows, or 7 rows on a side door.
                int o = sidedoor(tx, ty) ? 7 : 4;
                fill(topm, tx * 16, ty * 16 + 16 - o, 16, o);
            }
            // A door between walls gets a 3 px crown strip across its top.
            if (isDoor(tx, ty) && isw(tx - 1, ty) && isw(tx + 1, ty)) fill(topm, tx * 16, ty * 16, 16, 3);
        }
        // With 8 px of padding counted as inside, the crown continues past the map edge, so no
        // false rim appears at the border.
        float[] sd = signedDistance(topm, 8);
        float[] noise = new float[n];
        // Noise of up to ±6 px roughens the crown edge.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) noise[x + y * w] =
            (float) ((vnoise(x, y, 9, 31) - 0.5) * 9 + (vnoise(x, y, 4, 32) - 0.5) * 3);

        // per-column hang
        double[] hang = new double[w];
        // Per-column drape depth from 2 to 9.5 px; vnoise uses y = 0, so the value depends on x
        // only.
        for (int x = 0; x < w; x++) hang[x] = 2 + 6 * vnoise(x, 0, 11, 41) + 1.5 * vnoise(x, 0, 4, 42);

        // R is the crown as drawn; inner is the part more than 3.5 px inside it, filled as solid
        // mass.
        boolean[] R = new boolean[n], inner = new boolean[n];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = x + y * w;
            float v = sd[i] + noise[i];
            // Rules below override these defaults; later rules win.
            R[i] = v > 0; inner[i] = v > 3.5f;
            int tx = x >> 4, ty = y >> 4;
            // On face pixels the crown hangs down from the top instead of following the distance
            // field.
            if (face[i] && !topm[i]) {
                boolean sdc = sidedoor(tx, ty + 1);
                // With hang = 4 the drape reaches 7 rows on a plain face, 4.5 on a shelf face and
                // 9 over a side door.
                double lim = sdc ? 8 + hang[x] * 0.25 : isy(tx, ty) ? 3 + Math.min(hang[x], 2.5) * 0.6 : 3 + hang[x];
                // v > -8 keeps drapes from reaching far beyond the crown field.
                R[i] = (y % 16) < lim && v > -8;
                // Side fringe of 2.5 to 5.5 px, narrower over side doors.
                double side = (2.5 + 3 * vnoise(x, y, 5, 43)) * (sdc ? 0.4 : 1);
                // Faces with an open side get a fringe on that side, stopping 2 px above the tile
                // bottom.
                if (!isw(tx - 1, ty) && x % 16 < side && y % 16 < 14) R[i] = true;
                if (!isw(tx + 1, ty) && 15 - x % 16 < side && y % 16 < 14) R[i] = true;
                // Shelf faces never carry crown pixels, so the shelves stay visible.
                if (isy(tx, ty)) R[i] = false;
            }
            // Keeps the top 3 rows of a tile below a wall clear unless they belong to topm.
            if (!isw(tx, ty) && isw(tx, ty - 1) && y % 16 < 3 && !topm[i]) R[i] = false;
            // Plain wall faces always carry a solid 4-row crown lip, whatever the noise.
            if (isw(tx, ty) && !logCell(tx, ty) && !isy(tx, ty) && !isw(tx, ty + 1) && y % 16 < 4) R[i] = true;
            // Open tiles other than doors keep crown only in their bottom 6 rows.
            if (!isw(tx, ty) && !isDoor(tx, ty) && y % 16 < 10) R[i] = false;
            // Side doors keep their top 9 rows clear.
            if (sidedoor(tx, ty) && y % 16 < 9) R[i] = false;
        }

        // low wall: block faces
        for (int i = 0; i < n; i++) if (face[i])
            wallLow[i] = hash(i % w, i / w, 1) < 0.85 ? VOID : rgb(10,17,18);

        // low wall: trunks along each exposed wall run, flaring at the base
        for (int ty = 0; ty < th; ty++) {
            // first and last bound the tiles in this row that have exposed faces; trunks are
            // spaced across that span.
            int first = -1, last = -1;
            // A face tile is solid with a non-solid tile below.
            for (int tx = 0; tx < tw; tx++) if (isw(tx, ty) && !isw(tx, ty + 1)) {
                if (first < 0) first = tx; last = tx;
            }
            // Rows without faces get no trunks, drapes or vines.
            if (first < 0) continue;
            // The first trunk starts 0 to 7 px into the span.
            int x = first * 16 + (int) (hash(ty, 3) * 8);
            // Trunks may start up to 4 px past the last face tile; pixels off the face are skipped
            // below.
            while (x < (last + 1) * 16 + 4) {
                // Trunks are 6 to 10 px wide.
                int twd = 6 + (int) (hash(x, ty, 5) * 5);
                // Rows from 3 px into the face to 2 px below it, so the base flares onto the
                // ground.
                int y0 = ty * 16 + 3, y1 = ty * 16 + 18;
                for (int y = y0; y < Math.min(h, y1); y++) {
                    int kk = y - y0;
                    // The flare starts after 6 rows: at kk = 10 it adds about 4.85 px each side.
                    double flare = kk < 6 ? 0 : Math.pow(kk - 6, 1.3) * 0.8;
                    double l = x - twd / 2.0 - flare, r = x + twd / 2.0 + flare;
                    for (int xx = (int) Math.floor(l); xx < (int) Math.ceil(r); xx++) {
                        if (xx < 0 || xx >= w) continue;
                        boolean below = y >= ty * 16 + 16;
                        // Pixels are drawn only on the face, or in the two rows below it where the
                        // face above continues and the tile below is open.
                        if (!face[Math.min(y, h - 1) * w + xx] && !(below && face[(ty * 16 + 15) * w + xx] && !isw(xx >> 4, ty + 1))) continue;
                        // Below the face, flare pixels more than a pixel past the trunk core are
                        // dropped half the time, which leaves a ragged base.
                        if (below && ((xx < x - twd / 2.0 - 1 || xx > x + twd / 2.0) && hash(xx, y, 4) < 0.5)) continue;
                        double rel = (xx - l) / Math.max(1, r - l);
                        int c;
                        // Flare pixels are shaded by side: lighter on the left, darker on the
                        // right.
                        if (xx < x - twd / 2.0 || xx >= x + twd / 2.0)
                            c = xx < x ? 3 : 1;
                        else
                            c = rel < 0.2 ? 5 : rel < 0.45 ? 4 : rel < 0.75 ? 3 : 2;
                        // About 8% of 3-row streaks are one shade darker, giving bark texture.
                        if (hash(xx, y / 3, 9) < 0.08 && c > 1) c--;
                        wallLow[xx + y * w] = BK[c];
                    }
                }
                // Two moss specks per trunk, at least 6 px below the face top.
                for (int kk = 0; kk < 2; kk++) {
                    int yy = ty * 16 + 3 + 3 + (int) (hash(x, kk, 2) * 6);
                    int xx = x - twd / 2 + 1 + (int) (hash(x, kk, 3) * (twd - 2));
                    if (xx >= 0 && xx < w && yy < h) wallLow[xx + yy * w] = MOSS[kk % 2];
                }
                // Gap of 4 to 12 px to the next trunk.
                x += twd + 4 + (int) (hash(x, ty, 7) * 9);
            }

            // moss drapes and vine strands under each exposed top
            for (int tx = first; tx <= last; tx++) if (isw(tx, ty) && !isw(tx, ty + 1)) {
                // Moss drapes along the bottom of each face, 0 to 3 rows, with 65% of pixels
                // filled.
                for (int xx = tx * 16; xx < tx * 16 + 16; xx++) {
                    // vnoise uses the tile row as y, so drape depth varies across x only within a
                    // row.
                    int hgt = (int) (vnoise(xx, ty, 4, 21) * 4);
                    for (int y = ty * 16 + 16 - hgt; y < ty * 16 + 16; y++)
                        if (hash(xx, y, 22) < 0.65)
                            wallLow[xx + y * w] = y == ty * 16 + 16 - hgt ? C[4] : C[3];
                    if (ty + 1 < th && !isw(tx, ty + 1)) {
                        // Each column then gets 0 to 3 rows on the ground below the face. All but
                        // the last row are usually dark green; the rest are translucent shadow.
                        int d = (int) (vnoise(xx, ty, 5, 23) * 4);
                        for (int kk = 0; kk < d; kk++) {
                            int y = ty * 16 + 16 + kk;
                            if (kk < d - 1 && hash(xx, y, 24) < 0.6)
                                wallLow[xx + y * w] = kk == 0 ? C[3] : C[2];
                            else wallLow[xx + y * w] = rgba(0,0,0,89);
                        }
                    }
                }
                // One vine per face tile, placed 2 to 13 px across.
                int vx = tx * 16 + 2 + (int) (hash(tx, ty, 11) * 12);
                // Vines are 5 to 11 px long.
                int L = 5 + (int) (hash(tx, ty, 12) * 7);
                // The phase is hashed from the tile column only, so vines in one column sway
                // alike.
                double ph = hash(tx, 13) * 6;
                for (int t = 0; t < L; t++) {
                    int xx = vx + (int) Math.round(Math.sin(t * 0.5 + ph) * 0.8);
                    // A vine starts where that column's drape ends and is cut off above the tile's
                    // last row.
                    int yy = ty * 16 + 3 + (int) hang[vx] + t;
                    if (yy < ty * 16 + 15) {
                        wallLow[xx + yy * w] = VINE[1];
                        if (t % 3 == 2 && xx > 0) wallLow[(xx - 1) + yy * w] = VINE[2];
                    }
                }
            }
        }
        // Each later pass overwrites wallLow pixels of earlier passes where they overlap.
        bakeShelves();
        bakeLogs();
        // bakeShelfRoof runs after bakeLogs and repaints every pixel in its mask, which includes
        // each log cell's whole tile.
        bakeShelfRoof();
        bakeAerialRoots();

        // contact shadow under the crown
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Shadow falls on pixels outside the crown.
            int i = x + y * w;
            if (R[i]) continue;
            // A crown pixel above, to the left or up-left casts a 30% black shadow down and right
            // onto wallLow.
            boolean dn = (y > 0 && R[i - w]) || (x > 0 && R[i - 1]) || (x > 0 && y > 0 && R[i - w - 1]);
            // blendOver keeps any existing colour visible beneath the shadow.
            if (dn) wallLow[i] = blendOver(wallLow[i], rgba(0,0,0,77));
        }

        // broad mass
        boolean[] rel = relevantCells();
        // Deep crown is filled with two base tones in noise patches; leaves are stamped on top.
        for (int i = 0; i < n; i++) if (inner[i])
            canopy[i] = vnoise(i % w, i / w, 6, 81) < 0.55 ? C[2] : C[3];

        // smoothed crown gradient, used to point leaves outward
        float[] sm = new float[n];
        // Uses the same field that defined R, smoothed so the gradient is steady.
        for (int i = 0; i < n; i++) sm[i] = sd[i] + noise[i];
        // Radius of 8 px with sigma 2.
        sm = gauss(sm, 2.0);
        float[] gxs = new float[n], gys = new float[n];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = x + y * w;
            // Central differences inside the map, one-sided at the borders.
            gxs[i] = x == 0 ? sm[i + 1] - sm[i] : x == w - 1 ? sm[i] - sm[i - 1] : (sm[i + 1] - sm[i - 1]) / 2;
            gys[i] = y == 0 ? sm[i + w] - sm[i] : y == h - 1 ? sm[i] - sm[i - w] : (sm[i + w] - sm[i - w]) / 2;
        }

        // layers of overlapping leaves
        Rm = R; relm = rel;
        // Each entry is {tone, grid spacing}. Darker leaves go down first and lighter ones over
        // them.
        int[][] layers = {{0, 9}, {1, 9}, {2, 11}};
        double[] L0 = {10, 9, 8}, W0 = {3.4, 3.1, 2.9};
        for (int li = 0; li < 3; li++) {
            int tone = layers[li][0], cell = layers[li][1];
            ArrayList<int[]> pts = new ArrayList<>();
            for (int gy = -1; gy <= h / cell + 1; gy++)
            for (int gx = -1; gx <= w / cell + 1; gx++) {
                // One candidate per grid cell, jittered within the cell.
                int x = (int) (gx * cell + hash(gx, gy, tone, 401) * cell);
                int y = (int) (gy * cell + hash(gx, gy, tone, 402) * cell);
                if (!in(x, y) || !R[x + y * w] || !rel[(x >> 4) + (y >> 4) * tw]) continue;
                // About 5% of candidates are dropped to break up the grid.
                if (hash(gx, gy, tone, 403) < 0.95) pts.add(new int[]{x, y, gx, gy});
            }
            // Leaves lower on screen draw later and overlap upper ones. The sort is stable, so
            // equal rows keep their grid order and the result repeats.
            pts.sort((a, b) -> a[1] - b[1]);
            for (int[] p : pts) {
                int x = p[0], y = p[1], i = x + y * w;
                // Tone 0 takes its angle from slow noise.
                double ang = vnoise(x, y, 22, 91 + tone) * Math.PI * 2;
                // Lighter tones point away from the crown's interior (the negative gradient) with
                // ±0.6 rad jitter, where the gradient is strong enough to trust.
                if (tone > 0 && Math.hypot(gxs[i], gys[i]) > 0.15)
                    ang = Math.atan2(-gys[i], -gxs[i]) + (hash(p[2], p[3], tone, 404) - 0.5) * 1.2;
                // Length scaled 0.8 to 1.2 and width 0.85 to 1.15; only tone 2 leaves draw a
                // midrib.
                leaf(x, y, L0[li] * (0.8 + hash(p[2], p[3], tone, 405) * 0.4),
                    W0[li] * (0.85 + hash(p[2], p[3], tone, 406) * 0.3), ang, tone, tone == 2);
            }
        }

        // edge fringe: short light leaflets radiating outward
        ArrayList<int[]> ep = new ArrayList<>();
        for (int y = 0; y < h; y += 3) for (int x = 0; x < w; x += 3) {
            // Fringe candidates on a 3 px lattice in the rim band, between R and inner.
            int i = x + y * w;
            if (R[i] && !inner[i] && rel[(x >> 4) + (y >> 4) * tw])
                ep.add(new int[]{x, y, (int) (hash(x, y, 410) * 1e9)});
        }
        // Sorting by a hashed key gives a fixed shuffled draw order.
        ep.sort((a, b) -> Integer.compare(a[2], b[2]));
        for (int[] p : ep) {
            int x = p[0], y = p[1], i = x + y * w;
            // Small outward leaves of tone 1, or tone 2 in about 30% of cases, jittered ±0.5 rad.
            leaf(x, y, 5.5 + hash(x, y, 411) * 2, 2.2 + hash(x, y, 412) * 0.5,
                Math.atan2(-gys[i], -gxs[i]) + (hash(x, y, 413) - 0.5), 1 + (hash(x, y, 414) < 0.3 ? 1 : 0), false);
        }

        // isolated base-tone pixels near the rim take the darker tone
        for (int y = 1; y < h - 1; y++) for (int x = 1; x < w - 1; x++) {
            int i = x + y * w;
            // Only base-tone pixels in the rim band are checked; leaf colours and deep crown are
            // left alone.
            if (!R[i] || inner[i] || (canopy[i] != C[2] && canopy[i] != C[3])) continue;
            int cnt = 0;
            // Counts the four neighbours that also hold a base tone.
            for (int d : new int[]{1, -1, w, -w}) if (canopy[i + d] == C[2] || canopy[i + d] == C[3]) cnt++;
            // A lone base-tone pixel becomes the darker C[3].
            if (cnt == 0) canopy[i] = C[3];
        }

        // Over front doors the canopy is baked into the low wall; over side
        // doors it moves to its own layer.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Any pixel with canopy paint is checked.
            int i = x + y * w, c = canopy[i];
            if ((c & 255) == 0) continue;
            int tx = x >> 4, ty = y >> 4;
            // Canopy over a front door is flattened into wallLow under it.
            if (frontdoor(tx, ty)) {
                wallLow[i] = blendOver(wallLow[i], c); canopy[i] = 0;
            } else if (sidedoor(tx, ty) || sidedoor(tx, ty + 1)) {
                // Canopy over a side door, or just above one, moves to its own layer.
                canopyDoor[i] = c; canopy[i] = 0;
            }
        }
        // restore the pillars and grow a tree on each
        Rm = null; relm = null;
        // Restoring before bakeTree matters: its shadow test calls pillar(), which needs the tile
        // to read as WALL again.
        for (int i : pillars) kind[i] = WALL;
        // Every tree is baked after the whole crown, so its canopy overwrites crown pixels where
        // they overlap.
        for (int i : pillars) bakeTree(i % tw, i / tw);
    }

    private static final int[] LOG_ITEMS = {1, 2, 3};

    // A jungle tree on a lone pillar: ground shadow, flared trunk, low boughs
    // and a canopy of overlapping lobes.
    private void bakeTree(int tx, int ty) {
        // The tree is centred on the tile; its canopy rises above the tile into the one above.
        int X0 = tx * 16, Y0 = ty * 16;
        // Trunk axis at the tile's middle column.
        double cx = X0 + 8;
        // soft elliptical ground shadow
        for (int y = Y0 + 10; y < Y0 + 19 && y < h; y++) for (int x = X0 - 2; x < X0 + 20; x++) {
            if (!in(x, y)) continue;
            // Ellipse centred 2 px right of the trunk, 9.5 px wide and 3.5 px tall each way.
            double dx = (x + 0.5 - cx - 2) / 9.5, dy = (y + 0.5 - (Y0 + 14.5)) / 3.5;
            double e = dx * dx + dy * dy;
            // The core (e < 0.4) is darker than the outer ring.
            if (e < 1) wallLow[x + y * w] = blendOver(wallLow[x + y * w], rgba(0, 0, 0, e < 0.4 ? 150 : 105));
        }
        // trunk: a bark palette, flared out where it meets the ground
        int twd = 8;
        // The trunk covers rows 1 to 14 of the tile, 8 px wide.
        for (int y = Y0 + 1; y < Y0 + 15; y++) {
            int kk = y - Y0;
            // The flare adds 0.7 px each side per row after row 11, so row 14 reaches 2.1 px.
            double flare = kk < 12 ? 0 : (kk - 11) * 0.7;
            double l = cx - twd / 2.0 - flare, r = cx + twd / 2.0 + flare;
            for (int xx = (int) Math.floor(l); xx < (int) Math.ceil(r); xx++) {
                if (!in(xx, y)) continue;
                double rel = (xx - l) / Math.max(1, r - l);
                // Shade bands are lit from the left: the first 20% of the width gets BK[5].
                int c = rel < 0.2 ? 5 : rel < 0.45 ? 4 : rel < 0.75 ? 3 : 2;
                if (hash(xx, y / 3, 133) < 0.1 && c > 1) c--;
                // The outermost trunk pixels are held to BK[1] or darker.
                if (xx == (int) Math.floor(l) || xx == (int) Math.ceil(r) - 1) c = Math.min(c, 1);
                wallLow[xx + y * w] = BK[c];
            }
            // A dark outline pixel just outside each side.
            int lo = (int) Math.floor(l) - 1, hi = (int) Math.ceil(r);
            if (in(lo, y)) wallLow[lo + y * w] = rgb(10, 17, 16);
            if (in(hi, y)) wallLow[hi + y * w] = rgb(10, 17, 16);
        }
        // four low boughs, two to each side
        for (int s = 0; s < 4; s++) {
            // Boughs 0 and 1 go left, 2 and 3 go right.
            int side = s < 2 ? -1 : 1;
            // Odd boughs start 2 px lower than even ones.
            double x = cx + side * 2.5, y = Y0 + 11 + (s % 2) * 2;
            // About 19 degrees below horizontal for even boughs and 35 for odd ones, ±6 degrees,
            // mirrored for the left side.
            double a = Math.atan2(0.35 + (s % 2) * 0.35 + (hash(tx, ty, s, 131) - 0.5) * 0.2, side);
            // Even boughs take 4 to 6 steps, odd ones 3 to 5.
            int life = 4 + (int) (hash(tx, ty, s, 132) * 3) - (s % 2);
            for (int t = 0; t < life; t++) {
                x += Math.cos(a); y += Math.sin(a);
                int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
                if (!in(xi, yi) || !in(xi, yi + 1)) break;
                // The last two steps use lighter, thinner shades.
                boolean thin = t >= life - 2;
                wallLow[xi + yi * w] = BK[thin ? 3 : 4];
                wallLow[xi + (yi + 1) * w] = BK[thin ? 0 : 1];
                if (!thin && in(xi, yi + 2))
                    wallLow[xi + (yi + 2) * w] = blendOver(wallLow[xi + (yi + 2) * w], rgba(0, 0, 0, 80));
                // Each step turns 0.08 rad, so boughs droop on the right and rise back on the left
                // side.
                a += 0.08;
            }
        }
        // Two moss specks on the trunk, 8 to 12 px down.
        for (int kk = 0; kk < 2; kk++) {
            int yy = Y0 + 8 + (int) (hash(tx, ty, kk, 134) * 5);
            int xx = X0 + 6 + (int) (hash(tx, ty, kk, 135) * 4);
            if (in(xx, yy)) wallLow[xx + yy * w] = MOSS[kk % 2];
        }
        // canopy: several overlapping rounded lobes with a one-px dark outline
        double CX = X0 + 8, ccy = Y0 - 1.5, ph = hash(tx, ty, 136) * 6;
        // {dx, dy, r} lobes
        double[][] blobs = {{0, 0, 6.8}, {-5, 1.8, 4.6}, {5, 1.8, 4.6},
            {-2.6, -4.6, 4.4}, {2.8, -4.4, 4.4}, {0, 3.6, 4.6}};
        // The blobs literal is rebuilt on each call, so jittering it in place does not carry over
        // to the next tree.
        for (double[] bl : blobs) {
            // Lobe centres move up to ±0.8 px sideways.
            bl[0] += (hash(tx, ty, (int) (bl[0] * 10 + bl[1]), 142) - 0.5) * 1.6;
            // Radii change by up to ±0.5 px.
            bl[2] += (hash(tx, ty, (int) (bl[2] * 10), 143) - 0.5) * 1.0;
        }
        // Membership mask over the 25-wide by 26-tall window around the canopy.
        boolean[] cm = new boolean[25 * 26];
        for (int y = Y0 - 13; y <= Y0 + 12; y++) for (int x = X0 - 4; x <= X0 + 20; x++) {
            double dx = x + 0.5 - CX, dy = y + 0.5 - ccy;
            boolean inside = false;
            for (double[] bl : blobs) {
                double ex = dx - bl[0], ey = dy - bl[1];
                if (ex * ex + ey * ey <= bl[2] * bl[2]) { inside = true; break; }
            }
            // Mask index is relative to the window's corner, X0 - 4 and Y0 - 13.
            cm[x - X0 + 4 + (y - Y0 + 13) * 25] = inside;
        }
        for (int y = Y0 - 13; y <= Y0 + 12; y++) for (int x = X0 - 4; x <= X0 + 20; x++) {
            if (!in(x, y)) continue;
            int ci = x - X0 + 4 + (y - Y0 + 13) * 25;
            double dx = x + 0.5 - CX, dy = y + 0.5 - ccy;
            // Pixels outside every lobe get the outline only if a lobe pixel touches them on a
            // side.
            if (!cm[ci]) {
                // outline pixel next to the canopy
                boolean adj = false;
                for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                    int xx = x + d[0], yy = y + d[1];
                    if (xx >= X0 - 4 && xx <= X0 + 20 && yy >= Y0 - 13 && yy <= Y0 + 12
                            && cm[xx - X0 + 4 + (yy - Y0 + 13) * 25]) { adj = true; break; }
                }
                // The outline is drawn on the canopy layer too, so it covers the crown behind.
                if (adj) canopy[x + y * w] = rgb(10, 17, 16);
                continue;
            }
            // light from the upper left; each lobe shades its own mass
            double best = -9; int own = 0;
            // The owning lobe is the one the pixel lies deepest inside, relative to that lobe's
            // radius.
            for (int q = 0; q < blobs.length; q++) {
                double ex = dx - blobs[q][0], ey = dy - blobs[q][1];
                double inn = 1 - Math.hypot(ex, ey) / blobs[q][2];
                if (inn > best) { best = inn; own = q; }
            }
            // Pixel position inside its own lobe, in units of that lobe's radius.
            double ex = (dx - blobs[own][0]) / blobs[own][2], ey = (dy - blobs[own][1]) / blobs[own][2];
            // Light mixes the tree-wide position (upper left is lit) with the position inside the
            // lobe, so each lobe looks rounded.
            double lit = (-dx - dy) / 10.0 * 0.6 + (-ex - ey) * 0.5;
            double tex = vnoise(x, y, 2.5, 138);
            // For example, lit = 0.2 gives tone 4.
            int c = lit > 0.45 ? 5 : lit > 0.1 ? 4 : lit > -0.3 ? 3 : 2;
            // Texture noise moves the tone one step up or down.
            if (tex > 0.7) c++;
            else if (tex < 0.26) c--;
            // shadow the unlit rims where lobes meet
            if (best < 0.14 && lit < 0) c = Math.min(c, 2);
            // Tones are clamped to C[1] to C[6].
            canopy[x + y * w] = C[Math.max(1, Math.min(6, c))];
        }
        // crown flecks
        for (int q = 0; q < 14; q++) {
            // Flecks fall 1.5 to 6.5 px from the canopy centre.
            double ang = hash(tx, ty, q, 139) * Math.PI * 2;
            double rad = 1.5 + hash(tx, ty, q, 140) * 5;
            int lx = (int) Math.round(CX + Math.cos(ang) * rad);
            int ly = (int) Math.round(ccy + Math.sin(ang) * rad);
            // Same upper-left light as the lobes, steeper over a shorter range.
            double lit = (-(lx - CX) - (ly - ccy)) / 8.0;
            // Lit flecks are bright, shaded ones dark, the rest middle.
            int tone = lit > 0.1 ? 6 : lit < -0.3 ? 2 : 4;
            boolean horiz = hash(tx, ty, q, 141) < 0.5;
            // Two four-pixel dab shapes, chosen at random.
            int[][] dab = horiz ? new int[][]{{0,0},{1,0},{-1,0},{0,-1}} : new int[][]{{0,0},{0,1},{1,0},{1,-1}};
            for (int[] d : dab) {
                int x = lx + d[0], y = ly + d[1];
                // Flecks only go on lit canopy, never on outline or C[1]. The first dab pixel
                // takes the full tone and the others one step less.
                if (in(x, y) && (canopy[x + y * w] & 255) != 0 && canopy[x + y * w] != C[1]
                        && canopy[x + y * w] != rgb(10, 17, 16)) canopy[x + y * w] = C[d == dab[0] ? tone : Math.max(1, tone - 1)];
            }
        }
        // canopy shadow onto the floor
        for (int y = Y0 - 12; y <= Y0 + 11; y++) for (int x = X0 - 4; x <= X0 + 20; x++) {
            // The canopy here is the whole layer, so crown pixels near the tree also cast shadow.
            if (!in(x, y) || (canopy[x + y * w] & 255) == 0) continue;
            // Shadow falls 3 px right and 5 px down.
            int sx = x + 3, sy = y + 5;
            // The shadow target must be off the canopy and on a tile that is not wall-like, or on
            // a pillar.
            if (in(sx, sy) && (canopy[sx + sy * w] & 255) == 0
                    && (!in(sx - 3, sy - 5) || canopy[(sx - 3) + (sy - 5) * w] == canopy[x + y * w])
                    && (!wallish(kindAt(sx >> 4, sy >> 4)) || pillar(sx >> 4, sy >> 4))) {
                // Opaque wallLow pixels (alpha 200 or more) stay unchanged.
                int cur = wallLow[sx + sy * w];
                // only empty or translucent pixels take the shadow
                if ((cur & 255) == 0) wallLow[sx + sy * w] = rgba(0, 0, 0, 95);
                else if ((cur & 255) < 200) wallLow[sx + sy * w] = blendOver(cur, rgba(0, 0, 0, 40));
            }
        }
        // underside shadow
        for (int x = X0 + 3; x < X0 + 14; x++) for (int y = Y0; y < Y0 + 14; y++) {
            // Underside shadow is checked in a box over the trunk and boughs.
            if (!in(x, y) || (canopy[x + y * w] & 255) != 0) continue;
            // A pixel within 2 px below the canopy is shaded.
            boolean under = (in(x, y - 1) && (canopy[x + (y - 1) * w] & 255) != 0)
                || (in(x, y - 2) && (canopy[x + (y - 2) * w] & 255) != 0);
            if (under) wallLow[x + y * w] = (wallLow[x + y * w] & 255) == 0
                ? rgba(0, 0, 0, 90) : mul(wallLow[x + y * w], 0.6);
        }
    }

    private static int shade(int c, double f) {
        int r = (c >>> 24) & 255, g = (c >>> 16) & 255, bb = (c >>> 8) & 255;
        r = Math.min(255, (int) (r * f)); g = Math.min(255, (int) (g * f));
        bb = Math.min(255, (int) (bb * f));
        return (r << 24) | (g << 16) | (bb << 8) | (c & 255);
    }

    private static final int[] BOOKS = {rgb(112,46,40),rgb(46,78,84),rgb(132,104,52),rgb(70,86,48),rgb(92,62,44),rgb(62,58,92),rgb(120,112,92),rgb(96,38,50)};

    // Crown and relevant-cell masks, set only while the canopy leaves are stamped.
    private boolean[] Rm, relm;

    /**
     * A shelf with a shelf directly below, i.e. a vertical shelf column seen from above.
     */
    boolean logCell(int tx, int ty) { return isy(tx, ty) && isy(tx, ty + 1); }

    /**
     * Works column by column so vertical runs of log cells can be found in one pass.
     */
    private void bakeLogs() {
        // Scans columns top to bottom to find each vertical run of log cells.
        for (int tx = 0; tx < tw; tx++) for (int ty = 0; ty < th; ty++) {
            // Non-log tiles are skipped until a run starts.
            if (!logCell(tx, ty)) continue;
            // The while loop leaves ty on the first non-log tile. The for-loop's ty++ then skips
            // it, which loses nothing because that tile cannot start a run.
            int a = ty;
            while (ty < th && logCell(tx, ty)) ty++;
            // b is the last log cell. Its lower neighbour is always a shelf, because logCell(b)
            // requires one.
            int b = ty - 1;
            // If that last shelf is open below, it draws its own facade, so the log stops at its
            // top edge.
            boolean facadeBelow = isy(tx, b + 1) && !isw(tx, b + 2);
            // Otherwise the log continues through that final shelf tile.
            int X0 = tx * 16, Ya = a * 16, Yb = facadeBelow ? (b + 1) * 16 - 1 : (b + 1) * 16 + 15;
            // openTop marks a log whose top is not under another shelf; its first row is dropped
            // and a lit cap is drawn.
            boolean openTop = !isy(tx, a - 1);
            // The first row is skipped.
            if (openTop) Ya++;
            int OUT = rgb(10,17,16);
            for (int y = Ya; y <= Yb && y < h; y++) for (int u = 0; u < 16; u++) {
                int x = X0 + u;
                if (!in(x, y)) continue;
                int dy = y - Ya, cyy = y >> 4;
                // In the top 3 rows of each tile, a shelf beside the log adds a joint cap on that
                // side.
                boolean jl = isy(tx - 1, cyy) && (y % 16) < 3, jr = isy(tx + 1, cyy) && (y % 16) < 3;
                int c;
                // Joint caps: an outline row, then two lit rows.
                if (jl && u <= 2) c = (y % 16) == 0 ? OUT : DW[(y % 16) == 1 ? 4 : 3];
                else if (jr && u >= 13) c = (y % 16) == 0 ? OUT : DW[(y % 16) == 1 ? 4 : 3];
                else if (u == 0 || u == 15 || (openTop && dy == 0) || (!facadeBelow && y == Yb)) c = OUT;
                else if (u <= 2) c = DW[u == 1 ? 4 : 3];
                else if (u >= 13) c = DW[u == 13 ? 2 : 1];
                else if (openTop && dy <= 2) c = DW[dy == 1 ? 4 : 3];
                else c = 0;
                // Moss replaces some side-rail pixels where noise exceeds 0.74.
                if (c != 0 && u >= 1 && u <= 14 && (u <= 2 || u >= 13)
                        && vnoise(x, y, 3, 330) > 0.74) c = MOSS[hash(x, y, 331) < 0.5 ? 0 : 1];
                if (c != 0) wallLow[x + y * w] = c;
            }
            // two planks with grain, joints and knots
            for (int y = Ya + (openTop ? 3 : 0); y <= Yb - (facadeBelow ? 0 : 1) && y < h; y++)
            for (int u = 3; u <= 12; u++) {
                // Plank area: columns 3 to 12 inside the frame.
                int x = X0 + u;
                if (!in(x, y)) continue;
                // Plank 0 covers columns 3 to 7 and plank 1 columns 8 to 12; pu is the column
                // within the plank.
                int plank = u < 8 ? 0 : 1, pu = u - (plank == 0 ? 3 : 8);
                int c;
                // The outer columns and the seam at column 7 are dark.
                if (u == 3 || u == 12) c = DW[0];
                else if (pu == 4 && plank == 0) c = DW[0];
                else {
                    // The right plank is one shade darker than the left.
                    int s0 = plank == 0 ? 3 : 2;
                    // The first column of each plank is a highlight.
                    if (pu == 0) s0++;
                    // x is scaled by 0.5 and y by 0.12, so grain streaks run along the log.
                    double g = vnoise(x * 0.5, y * 0.12, 1.6, 340 + plank);
                    if (g > 0.68) s0 = Math.min(4, s0 + 1);
                    else if (g < 0.24) s0 = Math.max(1, s0 - 1);
                    // A dark cross joint every 22 rows, offset per plank and per column.
                    if (Math.floorMod(y + plank * 7 + (int) (hash(tx, plank, 342) * 16), 22) == 0) s0 = 0;
                    c = DW[s0];
                    // A knot 2 rows below each joint, in plank column 2.
                    if (pu == 2 && Math.floorMod(y + plank * 7 + (int) (hash(tx, plank, 342) * 16), 22) == 2) c = BK[0];
                    // Moss overrides the plank colour first; failing that, some column-1 pixels
                    // get a bright sheen.
                    if (vnoise(x, y, 4, 343) > 0.72 && hash(x, y, 344) < 0.75)
                        c = MOSS[hash(x, y, 345) < 0.5 ? 0 : 1];
                    else if (vnoise(x, y * 0.3, 2, 346) > 0.8 && pu == 1)
                        c = mul(DW[4], 1.18);
                }
                wallLow[x + y * w] = c;
            }
            // cast shadow to the right and below
            for (int y = Ya + 2; y <= Yb + 3 && y < h; y++) for (int dx = 0; dx < 4; dx++) {
                // dx = 0 is the log's own right outline column; the shadow then falls 3 px onto
                // the next tile.
                int x = tx * 16 + 15 + dx, cxx = x >> 4, cyy = y >> 4;
                if (!in(x, y)) continue;
                // The shadow does not darken solid tiles next to the log, other than logs.
                if (dx > 0 && wallish(kindAt(cxx, cyy)) && !logCell(cxx, cyy)) continue;
                // It also skips log pixels that already carry paint.
                if (dx > 0 && logCell(cxx, cyy) && (wallLow[x + y * w] & 255) != 0) continue;
                // A darker shadow for the first 2 columns, lighter beyond.
                wallLow[x + y * w] = blendOver(wallLow[x + y * w], rgba(0, 0, 0, dx < 2 ? 130 : 70));
            }
            // A log ending in a facade casts no bottom shadow.
            if (facadeBelow) continue;
            // Two rows of shadow below the log end, on non-solid tiles only.
            for (int x = X0 + 2; x < X0 + 17; x++) for (int y = Yb + 1; y < Yb + 3; y++)
                if (in(x, y) && !wallish(kindAt(x >> 4, y >> 4)))
                    wallLow[x + y * w] = blendOver(wallLow[x + y * w], rgba(0, 0, 0, 90));
        }
    }

    // One leaf: tries a few turned and shrunk variants until one fits inside
    // the crown, then shades it by side and drops a shadow below it.
    private void leaf(int cx, int cy, double L, double Wd, double ang, int tone, boolean rib) {
        // Holds the angle, scale and pixel count of the most recent attempt, so the rib below uses
        // the one that fitted.
        int cnt = 0; double a = ang, sc = 1;
        outer:
        for (int kk = 0; kk < 7; kk++) {
            // Attempts 0 to 6 turn by 0, -0.35, +0.35, -0.70, +0.70, -1.05 and +1.05 rad.
            a = ang + (kk == 0 ? 0 : ((kk % 2 == 1 ? -1 : 1) * 0.35 * ((kk + 1) / 2)));
            // The last four attempts shrink the leaf to 82%, then 68%.
            sc = kk < 3 ? 1 : kk < 5 ? 0.82 : 0.68;
            // Width shrinks less than length, never below 85%.
            cnt = leafPts(cx, cy, L * sc, Wd * Math.max(0.85, sc), a);
            if (cnt >= 0) break outer;
        }
        if (cnt < 5) return;   // no fitting attempt, or too small to draw
        // leafPts left the fitting attempt's points here.
        int[] pts = leafScratch;
        double ca = Math.cos(a), sa = Math.sin(a);
        // Base tone follows the layer, moved one step by slow noise so whole patches vary.
        int base = 2 + tone;
        // Patches come from slow noise, so neighbouring leaves shift together.
        double shv = vnoise(cx, cy, 34, 71);
        if (shv > 0.65) base++; else if (shv < 0.25) base--;
        for (int j = 0; j < cnt; j++) {
            int x = pts[1 + j * 4], y = pts[2 + j * 4];
            double v = Float.intBitsToFloat(pts[3 + j * 4]), wv = Float.intBitsToFloat(pts[4 + j * 4]);
            // Pixels on the side of the midrib toward the light get one shade more.
            boolean lit = v * (sa - ca) > 0;
            int c = base + (lit ? 1 : 0);
            // Unlit pixels within 0.8 px of the leaf edge get one shade less.
            if (Math.abs(v) > wv - 0.8 && !lit) c--;
            // Tones are clamped to C[1] to C[7].
            canopy[x + y * w] = C[Math.max(1, Math.min(7, c))];
        }
        // The rib runs along the leaf axis and is drawn only on this leaf's own pixels.
        if (rib) for (int t = (int) (-L * 0.2); t < (int) (L * sc * 0.85); t++) {
            int x = (int) Math.round(cx + t * ca), y = (int) Math.round(cy + t * sa);
            if (inLeafStamp(x, y)) canopy[x + y * w] = C[Math.max(1, Math.min(7, base + 2))];
        }
        for (int j = 0; j < cnt; j++) {   // shadow under the leaf, inside the crown
            int x = pts[1 + j * 4], y = pts[2 + j * 4];
            // The pixel below each leaf pixel is darkened only inside the crown and off this leaf.
            // Rm must be non-null, so leaf works only during bakeWalls.
            if (y + 1 >= h || !Rm[x + (y + 1) * w] || inLeafStamp(x, y + 1)) continue;
            int i = x + (y + 1) * w;
            // An empty pixel gets translucent black; a painted one is darkened to 55%.
            canopy[i] = (canopy[i] & 255) == 0 ? rgba(0, 0, 0, 115) : mul(canopy[i], 0.55);
        }
    }

    // Scratch for leafPts: the packed points of the last leaf, and a stamp of
    // its pixels over a square window (origin and edge below). The stamp is
    // versioned so it need not be cleared per leaf.
    private int[] leafScratch, leafStamp;
    /**
     * The id marks which stamp entries belong to the current leaf.
     */
    private int leafStampId = 0, leafGridOriginX, leafGridOriginY, leafGridSize;

    /**
     * True only for pixels of the most recent leafPts call. The successful attempt is always the
     * last one, because leaf stops trying after it.
     */
    private boolean inLeafStamp(int x, int y) {
        int lx = x - leafGridOriginX, ly = y - leafGridOriginY;
        // Pixels outside the stamp window cannot belong to the leaf.
        if (lx < 0 || ly < 0 || lx >= leafGridSize || ly >= leafGridSize) return false;
        return leafStamp[lx + ly * leafGridSize] == leafStampId;
    }

    // Rasterises one leaf's shape. Returns the number of covered pixels, or -1
    // when any of them falls outside the crown. Points are stored after the
    // count as [x, y, signed offset across the leaf, half-width].
    private int leafPts(int cx, int cy, double L, double Wd, double ang) {
        // Rotation into leaf coordinates: u runs along the leaf, v across it.
        double ca = Math.cos(ang), sa = Math.sin(ang);
        // The search window reaches 3 px past the leaf length each way. needPts counts the count
        // slot plus four ints for every window pixel.
        int R = (int) L + 3, gridSize = 2 * R + 1, needPts = 1 + gridSize * gridSize * 4;
        // 3845 is 1 + 31 * 31 * 4, enough for windows up to 31 px (L below 13) without
        // reallocating.
        if (leafScratch == null || leafScratch.length < needPts)
            leafScratch = new int[Math.max(needPts, 3845)];
        // One stamp entry per window pixel.
        int needStamp = gridSize * gridSize;
        // A new array starts zeroed, so the id sequence can restart.
        if (leafStamp == null || leafStamp.length < needStamp) {
            leafStamp = new int[Math.max(needStamp, 31 * 31)];
            leafStampId = 0;
        }
        // Bumping the id makes old stamps stale without clearing the array. A full clear happens
        // only when the id would reach Integer.MAX_VALUE.
        if (++leafStampId == Integer.MAX_VALUE) { Arrays.fill(leafStamp, 0); leafStampId = 1; }
        // Recorded so inLeafStamp can map pixel coordinates into this window.
        leafGridOriginX = cx - R; leafGridOriginY = cy - R; leafGridSize = gridSize;
        int[] out = leafScratch; int cnt = 0;
        for (int y = -R; y <= R; y++) for (int x = -R; x <= R; x++) {
            // u runs along the leaf and v across it.
            double u = x * ca + y * sa, v = -x * sa + y * ca;
            // The leaf runs from 0.3 L behind the anchor to L in front; t is 0 at the stalk and 1
            // at the tip.
            double t = (u + L * 0.3) / (L * 1.3);
            if (t < 0 || t > 1) continue;
            // Half-width follows a skewed sine, widest before the middle: at t = 0.5 it is about
            // 0.93 Wd. In the last 20% a linear taper is applied, floored at 15%.
            double wv = Wd * Math.sin(Math.PI * Math.min(1, Math.pow(t, 0.7)))
                * (t < 0.8 ? 1 : Math.max(0.15, (1 - t) / 0.2));
            // Pixels outside the leaf outline are skipped.
            if (Math.abs(v) > wv) continue;
            int X = cx + x, Y = cy + y;
            // The scratch and stamp keep the partial writes, but the -1 tells leaf not to use
            // them.
            if (!in(X, Y) || !Rm[X + Y * w]) return -1;   // not under canopy: skip this leaf
            out[1 + cnt * 4] = X;
            out[2 + cnt * 4] = Y;
            // The across offset and half-width are stored as float bits in the int array.
            out[3 + cnt * 4] = Float.floatToIntBits((float) v);
            out[4 + cnt * 4] = Float.floatToIntBits((float) wv);
            leafStamp[(x + R) + (y + R) * gridSize] = leafStampId;
            cnt++;
        }
        // The count goes in slot 0, ahead of the points.
        out[0] = cnt;
        return cnt;
    }

    /**
     * Marks tiles with an open tile within two tiles (a 5x5 block). Leaves are stamped only there,
     * so the middle of thick wall masses keeps its flat fill.
     */
    private boolean[] relevantCells() {
        boolean[] r = new boolean[tw * th];
        for (int ty = 0; ty < th; ty++) for (int tx = 0; tx < tw; tx++) {
            boolean ok = false;
            // Pillars are still floor while this runs, so they count as open.
            for (int dy = -2; dy <= 2 && !ok; dy++) for (int dx = -2; dx <= 2; dx++) {
                int x = tx + dx, y = ty + dy;
                if (x >= 0 && y >= 0 && x < tw && y < th && !isw(x, y)) { ok = true; break; }
            }
            r[tx + ty * tw] = ok;
        }
        return r;
    }

    /**
     * Draws shelf tops as a wooden roof: full tiles for shelf columns and a 5-row strip on shelf
     * faces.
     */
    private void bakeShelfRoof() {
        int OUT = rgb(10,17,16);
        // m marks roof pixels; vert marks those from shelf columns, whose planks run vertically.
        boolean[] m = new boolean[w * h], vert = new boolean[w * h];
        for (int ty = 0; ty < th; ty++) for (int tx = 0; tx < tw; tx++) {
            if (!isy(tx, ty)) continue;
            // Solid shelves with a solid tile below, other than log cells, get no roof.
            boolean col = logCell(tx, ty), face = !isw(tx, ty + 1);
            if (!col && !face) continue;
            // Shelf columns are roofed over all 16 rows; face shelves over their top 5.
            int y1 = col ? 16 : 5;
            for (int yy = 0; yy < y1; yy++) for (int xx = 0; xx < 16; xx++) {
                int x = tx * 16 + xx, y = ty * 16 + yy;
                if (in(x, y)) { m[x + y * w] = true; vert[x + y * w] = col; }
            }
        }
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = x + y * w;
            if (!m[i]) continue;
            // Neighbours outside the map count as not in the mask.
            boolean up = y > 0 && m[i - w], dn = y < h - 1 && m[i + w],
                    lf = x > 0 && m[i - 1], rt = x < w - 1 && m[i + 1];
            int c;
            // The roof outline covers the top and both sides; the bottom edge uses DW[0] instead.
            if (!up || !lf || !rt) c = OUT;
            else if (!dn) c = DW[0];
            else {
                // The second ring in from the edge.
                boolean up2 = y > 1 && m[i - 2 * w], lf2 = x > 1 && m[i - 2],
                    rt2 = x < w - 2 && m[i + 2], dn2 = y < h - 2 && m[i + 2 * w];
                // Inset highlight on the upper and left side, shade on the right and lower side.
                if (!up2 || !lf2) c = DW[4];
                else if (!rt2 || !dn2) c = DW[1];
                else {
                    boolean v = vert[i];
                    // Planks are 6 px lanes: across columns for shelf columns, across rows for
                    // face strips.
                    int across = v ? Math.floorMod(x - 2, 6) : Math.floorMod(y - 2, 6);
                    int along = v ? y : x, lane = v ? (x - 2) / 6 : (y - 2) / 6;
                    // Plank joints every 23 px along each lane, offset per lane.
                    int jo = Math.floorMod(along + (int) (hash(lane, v ? 1 : 0, 350) * 23), 23);
                    int s0 = across == 1 ? 4 : 3;
                    double g = vnoise(v ? x * 0.5 : x * 0.12, v ? y * 0.12 : y * 0.5, 1.6, 351);
                    if (g > 0.68) s0 = 4; else if (g < 0.24) s0 = 2;
                    // Lane seams and joints are dark.
                    if (across == 0 || jo == 0) s0 = 1;
                    c = DW[s0];
                    // A knot two pixels past each joint, in the lane's fourth pixel.
                    if (across == 3 && jo == 2) c = BK[0];
                    // Moss, or else a sheen in the lane's third pixel, overrides the plank shade.
                    if (vnoise(x, y, 4, 352) > 0.72 && hash(x, y, 353) < 0.75) c = MOSS[hash(x, y, 354) < 0.5 ? 0 : 1];
                    else if (across == 2 && vnoise(x, y, 2.5, 355) > 0.8) c = mul(DW[4], 1.18);
                }
            }
            wallLow[i] = c;
        }
    }

    /**
     * Draws the fronts of shelf runs that face open ground.
     */
    private void bakeShelves() {
        for (int ty = 0; ty < th; ty++) {
            int tx = 0;
            while (tx < tw) {
                // A run is a row of shelf tiles, each with an open tile below.
                if (!isy(tx, ty) || isw(tx, ty + 1)) { tx++; continue; }
                // a is the run's first tile; the inner while leaves tx just past the run.
                int a = tx;
                while (tx < tw && isy(tx, ty) && !isw(tx, ty + 1)) tx++;
                // Pixel span of the run: X0 inclusive to X1 exclusive.
                int X0 = a * 16, X1 = tx * 16, Y = ty * 16;
                // wooden backing
                for (int yy = Y + 3; yy < Y + 15; yy++) for (int xx = X0; xx < X1; xx++) {
                    // Grain is stretched vertically by scaling y to a quarter.
                    double g = vnoise(xx, yy * 0.25, 2.2, 211);
                    int c = g > 0.62 ? 3 : g > 0.3 ? 2 : 1;
                    // The two left columns are lit and the two right columns shaded.
                    if (xx - X0 < 2) c = xx == X0 ? 4 : 3;
                    if (X1 - xx <= 2) c = xx == X1 - 1 ? 1 : 2;
                    // About 4% of 4-px groups get a dark knot.
                    if (hash(xx / 4, yy, 212) < 0.04) c = 0;
                    wallLow[xx + yy * w] = DW[c];
                }
                // two rows of recessed compartments with a lit lip, stocked with items
                int[][] bands = {{Y + 6, Y + 9}, {Y + 11, Y + 14}};
                // Two compartment rows: rows 6 to 9 and 11 to 14 of the tile, each with a lip
                // below.
                for (int[] b : bands) {
                    // The first compartment starts 2 or 3 px from the run's left edge.
                    int top = b[0], bot = b[1], x = X0 + 2 + (int) (hash(X0, top, 213) * 2);
                    while (x < X1 - 6) {
                        int wd = 5 + (int) (hash(x, top, 214) * 4);
                        // Compartments are 5 to 8 px wide and trimmed to end 2 px before the run's
                        // right edge.
                        if (x + wd > X1 - 2) wd = X1 - 2 - x;
                        // Fewer than 4 px left means no more compartments in this band.
                        if (wd < 4) break;
                        for (int yy = top; yy <= bot; yy++) for (int xx = x; xx < x + wd; xx++) {
                            // The two top corners are left as backing, which rounds the opening.
                            if (yy == top && (xx == x || xx == x + wd - 1)) continue;
                            // The top row and left column are the darkest recess; depth lightens
                            // toward the bottom.
                            wallLow[xx + yy * w] = yy == top || xx == x ? REC[0] : yy < top + 2 ? REC[1] : REC[2];
                        }
                        // A lit lip row just below each compartment.
                        for (int xx = x; xx < x + wd; xx++) wallLow[xx + (bot + 1) * w] = DW[4];
                        int ix = x + 1;
                        while (ix < x + wd - 1) {
                            String[] it = ITEMS[(int) (hash(ix, top, 215) * ITEMS.length)];
                            // Items are cropped to the band's inner height of 3 rows, dropping
                            // their top rows.
                            int nr = Math.min(it.length, bot - top);
                            int iw = it[0].length();
                            // An item that does not fit the compartment ends this compartment's
                            // stocking.
                            if (ix + iw > x + wd) break;
                            for (int j = 0; j < nr; j++) {
                                // Items are bottom-aligned, so they sit on the compartment floor.
                                String row = it[it.length - nr + j];
                                for (int q = 0; q < row.length(); q++) {
                                    char ch = row.charAt(q);
                                    if (ch != '.') wallLow[(ix + q) + (bot - nr + 1 + j) * w] = IT_VALS[IT_KEYS.indexOf(ch)];
                                }
                            }
                            // Gap of 1 or 2 px between items.
                            ix += iw + 1 + (hash(ix, 216) < 0.3 ? 1 : 0);
                        }
                        // Gap of 2 or 3 px between compartments.
                        x += wd + 2 + (int) (hash(x, top, 217) * 2);
                    }
                }
                // moss specks below the top frame
                for (int xx = X0; xx < X1; xx++) {
                    // Moss specks just under the top frame: 12% in the first row, 5% in the
                    // second.
                    if (hash(xx, ty, 209) < 0.12) wallLow[xx + (Y + 3) * w] = MOSS[1];
                    if (hash(xx, ty, 210) < 0.05) wallLow[xx + (Y + 4) * w] = MOSS[0];
                }
                // top frame: a dark outline row and two lit rows; the ends are
                // closed unless the shelf continues sideways
                boolean joinL = isy(a - 1, ty), joinR = isy(tx, ty);
                // Frame rows: dark outline, bright row, mid row.
                for (int xx = X0; xx < X1; xx++) for (int j = 0; j < 3; j++) {
                    int c = j == 0 ? rgb(10,17,16) : DW[j == 1 ? 4 : 3];
                    // Ends are outlined unless the shelf continues sideways. A neighbouring shelf
                    // with a wall below also counts as continuing.
                    if (!joinL && xx == X0) c = rgb(10,17,16);
                    if (!joinR && xx == X1 - 1) c = rgb(10,17,16);
                    if (j > 0 && vnoise(xx, Y + j, 3, 336) > 0.78)
                        c = MOSS[hash(xx, j, 337) < 0.5 ? 0 : 1];
                    wallLow[xx + (Y + j) * w] = c;
                }
                // a found shelf shows a glowing golden book
                for (int sx = a; sx < tx; sx++) if (isFoundShelf(sx, ty)) {
                    // Book placed at columns 6 to 9 and rows 6 to 11 of the tile.
                    int bx = sx * 16 + 6, by = Y + 6;
                    for (int yy = by - 1; yy <= by + 6; yy++) for (int xx = bx - 1; xx <= bx + 4; xx++) {
                        if (!in(xx, yy)) continue;
                        // A translucent golden glow rings the book. Inside, the top and left edges
                        // are bright and the right and bottom edges dark.
                        boolean border = xx == bx - 1 || xx == bx + 4 || yy == by - 1 || yy == by + 6;
                        if (border) wallLow[xx + yy * w] = blendOver(wallLow[xx + yy * w], rgba(255, 210, 90, 130));
                        else wallLow[xx + yy * w] = xx == bx || yy == by
                                ? rgb(252, 226, 126) : xx == bx + 3 || yy == by + 5
                                ? rgb(168, 108, 34) : rgb(228, 176, 68);
                    }
                    // the page and the seal
                    if (in(bx + 1, by + 2)) wallLow[(bx + 1) + (by + 2) * w] = rgb(255,248,200);
                    // One page pixel and one red seal pixel on the cover.
                    if (in(bx + 2, by + 3)) wallLow[(bx + 2) + (by + 3) * w] = rgb(196, 62, 42);
                }
            }
        }
    }

    // Roots hanging from the bottom of walls onto the open ground below.
    private void bakeAerialRoots() {
        // The last tile row is left out, since roots hang onto the row below.
        for (int ty = 0; ty < th - 1; ty++) for (int tx = 0; tx < tw; tx++) {
            byte below = kindAt(tx, ty + 1);
            // Roots start only from solid tiles over open ground; water, chasm and door tiles
            // below get none.
            if (!isw(tx, ty) || isw(tx, ty + 1) || isAnyWater(below) || below == CHASM || below == DOOR) continue;
            // About 35% of eligible tiles get a root.
            if (hash(tx, ty, 121) >= 0.35) continue;
            // A root starts 3 to 13 px across, at the wall's bottom edge.
            double x = tx * 16 + 3 + hash(tx, ty, 122) * 10, y = ty * 16 + 16;
            // The starting direction is straight down, ±0.7 rad.
            double a = Math.PI / 2 + (hash(tx, ty, 123) - 0.5) * 1.4;
            // Roots take 5 to 9 steps.
            int life = 5 + (int) (hash(tx, ty, 124) * 5);
            for (int t = 0; t < life; t++) {
                // Noise turns the direction a little at each step.
                a += (vnoise(x, y, 6, 125) - 0.5) * 0.45;
                // Vertical movement is squashed by 0.7, which flattens the curve.
                x += Math.cos(a); y += Math.sin(a) * 0.7;
                int xi = (int) x, yi = (int) y;
                // The one-pixel margin keeps the right and lower neighbour writes on the map.
                if (xi < 0 || xi >= w - 1 || yi < 0 || yi >= h - 1) break;
                byte c = kindAt(xi >> 4, yi >> 4);
                // A root stops on reaching a solid, water or chasm tile.
                if (isw(xi >> 4, yi >> 4) || isAnyWater(c) || c == CHASM) break;
                // The first half is two pixels wide.
                boolean wide = t < life * 0.5;
                // light top, dark underside; two px wide near the wall
                wallLow[xi + yi * w] = RT[2];
                if (wide) wallLow[(xi + 1) + yi * w] = RT[1];
                wallLow[xi + (yi + 1) * w] = RT[0];
            }
        }
    }

    // ---- small primitives ------------------------------------------------------

    private void fill(boolean[] m, int x0, int y0, int ww, int hh) {
        // Pixels outside the map are skipped.
        for (int y = y0; y < y0 + hh; y++) for (int x = x0; x < x0 + ww; x++)
            if (in(x, y)) m[x + y * w] = true;
    }

    // Source-over blend of packed RGBA colours.
    static int blendOver(int dst, int src) {
        // Straight alpha, not premultiplied, in the low byte.
        int sa = src & 255;
        // An opaque source replaces the destination.
        if (sa == 255) return src;
        // A fully transparent source leaves the destination unchanged.
        if (sa == 0) return dst;
        int da = dst & 255;
        // An empty destination takes the source as it is, alpha included.
        if (da == 0) return src;
        // Colour is mixed by source alpha alone; destination alpha affects only the result's
        // alpha.
        double f = sa / 255.0;
        int r = (int) (((src >>> 24) & 255) * f + ((dst >>> 24) & 255) * (1 - f));
        int g = (int) (((src >>> 16) & 255) * f + ((dst >>> 16) & 255) * (1 - f));
        int b = (int) (((src >>> 8) & 255) * f + ((dst >>> 8) & 255) * (1 - f));
        // Over an opaque destination the alpha stays 255. Over alpha 100 with source alpha 77, it
        // is 100 + 46 = 146.
        int a = Math.min(255, da + (int) (sa * (1 - da / 255.0)));
        return (r << 24) | (g << 16) | (b << 8) | a;
    }

    // Signed distance to the mask edge (positive inside), on a padded grid
    // whose border counts as inside.
    private float[] signedDistance(boolean[] m, int pad) {
        // The padded grid adds pad pixels on every side.
        int W = w + 2 * pad, paddedH = h + 2 * pad;
        boolean[] big = new boolean[W * paddedH];
        for (int y = 0; y < paddedH; y++) for (int x = 0; x < W; x++) {
            int ox = x - pad, oy = y - pad;
            // Padding counts as inside the mask.
            big[x + y * W] = ox < 0 || oy < 0 || ox >= w || oy >= h || m[ox + oy * w];
        }
        // The first call yields, for each inside pixel, the distance to the nearest outside pixel,
        // and 0 for outside pixels.
        float[] din = edt(big, W, paddedH, false);   // distance INTO blocked, 0 outside
        float[] dout = edt(big, W, paddedH, true);   // distance OUT of blocked, 0 inside
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = (x + pad) + (y + pad) * W;
            // Positive inside, negative outside. There is no zero: pixels next to the edge get +1
            // or -1, so v > 0 exactly matches the mask before noise.
            out[x + y * w] = din[i] - dout[i];
        }
        return out;
    }

    // Felzenszwalb's exact Euclidean distance transform.
    private static float[] edt(boolean[] m, int W, int paddedH, boolean invert) {
        // Stands in as infinite distance for pixels that must find a target.
        double INF = 1e18;
        // Scratch arrays are sized for the longer side so rows and columns share them.
        int L = Math.max(W, paddedH);
        double[] f = new double[L], d = new double[L], z = new double[L + 1];
        int[] v = new int[L];
        double[] g = new double[W * paddedH];
        // Target pixels (mask != invert) get 0 and the rest INF, so distances are measured to the
        // nearest target.
        for (int i = 0; i < W * paddedH; i++) g[i] = (m[i] != invert) ? INF : 0;

        // First pass: squared distance down each column.
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < paddedH; y++) f[y] = g[x + y * W];
            dt1(f, paddedH, d, v, z);
            for (int y = 0; y < paddedH; y++) g[x + y * W] = d[y];
        }
        float[] out = new float[W * paddedH];
        // Second pass along rows, over the column results, gives exact squared Euclidean distance.
        for (int y = 0; y < paddedH; y++) {
            for (int x = 0; x < W; x++) f[x] = g[x + y * W];
            dt1(f, W, d, v, z);
            // The cap keeps the square root finite, about 1e6, when a grid has no target at all.
            for (int x = 0; x < W; x++) out[x + y * W] = (float) Math.sqrt(Math.min(d[x], 1e12));
        }
        return out;
    }

    private static void dt1(double[] f, int n, double[] d, int[] v, double[] z) {
        // v lists the parabolas on the lower envelope and z the boundaries between them; z starts
        // with sentinels of plus and minus infinity.
        int k = 0; v[0] = 0; z[0] = -Double.MAX_VALUE; z[1] = Double.MAX_VALUE;
        for (int q = 1; q < n; q++) {
            // s is where parabola q crosses the envelope's last parabola.
            double s = ((f[q] + (double) q * q) - (f[v[k]] + (double) v[k] * v[k])) / (2.0 * q - 2.0 * v[k]);
            // While the crossing lies left of that parabola's start, the parabola is hidden and is
            // popped.
            while (s <= z[k]) {
                k--;
                s = ((f[q] + (double) q * q) - (f[v[k]] + (double) v[k] * v[k])) / (2.0 * q - 2.0 * v[k]);
            }
            // Parabola q joins the envelope, starting at s.
            k++; v[k] = q; z[k] = s; z[k + 1] = Double.MAX_VALUE;
        }
        k = 0;
        // Second sweep: each position reads the parabola whose interval holds it.
        for (int q = 0; q < n; q++) {
            while (z[k + 1] < q) k++;
            // Squared distance to that parabola's source plus its starting value.
            double dq = q - v[k];
            d[q] = dq * dq + f[v[k]];
        }
    }

    private float[] gauss(float[] src, double sigma) {
        // The radius is 4 sigma, rounded up: sigma 2 gives 17 taps.
        int r = (int) Math.ceil(sigma * 4);
        double[] kk = new double[2 * r + 1];
        double s = 0;
        // Weights are normalised to sum to 1, so constant regions keep their value.
        for (int i = -r; i <= r; i++) { kk[i + r] = Math.exp(-i * i / (2 * sigma * sigma)); s += kk[i + r]; }
        // Normalisation.
        for (int i = 0; i < kk.length; i++) kk[i] /= s;
        float[] tmp = new float[w * h], out = new float[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double a = 0;
            for (int i = -r; i <= r; i++) {
                // Edge pixels are repeated past the border instead of being treated as zero.
                int xx = Math.min(w - 1, Math.max(0, x + i));
                a += src[xx + y * w] * kk[i + r];
            }
            tmp[x + y * w] = (float) a;
        }
        // Vertical pass over the horizontal result; together the two passes form a 2-D Gaussian.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double a = 0;
            for (int i = -r; i <= r; i++) {
                int yy = Math.min(h - 1, Math.max(0, y + i));
                a += tmp[x + yy * w] * kk[i + r];
            }
            out[x + y * w] = (float) a;
        }
        return out;
    }
}
