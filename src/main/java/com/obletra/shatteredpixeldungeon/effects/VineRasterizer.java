package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;
import java.util.Random;

/**
 * Software rasterizer for the vine grab effect: a tapered cubic-Bezier vine
 * with a keyed shade ramp and a dark 1-px outline, plus the dirt hole, cracks,
 * bulge, front lip, flung clods, impact ring and dust trail around it.
 *
 * <p>Everything is drawn into one ARGB buffer ({@link #pixels}) with a
 * per-pixel source-over composite scaled by a global alpha.</p>
 */
public class VineRasterizer {

    // ---- palette (ARGB) ----------------------------------------------------
    // vine ramp, bright to dark
    public static final int V_HI   = argb(255, 150, 196, 92);   // highlight
    public static final int V_MID  = argb(255,  80, 136, 60);   // mid
    public static final int V_LO   = argb(255,  42, 88,  46);   // low
    public static final int V_DARK = argb(255,  20, 46,  32);   // deep shadow
    // shade keys, indices into VINE_PAL (0 = background)
    public static final int KEY_X = 1;   // V_DARK
    public static final int KEY_x = 2;   // V_LO
    public static final int KEY_v = 3;   // V_MID
    public static final int KEY_V = 4;   // V_HI
    private static final int[] VINE_PAL = {
            0, V_DARK, V_LO, V_MID, V_HI
    };

    // hole / world palette
    public static final int OUTLINE = argb(215, 12, 16, 14);   // dark outline around the vine
    public static final int DIRT0   = argb(255, 58, 42, 30);
    public static final int DIRT1   = argb(255, 96, 70, 46);
    public static final int DIRT2   = argb(255, 142, 108, 72);
    public static final int HOLE    = argb(255, 24, 18, 16);
    public static final int CRACK   = argb(255, 26, 20, 16);
    public static final int TURF    = argb(255, 92, 120, 52);
    public static final int SPARK_HOT  = argb(255, 255, 248, 210);
    public static final int SPARK_WARM = argb(255, 230, 210, 140);
    public static final int RING_PALE  = argb(255, 210, 196, 150);

    // light direction (toward the top-left); each sample's normal is flipped to face it
    private static final float LIGHT_X = -0.6f;
    private static final float LIGHT_Y = -0.8f;

    // vine geometry: full width at the root and at the tip, tapering in between
    public static final float ROOT_WIDTH = 8.5f;
    public static final float TIP_WIDTH  = 2.5f;
    private static final int   SAMPLES    = 220;
    private static final float CROSS_STEP = 0.35f;      // sub-pixel cross-section step so the body has no gaps

    public final int width;
    public final int height;
    public final int[] pixels;

    /**
     * The last drawn vine's per-pixel shade keys (0 = background), indices into
     * {@link #VINE_PAL}; read back through {@link #vineKeyAt}.
     */
    private final byte[] vineKeys;

    // crack rays (seeded once)
    private final float[] crackAng = new float[5];
    private final float[] crackLen = new float[5];

    // release clods: radiating dirt chunks flung off the hole
    private static final int CLODS = 10;
    private final float[] clodAng = new float[CLODS];
    private final float[] clodSpd = new float[CLODS];
    private final int[] clodCol = new int[CLODS];

    /**
     * Sizes below 1 are raised to 1, so the buffers are never empty. One Random drives the cracks
     * first and then the clods, so the same seed always gives the same layout. Reordering these
     * draws changes the layout for a given seed.
     */
    public VineRasterizer(int w, int h, long seed) {
        width = Math.max(1, w);
        height = Math.max(1, h);
        pixels = new int[width * height];
        vineKeys = new byte[width * height];

        Random rnd = new Random(seed);
        for (int i = 0; i < 5; i++) {
            // Five rays 72 degrees apart, each nudged by up to ±0.3 rad. The length factor falls
            // in 0.7..1.1.
            crackAng[i] = (float)(i * 2 * Math.PI / 5 + (rnd.nextFloat() * 0.6f - 0.3f));
            crackLen[i] = 0.7f + rnd.nextFloat() * 0.4f;
        }
        int[] chunks = {DIRT0, DIRT1, DIRT2};
        for (int i = 0; i < CLODS; i++) {
            // mostly upward, spread over a broad arc
            clodAng[i] = (float) (-Math.PI / 2 + (rnd.nextFloat() * 2.2f - 1.1f));
            clodSpd[i] = 9f + rnd.nextFloat() * 7f;
            // Clods 0, 3, 6 and 9 take the vine colour and skip nextInt. Changing this test
            // therefore shifts every later random draw.
            clodCol[i] = (i % 3 == 0) ? V_MID : chunks[rnd.nextInt(3)];
        }
    }

    public static int argb(int a, int r, int g, int b) {
        // Each channel is masked to 8 bits, so out-of-range values wrap instead of clamping (256
        // becomes 0).
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    /** Cubic Bezier point at parameter s, control points {x0,y0,x1,y1,x2,y2,x3,y3}. */
    public static void bezier(float[] c, float s, float[] out) {
        float u = 1 - s;
        float b0 = u * u * u, b1 = 3 * u * u * s, b2 = 3 * u * s * s, b3 = s * s * s;
        out[0] = b0 * c[0] + b1 * c[2] + b2 * c[4] + b3 * c[6];
        out[1] = b0 * c[1] + b1 * c[3] + b2 * c[5] + b3 * c[7];
    }

    /** Cubic Bezier first derivative at s. */
    public static void bezierDeriv(float[] c, float s, float[] out) {
        float u = 1 - s;
        float b0 = 3 * u * u, b1 = 6 * u * s, b2 = 3 * s * s;
        out[0] = b0 * (c[2] - c[0]) + b1 * (c[4] - c[2]) + b2 * (c[6] - c[4]);
        out[1] = b0 * (c[3] - c[1]) + b1 * (c[5] - c[3]) + b2 * (c[7] - c[5]);
    }

    /**
     * Full width of the vine at parameter s: ROOT_WIDTH at the hole (s=0)
     * tapering to TIP_WIDTH at the revealed tip {@code t}, so the whip
     * narrows toward its current end.
     */
    public static float taper(float s, float t) {
        // Guards t = 0. k is not capped at 1; drawVine only passes s <= t, so the width stays
        // within TIP_WIDTH..ROOT_WIDTH. Example: t = 1, s = 0.5 gives 0.5^0.8 ≈ 0.574 and a width
        // of 8.5 - 6 * 0.574 ≈ 5.05.
        float k = s / Math.max(t, 1e-6f);
        if (k < 0) k = 0;
        return ROOT_WIDTH - (ROOT_WIDTH - TIP_WIDTH) * (float) Math.pow(k, 0.8);
    }

    /** Clear the effect to fully transparent. */
    public void clear() {
        Arrays.fill(pixels, 0);
    }

    /** Per-pixel source-over composite through a global effect alpha. */
    public void blend(int x, int y, int color, float alpha) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        // With alpha >= 1 an opaque colour takes the shortcut below. sa <= 0 leaves the pixel
        // untouched.
        int sa = (int) (((color >>> 24) & 0xFF) * alpha);
        if (sa <= 0) return;

        int idx = y * width + x;
        // Opaque source replaces the pixel outright, forcing alpha to 255.
        if (sa >= 255) {
            pixels[idx] = color | 0xFF000000;
            return;
        }
        int dst = pixels[idx];
        int da = (dst >>> 24) & 0xFF;
        float s = sa / 255f;
        // dT is the destination's share that still shows through. Dividing by oa (> 0 because sa >
        // 0) un-premultiplies the colour. Example: s = 0.5 over an opaque pixel gives dT = 0.5, oa
        // = 1 and an even mix.
        float dT = (da / 255f) * (1 - s);
        float oa = s + dT;
        int r = (int) ((((color >> 16) & 0xFF) * s + ((dst >> 16) & 0xFF) * dT) / oa);
        int g = (int) ((((color >> 8) & 0xFF) * s + ((dst >> 8) & 0xFF) * dT) / oa);
        int b = (int) (((color & 0xFF) * s + (dst & 0xFF) * dT) / oa);
        pixels[idx] = argb(Math.round(oa * 255), r, g, b);
    }

    /** Opaque source-over of a pixel. */
    public void put(int x, int y, int color) {
        blend(x, y, color, 1f);
    }

    private static int fl(float v) {
        // Floors rather than truncating, so -0.5 maps to -1 and is clipped, instead of piling onto
        // row or column 0.
        return (int) Math.floor(v);
    }

    /**
     * Paint the vine up to revealed fraction {@code phys}. The cubic Bezier is
     * sampled densely; at each sample the tapered cross-section ({@link #taper})
     * is filled at sub-pixel steps with shade keys from {@link #shadeKey}, kept
     * in {@link #vineKeys}. The keyed body is then composited with a 1-px dark
     * outline around it.
     *
     * @param c     control points {@code {x0,y0,x1,y1,x2,y2,x3,y3}} with the hole end at {@code (x0,y0)}
     * @param phys  reveal fraction along the curve
     * @param alpha global effect alpha (fade-out)
     * @return the number of distinct pixels covered by the body
     */
    public int drawVine(float[] c, float phys, float alpha) {
        if (phys <= 0) return 0;
        java.util.Arrays.fill(vineKeys, (byte) 0);
        float[] center = new float[2];
        float[] d = new float[2];

        float arc = 0;                          // arc length travelled so far
        float prevX = c[0], prevY = c[1];
        int bodyPx = 0;                         // distinct pixels covered by the body
        // Samples s = i/220 up to phys. A phys of 1 or more draws the whole curve.
        for (int i = 0; i <= SAMPLES; i++) {
            float s = i / (float) SAMPLES;
            if (s > phys) break;
            bezier(c, s, center);
            // Cumulative chord length; the first sample adds 0 because prev starts at the curve's
            // start point. The dither uses it so stripes stay evenly spaced even where the
            // parameter speeds up.
            arc += (float) Math.hypot(center[0] - prevX, center[1] - prevY);
            prevX = center[0];
            prevY = center[1];
            bezierDeriv(c, s, d);
            float len = (float) Math.hypot(d[0], d[1]);
            // Coincident control points give a zero derivative; the fallback keeps the normal
            // finite.
            if (len < 1e-6f) { d[0] = 0; d[1] = -1; len = 1f; }   // degenerate tangent: point straight up
            float nx = -d[1] / len, ny = d[0] / len;   // perpendicular (per-sample normal)
            // orient the normal toward the light
            if (nx * LIGHT_X + ny * LIGHT_Y < 0) { nx = -nx; ny = -ny; }
            float half = taper(s, phys) / 2f;
            // cross-section fill at sub-pixel steps so the body stays contiguous
            for (float o = -half; o <= half + 1e-6f; o += CROSS_STEP) {
                int qx = fl(center[0] - nx * o);
                int qy = fl(center[1] - ny * o);
                if (qx < 0 || qy < 0 || qx >= width || qy >= height) {
                    continue;
                }
                // half >= 1.25 because the width never drops below 2.5, so u stays within -1..1
                // with no division by zero.
                int key = shadeKey(o / half, arc, o);
                int idx = qy * width + qx;
                // Keys are at least 1, so a pixel is counted only the first time any sample covers
                // it.
                if (vineKeys[idx] == 0) bodyPx++;
                // Where samples overlap, the brighter key wins.
                if (key > vineKeys[idx]) vineKeys[idx] = (byte) key;
            }
        }

        // 1-px dark outline: every unpainted pixel touching the body
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int k = vineKeys[y * width + x];
                if (k != 0) {
                    blend(x, y, VINE_PAL[k], alpha);
                } else if ((x > 0 && vineKeys[y * width + x - 1] != 0)
                        || (x < width - 1 && vineKeys[y * width + x + 1] != 0)
                        || (y > 0 && vineKeys[(y - 1) * width + x] != 0)
                        || (y < height - 1 && vineKeys[(y + 1) * width + x] != 0)) {
                    blend(x, y, OUTLINE, alpha);
                }
            }
        }
        return bodyPx;
    }

    /** The painted vine's shade key (0 = background) at a pixel. */
    public int vineKeyAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) return 0;
        return vineKeys[y * width + x];
    }

    /**
     * Shade key for a cross-section offset: u runs from -1 (lit side) to +1
     * (far side). Keys 4 and 3 are broken up by a coarse dither along the arc
     * length and the offset, dropping them one step.
     */
    public static int shadeKey(float u, float arc, float o) {
        int k;
        // Bands across u in -1..1: highlight 19% of the width, mid 33.5%, low 27.5%, dark 20%.
        if (u < -0.62f)      k = 4;   // V_HI
        else if (u < 0.05f)  k = 3;   // V_MID
        else if (u < 0.60f)  k = 2;   // V_LO
        else                 k = 1;   // V_DARK
        // The phase cycles every 4 units of arc*0.55 + o*1.2. Below 0.9 (about 22% of the cycle)
        // keys 4 and 3 drop one step, making diagonal stripes. Key 1 is never lowered, so the body
        // never turns into background.
        if (k >= 3 && floorMod(arc * 0.55f + o * 1.20f, 4f) < 0.90f) k--;
        return k;
    }

    static float floorMod(float a, float m) {
        // Java % keeps the dividend's sign; this shifts results into [0, m). Example: -1 % 4 = -1
        // becomes 3.
        float r = a % m;
        return r < 0 ? r + m : r;
    }

    /** {@code VINE_PAL[key]} for 0..4. */
    public static int keyColor(int key) {
        // Keys outside 0..4 throw ArrayIndexOutOfBoundsException.
        return VINE_PAL[key];
    }

    /**
     * Control points {@code {x0,y0,x1,y1,x2,y2,x3,y3}} for a whip from the hole
     * to a target: it starts at the hole, kinks up off the rim, arcs over toward
     * the target along the root-to-target direction and ends just past it.
     *
     * @param arc arc intensity: raises the first kink and the bow
     */
    public static float[] controlPoints(float holeX, float holeY, float rootX, float rootY,
                                        float tgtX, float tgtY, float arc) {
        float dx = rootX - tgtX;
        float dy = rootY - tgtY;
        float span = (float) Math.sqrt(dx * dx + dy * dy);
        // unit direction from the target back toward the root
        float ux = span > 0.001f ? dx / span : 1f;
        float uy = span > 0.001f ? dy / span : 0f;
        // Example: span 40, arc 1 gives lift 4 + 7.2 = 11.2, and the third point rises 12.32 px.
        float lift = 4f + span * 0.18f * arc;   // bow rises with span and arc
        return new float[] {
            holeX, holeY,               // body end pinned to the hole
            holeX + 1f, holeY - 14f - 4f * arc,   // strong first kink up off the rim
            tgtX + ux * span * 0.35f, tgtY + uy * span * 0.35f - lift * 1.1f,
            tgtX + ux * 5f, tgtY + 2f + uy * 2f   // tip engages the target
        };
    }

    // ---- world events ------------------------------------------------------

    /** Coils wrapped around the target, laid out toward {@code sgn}; amt 0..1 sets how many. */
    public void drawWrap(float cx, float cy, float amt, int sgn, float alpha) {
        int x0 = Math.round(cx), y0 = Math.round(cy);
        // amt is clamped to 0..1, giving up to 9 coils; amt 0.5 gives round(4.5) = 5.
        int n = Math.round(9 * Math.max(0f, Math.min(1f, amt)));
        for (int i = 0; i < n; i++) {
            // Coils start 5 px toward sgn and step back one pixel each. sgn of 0 stacks them all
            // in one column.
            int x = x0 + sgn * (5 - i);
            int y = y0 + 2 + ((i >= 3 && i <= 5) ? 1 : 0);   // slight sag in the middle
            blend(x, y - 1, OUTLINE, alpha);
            blend(x, y, V_HI, alpha);
            blend(x, y + 1, V_LO, alpha);
            blend(x, y + 2, OUTLINE, alpha);
        }
    }

    /** Jagged crack rays around the hole, growing with {@code amt} or {@code bulge}. */
    public void drawCracks(float rx, float ry, float amt, float bulge, float alpha) {
        if (amt <= 0 && bulge <= 0) return;
        for (int i = 0; i < 5; i++) {
            // Rays start at radius 3, so nothing shows until ln reaches 4; with amt and bulge both
            // 0 no rays are drawn. y is halved for the flattened ground, and +4 matches the hole
            // centre row used by drawHole.
            float ln = (3 + 3 * Math.max(amt, Math.min(bulge, 1.5f))) * crackLen[i];
            for (int r = 3; r < (int) ln; r++) {
                int jag = ((r + i) % 3 == 0) ? 1 : 0;
                blend(Math.round(rx + (float) Math.cos(crackAng[i]) * r),
                        Math.round(ry + 4 + (float) Math.sin(crackAng[i]) * r * 0.5f) + jag, CRACK, alpha);
            }
        }
    }

    /** A small dirt mound pushed up by {@code bulge} pixels, shifted sideways by {@code jitter}. */
    public void drawBulge(float rx, float ry, float bulge, int jitter) {
        int x0 = Math.round(rx) + jitter, y0 = Math.round(ry);
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                // Ellipse with half-axes 4.5 by 1.5. The top row is the lighter DIRT2. It is drawn
                // opaque, with no effect alpha.
                if ((dx / 4.5f) * (dx / 4.5f) + (dy / 1.5f) * (dy / 1.5f) < 1) {
                    put(x0 + dx, y0 + 3 + dy - Math.round(bulge), dy < 0 ? DIRT2 : DIRT1);
                }
            }
        }
    }

    /** The hole: dark core, dirt rim and a checkered outer fringe, widening with {@code open}. */
    public void drawHole(float rx, float ry, float open, float alpha) {
        if (open <= 0) return;
        int x0 = Math.round(rx), y0 = Math.round(ry);
        // open = 1 gives ex = 7, ey = 2.6. The ±8 by ±3 box bounds the fringe, so its outermost
        // rows are cut off at large openings.
        float ex = 3 + 4 * open;
        float ey = 1.6f + open;
        for (int dx = -8; dx <= 8; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                float e = (dx / ex) * (dx / ex) + (dy / ey) * (dy / ey);
                int qx = x0 + dx;
                int qy = y0 + dy + 4;
                // Core below 0.55, solid rim below 1, checkered fringe below 1.5.
                if (e < 0.55f) {
                    blend(qx, qy, HOLE, alpha);
                } else if (e < 1) {
                    blend(qx, qy, DIRT0, alpha);
                } else if (e < 1.5f && ((dx + dy) & 1) == 0) {
                    blend(qx, qy, DIRT1, alpha);
                }
            }
        }
    }

    /** The near edge of the hole drawn over the vine, plus a few loose dirt specks. */
    public void drawFrontLip(float rx, float ry, float amt) {
        if (amt <= 0) return;
        int x0 = Math.round(rx), y0 = Math.round(ry);
        // Width stops growing at amt = 1, but the lip's depth (1.6 + amt) keeps growing.
        float ex = 3 + 4 * Math.min(1f, amt);
        for (int dx = -8; dx <= 8; dx++) {
            float e = (dx / (ex + 1.2f)) * (dx / (ex + 1.2f));
            if (e > 1) continue;
            // Follows the lower arc of the hole ellipse. It paints over whatever is already there,
            // so it must come after the vine to hide its base.
            int y = Math.round(y0 + 4 + (1.6f + amt) * (float) Math.sqrt(Math.max(0f, 1 - e)));
            put(x0 + dx, y, DIRT1);
            // Every third column, negative dx included, gets a turf pixel.
            put(x0 + dx, y - 1, (dx % 3 != 0) ? DIRT2 : TURF);
            // A translucent shadow line under the lip.
            blend(x0 + dx, y + 1, argb(200, 24, 18, 16), 1f);
        }
        int[][] extra = {{-6, 1}, {5, 2}, {7, 0}, {-8, 2}};
        for (int[] e : extra) {
            put(x0 + e[0], y0 + 4 + e[1], DIRT2);
        }
    }

    /** Dirt clods flung off the hole under gravity: t 0..0.95. */
    public void drawClods(float rx, float ry, float t) {
        // Example: t = 0.5 moves each clod half its speed along its angle, plus 30 * 0.25 = 7.5 px
        // of fall.
        if (t < 0 || t >= 0.95f) return;
        for (int i = 0; i < CLODS; i++) {
            int qx = Math.round(rx + (float) Math.cos(clodAng[i]) * clodSpd[i] * t);
            int qy = Math.round(ry + 3 + (float) Math.sin(clodAng[i]) * clodSpd[i] * t + 30 * t * t);
            int col = clodCol[i];
            put(qx, qy, col);
            put(qx + 1, qy, col);
            put(qx, qy + 1, col);
            // Even clods are 2x2; odd ones are a 3-pixel L.
            if (i % 2 == 0) {
                put(qx + 1, qy + 1, col);
            }
        }
    }

    /** Impact: an expanding dirt ring plus a brief burst of spark rays: t 0..1. */
    public void drawImpact(float cx, float cy, float t) {
        int x = Math.round(cx), y = Math.round(cy);
        // dirt ring thrown out
        float r = 3 + t * 9;
        if (t < 0.9f) {
            final int n = 14;
            for (int i = 0; i < n; i++) {
                double a = i * 2 * Math.PI / n;
                put(Math.round(x + (float) Math.cos(a) * r), Math.round(y + 4 + (float) Math.sin(a) * r * 0.45f),
                        (i % 2 != 0) ? DIRT2 : RING_PALE);
            }
        }
        // 8 short spark rays, alternating lengths
        if (t < 0.35f) {
            for (int k = 0; k < 8; k++) {
                // Eight rays 45 degrees apart, offset 0.2 rad. Even rays span radii 7..10, odd
                // ones 7..8, and radii 7..8 are the hot colour.
                double a = k * Math.PI / 4 + 0.2;
                int rEnd = (k % 2 == 0) ? 11 : 9;
                for (int rr = 7; rr < rEnd; rr++) {
                    put(Math.round(x + 2 + (float) Math.cos(a) * rr), Math.round(y + (float) Math.sin(a) * rr),
                            (rr < 9) ? SPARK_HOT : SPARK_WARM);
                }
            }
        }
    }

    /**
     * A soft dust trail from {@code (x0,y0)} to {@code (fx,fy)}: every 2px along
     * the line a couple of semi-transparent specks are scattered with
     * hash-based jitter.
     */
    public void drawDustTrail(float x0, float y0, float fx, float fy, float alpha) {
        float dx = fx - x0, dy = fy - y0;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist < 2 || alpha <= 0) return;
        // Truncated, so the specks stop short of (fx, fy); f stays below 1.
        int steps = (int) (dist / 2f);
        for (int i = 0; i < steps; i++) {
            float f = (i * 2) / dist;
            float px = x0 + dx * f, py = y0 + dy * f;
            for (int j = 0; j < 2; j++) {
                // Jitter is hashed from the index, so the same trail redraws identically each
                // frame without flicker.
                int h = hash(i * 2 + j);
                // (h & 3) % 3 maps 0..3 to 0,1,2,0, so -1 is twice as likely as 0 or 1. jy spans
                // -2..1 and the speck alpha 160..220.
                int jx = ((h & 3) % 3) - 1, jy = ((h >> 2) & 3) - 2;
                int a = 160 + ((h >> 4) % 61);
                blend(Math.round(px) + jx, Math.round(py) + 6 + jy,
                        argb(a, 150, 128, 92), alpha);
            }
        }
    }

    private static int hash(int v) {
        v ^= v >>> 16;
        v *= 0x7feb352d;
        v ^= v >>> 15;
        v *= 0x846ca68b;
        v ^= v >>> 16;
        // Clears the sign bit so the % above never yields negatives.
        return v & 0x7FFFFFFF;
    }
}
