package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

/**
 * Pure software rasteriser for the thread spool ultimate.
 *
 * A "string" is a quadratic-Bezier line (control point lowered by {@code sag})
 * sampled along its length, coloured deep-red, with an offset tint for depth and
 * a twisting highlight so it reads as a woven thread rather than a flat line.
 * Pluckable strings oscillate sideways; taut/glowing strings brighten.
 *
 * It works on a flat {@code int[width*height]} of 0xAARRGGBB pixels, with no
 * java.awt dependency.
 *
 * Nothing here is random. The only non-linear motion is the already-sampled
 * {@code tremble} envelope, travelling waves along the strings, and a fixed
 * hash for the crumble mottle.
 */
public class ThreadSpoolUltRasterizer {

    /** Deep red (0xRRGGBB), no alpha. Base opaque thread colour. */
    public static final int RED_D = rgb( 90,  0,  9);   // #5A0009 shaded footprint
    public static final int RED   = rgb(255, 23, 68);   // #FF1744 taut thread
    public static final int RED_M = rgb(190, 10, 40);   // deep flat shade (no twist light)
    public static final int WHITE = rgb(255,255,255);

    /** Bone strand ramp, dark -> light. */
    public static final int[] BONE = { rgb(62, 0, 7), rgb(198, 40, 40), rgb(214, 204, 180), rgb(245, 245, 236), rgb(255, 255, 255) };
    /** Dark 1px outline colour and its alpha. */
    public static final int OUTL = rgb(14, 4, 6); public static final int OUTL_A = 230;
    /** Deep-red yarn ramp (shadow to bright) for the spool ball. */
    public static final int[] YARN = { rgb(70, 0, 12), rgb(140, 6, 30), rgb(205, 18, 52), rgb(255, 70, 100), rgb(255, 200, 210) };
    /** Cracked-stone colours opened at impact. */
    public static final int CRACK = rgb(30, 8, 10);
    public static final int PIT   = rgb(20, 4, 6);

    /** Centre-clear / corner-dark radial vignette, in world (pixel) space. */
    public static final int VIGNETTE = rgb(10, 2, 5);

    public final int width, height;
    public final int[] pixels;
    private final int[] spearLayer;
    /**
     * Indices of pixels marked during the current spear call, grown by doubling. spearLayer must
     * be all zero outside a spear call, because mark treats a zero entry as not yet recorded.
     */
    private int[] touched = new int[512];
    private int touchedCount = 0;

    public ThreadSpoolUltRasterizer(int width, int height) {
        // Clamped to at least 1 so the buffers are never empty and the index arithmetic stays
        // valid.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.pixels =     new int[this.width * this.height];
        this.spearLayer = new int[this.width * this.height];
    }

    public static int rgb(int r, int g, int b) { return (r << 16) | (g << 8) | b; }

    /** Reset to fully transparent. */
    public void clear() { Arrays.fill(pixels, 0); }

    /** True if no pixel has been written (render skip). */
    public boolean isEmpty() {
        // Scans the whole buffer, so the cost grows with width * height.
        for (int p : pixels) if (p != 0) return false;
        return true;
    }

    public int get(int x, int y) {
        // Off-canvas reads return 0, which is fully transparent.
        if (x < 0 || y < 0 || x >= width || y >= height) return 0;
        return pixels[y * width + x];
    }

    /** float -> nearest int, halves rounding up. */
    static int round(float v) { return (int) Math.floor(v + 0.5f); }

    /** Write an opaque colour at world (x,y); off-canvas is a safe no-op. */
    public void put(float x, float y, int rgb) {
        int ix = round(x), iy = round(y);
        if (ix < 0 || iy < 0 || ix >= width || iy >= height) return;
        pixels[iy * width + ix] = 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /** Source-over blend with an explicit byte alpha (0..255). */
    public void put(float x, float y, int rgb, int alpha) {
        // Full alpha becomes a plain opaque write and zero or less writes nothing, so blendIndex
        // only sees 1..254 from here.
        if (alpha >= 255) { put(x, y, rgb); return; }
        if (alpha <= 0) return;
        int ix = round(x), iy = round(y);
        if (ix < 0 || iy < 0 || ix >= width || iy >= height) return;
        blendIndex(iy * width + ix, rgb, alpha);
    }

    private void blendIndex(int idx, int rgb, int alpha) {
        int dst = pixels[idx];
        int da = dst >>> 24;
        // For a transparent destination the source is stored as is. The general formula below
        // gives the same colour, with outA = a and ws = 1.
        if (da == 0) { pixels[idx] = (alpha << 24) | (rgb & 0xFFFFFF); return; }
        float a = alpha / 255f, dA = da / 255f;
        // Non-premultiplied source-over. For alpha 128 over an opaque pixel: a is about 0.502,
        // outA = 1, ws about 0.502 and wd about 0.498.
        float outA = a + dA * (1 - a);
        float wd = (dA * (1 - a)) / outA;      // dest weight
        float ws = a / outA;                    // src weight
        int r = (int) (((rgb >> 16) & 0xFF) * ws + ((dst >> 16) & 0xFF) * wd + 0.5f);
        int g = (int) (((rgb >> 8) & 0xFF) * ws + ((dst >> 8) & 0xFF) * wd + 0.5f);
        int b = (int) ((rgb & 0xFF) * ws + (dst & 0xFF) * wd + 0.5f);
        // Rounding can push a channel to 256, hence the clamps.
        int oa = Math.min(255, (int) (outA * 255f + 0.5f));
        pixels[idx] = (oa << 24) | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    // ------------------------------------------------------------------
    //  Bezier
    // ------------------------------------------------------------------

    /** Evaluate a quadratic Bezier at {@code s} in 0..1 into {@code out[2]} (x,y). */
    public static void bezier(float ax, float ay, float cx, float cy, float bx, float by, float s, float[] out) {
        float u = 1f - s;
        out[0] = u * u * ax + 2 * u * s * cx + s * s * bx;
        out[1] = u * u * ay + 2 * u * s * cy + s * s * by;
    }

    private static float floorMod(float a, float m) {
        // Java's % keeps the sign of the dividend, so negatives are shifted into 0..m. For
        // example, -0.3 mod 1 gives 0.7.
        float r = a % m;
        return r < 0 ? r + m : r;
    }

    /**
     * Reused by every bezier call in string so no array is allocated per sample.
     */
    private final float[] tmp = new float[2];

    /**
     * Draw one thread: a quadratic Bezier from (ax,ay)->(bx,by) lowered by
     * {@code sag}, sampled along its length, in {@code frac0}..{@code frac1}.
     * <pre>
     *   taut    0..1  above 0.6 gives a white core; also tightens the twist
     *   tremble       perpendicular sine travelling along the length (vibration)
     *   t/seed        animation phase; drives vibrate + twist
     *   glow    0..1  brighter footprint, soft halo above 0.55, white core above 0.8
     *   flash   0..1  white flash overlay
     *   flow          >0 = motes travelling the string, magnitude = speed
     * </pre>
     */
    public void string(float ax, float ay, float bx, float by, float sag,
                       float frac0, float frac1, float taut, float tremble,
                       float t, float seed, float glow, float flash, float flow) {
        float mx = (ax + bx) / 2f, my = (ay + by) / 2f + sag;   // control point (sag lowers it)
        float dx = bx - ax, dy = by - ay;
        float L = (float) Math.hypot(dx, dy);
        // The zero-length guard keeps the normal finite. With a == b the normal is (0,0) and all
        // sideways offsets collapse onto the line.
        if (L == 0f) L = 1f;
        float nx = -dy / L, ny = dx / L;                        // unit normal
        // Gives at least 2 intervals even for a 1 px string. L = 10 gives 22 samples.
        int n = (int) (L * 2) + 2;                              // ~2 samples per px (supersample)
        // Ranges from 110 with no glow up to 230 at full glow.
        int ga = (int) (110 + 120 * glow);                    // footprint alpha grows with glow
        int core = (taut > 0.6f || flash > 0.5f || glow > 0.8f) ? WHITE : RED;
        // Strand phase advances twist radians per pixel, so one full twist spans about 11.4 px at
        // 0.55 and about 6 px at 1.05.
        float twist = 0.55f + 0.5f * Math.max(taut, glow);    // tighter twist when taut or glowing
        for (int i = 0; i <= n; i++) {
            float s = (float) i / n;
            if (s < frac0 || s > frac1) continue;
            bezier(ax, ay, mx, my, bx, by, s, tmp);
            float x = tmp[0], y = tmp[1];
            // The envelope is zero at both ends, so tremble never moves the endpoints.
            float w = (float) Math.sin(Math.PI * s);                               // tremble envelope 0..1..0
            float off = tremble * w * (float) Math.sin(s * 11f + t * 70f + seed);  // travelling perpendicular
            x += nx * off; y += ny * off;
            // soft flat red footprint on both sides (alpha scales with glow) -> reads at small sizes
            put(x + nx, y + ny, RED_D, ga);
            put(x - nx, y - ny, RED_D, ga);
            if (glow > 0.55f) {                                                   // wider soft halo
                int a2 = (int) (90 * glow);
                put(x + nx * 2, y + ny * 2, RED_D, a2); put(x - nx * 2, y - ny * 2, RED_D, a2);
            }
            // twisted weave: two strands swap sides along the line, the front one lit
            float ph = s * L * twist + t * 14f + seed;
            float o1 = 0.9f * (float) Math.sin(ph);                        // strand offset from the centre line
            boolean front = Math.cos(ph) > 0;                               // strand facing the viewer
            put(x + nx * o1, y + ny * o1, front ? core : RED_M);            // lit face
            put(x - nx * o1, y - ny * o1, front ? RED : RED_M);             // opposite strand, shaded
            if (Math.abs(o1) < 0.35f) {                                     // strands crossing -> fill the centre
                put(x, y, core == WHITE ? WHITE : RED);
            }
            if (flash > 0f) put(x - nx * .5f, y - ny * .5f, WHITE, (int) (255 * flash));   // white flash overlay
        }
        if (flow > 0f) {   // motes travelling along the string
            // Five motes spaced a fifth of the length apart. Each wraps every 1 / (1.2 + 2.5 *
            // flow) time units.
            for (int k = 0; k < 5; k++) {
                // s decreases over time, so motes run from b toward a
                float s = 1 - floorMod(t * (1.2f + 2.5f * flow) + k / 5f + seed * .13f, 1f);
                // These bounds are strict, unlike the inclusive check on the main samples, so a
                // mote exactly at frac0 or frac1 is skipped.
                if (s > frac0 && s < frac1) {
                    bezier(ax, ay, mx, my, bx, by, s, tmp);
                    put(tmp[0], tmp[1], WHITE); put(tmp[0] + nx, tmp[1] + ny, RED);
                    if (flow > 0.5f) put(tmp[0] - nx, tmp[1] - ny, RED);   // wider mote at higher flow
                }
            }
        }
    }

    /** Expanding ring of six sparks (d 0..1). */
    public void ringSpark(float x, float y, float d, float seed) {
        // White for the first half of the expansion and red afterwards, while the radius grows
        // from 2 to 7 px.
        int c = d < 0.5f ? WHITE : RED;
        float r = 2f + 5f * d;
        for (int k = 0; k < 6; k++) {
            double ang = k * Math.PI * 2 / 6 + seed;
            put(x + (float) Math.cos(ang) * r, y + (float) Math.sin(ang) * r, c);
        }
    }

    /** Thin swaying red cord from {@code topY} down toward {@code headY}, {@code frac} of the way. */
    public void cord(float x, float headY, float topY, float frac, float sway, float t, float seed) {
        float y1 = topY + (headY - topY) * frac;
        // Floored at 1 so a cord with headY at or above topY cannot divide by zero.
        float span = Math.max(1, headY - topY);
        // Steps 1 px at a time. When y1 lies above topY nothing is drawn.
        for (float yy = topY; yy <= y1; yy += 1f) {
            float f = (yy - topY) / span;                                        // 0 top -> 1 head
            float xx = x + sway * (float) Math.sin(f * Math.PI) * (float) Math.sin(t * 6f + seed);
            put(xx, yy, RED_M, 200);
        }
    }

    /**
     * Procedural yarn ball: deep-red strands over crimson with a dark rim.
     * {@code rot} scrolls the strand bands, {@code glow} lerps yarn toward white,
     * {@code dir} (+1/-1) mirrors the trailing thread.
     */
    public void spool(float cx, float cy, float r, float rot, float glow, float t, int dir) {
        int R = (int) r;
        float rr = r + 0.5f;
        // The scan box reaches R + 2 so the outline ring out to r + 1.5 is covered.
        for (int yy = -R - 2; yy <= R + 2; yy++) {
            for (int xx = -R - 2; xx <= R + 2; xx++) {
                float d = (float) Math.hypot(xx, yy);
                // Pixels between rr and r + 1.5 form a roughly 1 px dark rim. Pixels further out
                // are left untouched.
                if (d > rr) {
                    if (d <= r + 1.5f) put(cx + xx, cy + yy, OUTL, OUTL_A);   // dark outline rim
                    continue;
                }
                float q = d / rr;
                float nz = (float) Math.sqrt(Math.max(0f, 1f - q * q));   // sphere normal, 0 rim -> 1 centre
                float lit = (-0.5f * xx - 0.6f * yy) / rr * 0.6f + nz * 0.6f;   // light from up-left
                // two bowed strand families at different tilts -> crosshatched ball
                int band = 0;
                for (int k = 0; k < 2; k++) {
                    float tilt = (k == 0) ? 0.45f : -1.15f;
                    float ct = (float) Math.cos(tilt), st = (float) Math.sin(tilt);
                    float u = xx * ct + yy * st, w = -xx * st + yy * ct;
                    float cu = u + 0.35f * (w * w) / rr * (k == 0 ? 1 : -1);     // bowed strand coordinate
                    // Strands repeat every 2.6 px, are 0.85 px wide and are kept off the outermost
                    // 0.3 px. Family 1 is tested last, so where both families cross it wins with
                    // the lighter shift.
                    if (floorMod(cu + rot * (.9f + .3f * k), 2.6f) < 0.85f && d < r - .3f) band = (k == 0) ? 2 : 1;
                }
                // Lighting picks YARN 1..3. Family 0 darkens by two steps and family 1 by one, so
                // the result is 0..3 and YARN[4] is left for the highlight.
                int idx = 1 + (int) Math.max(0f, Math.min(2.99f, (lit + .4f) * 2.2f));
                if (band == 2) idx = Math.max(0, idx - 2); else if (band == 1) idx = Math.max(0, idx - 1);
                int col = YARN[Math.min(4, idx)];
                if (glow > 0f) {                                              // lerp toward white
                    // The whitening is strongest at the centre: its weight runs from 0.3 * glow at
                    // the rim to the full glow at the middle.
                    float k = glow * (0.3f + 0.7f * nz);
                    int cr = (col >> 16) & 255, cg = (col >> 8) & 255, cb = col & 255;
                    col = rgb((int) (cr + (255 - cr) * k), (int) (cg + (255 - cg) * k), (int) (cb + (255 - cb) * k));
                }
                put(cx + xx, cy + yy, col);
            }
        }
        put(cx - r * .45f, cy - r * .5f, YARN[4]);                            // single-pixel highlight
        for (int i = 0; i < 10; i++) {                                        // short trailing loose thread
            float f = i / 9f;
            float ox = r * .6f + f * 4f + (float) Math.sin(t * 8f + f * 3f) * 1.2f;
            put(cx + dir * ox, cy + r * .6f + f * 5f, YARN[2]);
        }
    }

    // ------------------------------------------------------------------
    //  Bone spear: a tapering shaft with periodic bands, two pairs of barbs
    //  and a pale tip, outlined in dark and optionally clipped / crumbled.
    // ------------------------------------------------------------------

    /** Deterministic per-pixel hash -> 0..1 (no Random), used for the crumble
     *  mottle. Bit-mixed from position + seed. */
    static float hash01(int x, int y, int seed) {
        int h = x * 374761393 + y * 668265263 + seed * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= (h >>> 16);
        // The low 24 bits divided by 2^24 give a value in [0,1).
        return (h & 0xFFFFFF) / 16777216f;
    }

    /** Mark a spear pixel for THIS call only (dedupe + record for crumble/outline/restore). */
    private void mark(float x, float y, int rgb) {
        int ix = round(x), iy = round(y);
        if (ix < 0 || iy < 0 || ix >= width || iy >= height) return;
        int idx = iy * width + ix;
        // A zero entry means this pixel is new to the call. mark always stores alpha 0xFF, so the
        // entry is never zero afterwards and each index is recorded at most once however often it
        // is painted.
        if (spearLayer[idx] == 0) {
            if (touchedCount == touched.length) touched = Arrays.copyOf(touched, touched.length * 2);
            touched[touchedCount++] = idx;
        }
        spearLayer[idx] = 0xFF000000 | rgb;   // bone strands are OPAQUE
    }

    /**
     * Draw the spear from its butt (bx,by); {@code angDeg} is the direction of
     * travel (0=up, 90=right). {@code grow} 0..1 is the drawn fraction of
     * {@code length}. {@code crumble} 0..1 removes a hashed share of the pixels.
     * {@code clipY} (NaN = none) clips rows below that line. Surviving pixels
     * get a dark 1px outline and are written into {@link #pixels}.
     */
    public void spear(float bx, float by, float angDeg, float length, float grow,
                      float crumble, float clipY, int seed) {
        if (grow <= 0f) return;
        double a = Math.toRadians(angDeg);
        // 0 degrees gives (0,-1), straight up on screen, and 90 gives (1,0), to the right.
        float ux = (float) Math.sin(a), uy = (float) -Math.cos(a);   // travel-dir unit vec (screen-y inverted)
        float nx = -uy, ny = ux;                                     // lateral (perpendicular)
        float Lv = length * grow;                                    // currently drawn length
        int steps = (int) (Lv * 2) + 1;                              // ~2 samples per px
        touchedCount = 0;
        // bone silhouette: shaft tapering toward the tip
        for (int i = 0; i <= steps; i++) {
            // Half-pixel steps. The last sample sits at steps / 2, up to half a pixel past Lv.
            float d = i / 2f;                      // distance along shaft from butt (world px)
            // f is measured against the full length, not the grown length Lv, so the white tip
            // only appears once the spear has grown past 90% of length. Lengths under 1 are
            // treated as 1.
            float f = Math.min(1f, d / Math.max(1f, length * 1f)); // 0 butt -> 1 tip
            // Half-width is 3.0 at the butt and 0.4 at the tip. At f = 0.5 it is 2.6 * 0.5^0.7 +
            // 0.4, about 2.0.
            float half = 2.6f * (float) Math.pow(1f - f, 0.7f) + 0.4f;   // shaft tapers along length
            // A 2 px band (d % 9 between 3.5 and 5.5) every 9 px, left off the last 20% of the
            // length.
            if (Math.abs(d % 9f - 4.5f) < 1.0f && f < 0.8f) half += 0.9f; // periodic thicker band
            // Lateral samples at half-pixel steps, with bounds one step wider than half on each
            // side. The width check below trims the excess.
            int k0 = (int) (-half * 2) - 1, k1 = (int) (half * 2) + 2;
            for (int k = k0; k < k1; k++) {
                float o = k / 2f;                  // signed lateral offset
                if (Math.abs(o) > half) continue;  // outside the shaft width
                float x = bx + ux * d + nx * o, y = by + uy * d + ny * o;   // -> screen x/y
                float r = o / Math.max(0.6f, half);
                int c;                              // shading across the shaft
                if (f > 0.90f) c = BONE[4];                          // white tip
                else if (r < -0.35f) c = BONE[3];                    // pale highlight (one side)
                else if (r < 0.45f)  c = BONE[2];                    // bone body
                else if (r < 0.80f) c = BONE[1];                     // red rim
                else                 c = BONE[0];                    // dark rim edge
                if (Math.abs(r - 0.15f) < 0.12f && f > 0.10f && f < 0.85f) c = BONE[1];  // spine line down the shaft
                mark(x, y, c);
            }
        }
        // two pairs of barbs along the shaft
        float[] barbs = { length * 0.35f, length * 0.6f };
        for (float d : barbs) {
            // A barb appears only once the shaft has grown past its position.
            if (d >= Lv) continue;
            for (int side = -1; side <= 1; side += 2) {
                for (int k = 0; k < 4; k++) {
                    float off = side * (2.5f + k * 0.8f);
                    // Each of the four barb pixels steps 1 px back toward the butt and 0.8 px
                    // further out, giving a swept-back hook.
                    float x = bx + ux * (d - k) + nx * off, y = by + uy * (d - k) + ny * off;
                    mark(x, y, side < 0 ? BONE[3] : BONE[2]);
                }
            }
        }
        // ---- post-passes over the just-painted silhouette ----
        int bix = round(bx), biy = round(by);
        boolean clip = !Float.isNaN(clipY);
        // With no clip line no row can exceed MAX_VALUE, so nothing is dropped.
        int clipRow = clip ? round(clipY) : Integer.MAX_VALUE;      // rows below the clip line are dropped
        for (int i = 0; i < touchedCount; i++) {
            int idx = touched[i]; int px = idx % width, py = idx / width;
            // The hash depends only on the offset from the butt and the seed, so the pattern is
            // the same every frame and moves with the spear. Raising crumble only adds removed
            // pixels and never brings one back.
            if (py > clipRow || (crumble > 0f && hash01(px - bix, py - biy, seed) < crumble)) spearLayer[idx] = 0;   // clip / crumble
        }
        // dark 1px outline: non-spear pixel 4-adjacent to a surviving spear pixel
        for (int i = 0; i < touchedCount; i++) {
            // Runs after clip and crumble so the outline follows only the surviving shape.
            // outlineAt skips spear pixels, so the rim lands on neighbours outside the silhouette.
            int idx = touched[i]; if (spearLayer[idx] == 0) continue;
            int px = idx % width, py = idx / width;
            outlineAt(px + 1, py); outlineAt(px - 1, py); outlineAt(px, py + 1); outlineAt(px, py - 1);
        }
        // copy surviving spear pixels into the frame, then reset the scratch layer
        for (int i = 0; i < touchedCount; i++) { int idx = touched[i]; if (spearLayer[idx] != 0) pixels[idx] = spearLayer[idx]; }
        // Restore the all-zero scratch layer and the empty list that the next spear call relies
        // on.
        for (int i = 0; i < touchedCount; i++) spearLayer[touched[i]] = 0;
        touchedCount = 0;
    }

    private void outlineAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        int idx = y * width + x;
        if (spearLayer[idx] != 0) return;                            // already silhouette
        blendIndex(idx, OUTL, OUTL_A);                               // blend over whatever is below
    }

    /** Cracks radiating from the impact point plus an opening pit.
     *  {@code angles}/{@code lens} give each crack's direction and length; {@code amt} 0..1. */
    public void groundCrack(float cx, float feetY, float amt, float[] angles, float[] lens) {
        if (amt <= 0f) return;
        for (int k = 0; k < angles.length; k++) {
            float ln = lens[k] * amt;
            float ca = (float) Math.cos(angles[k]), sa = (float) Math.sin(angles[k]);
            // lens must hold at least as many entries as angles. Cracks step 1.4 px across per
            // 0.45 px down, so they spread flat along the ground, and their length is truncated to
            // whole steps.
            for (int i = 0; i < (int) ln; i++) put(cx + ca * i * 1.4f, feetY - 1f + sa * i * .45f, CRACK, 220);
        }
        int a = (int) (220 * amt);
        // The pit is an ellipse with semi-axes 5 and about 1.6, and its alpha rises with amt up to
        // 220.
        for (int x = -5; x <= 5; x++) for (int y = -1; y <= 1; y++)
            if (x * x / 25f + y * y / 2.5f < 1f) put(cx + x, feetY + y, PIT, a);
    }

    // ------------------------------------------------------------------
    //  Background vignette
    // ------------------------------------------------------------------

    /** Build the centre-clear / corner-dark vignette in WORLD (pixel)
     *  coords, {@code (viewW+2*margin) x (viewH+2*margin)}.
     *  Values are 0xAARRGGBB over a dark RGB so alpha is carried by the high byte. */
    public static int[] buildVignette(int viewW, int viewH, int margin) {
        int w = viewW + 2 * margin, h = viewH + 2 * margin;
        int[] out = new int[w * h];
        float cx = margin + viewW * 0.5f, cy = margin + viewH * 0.5f;
        // Floored at 1 so a zero-size view cannot divide by zero.
        float sx = Math.max(1f, viewW * 0.62f), sy = Math.max(1f, viewH * 0.62f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float d = (float) Math.hypot((x - cx) / sx, (y - cy) / sy);   // 0 centre -> ~1 corners
                // Alpha stays at 0.15 out to d = 0.35 and reaches 1 near d = 1.06. For example, d
                // = 0.7 gives 0.15 + 0.49 * 0.85, about 0.57, which is byte 144.
                float a = ThreadSpoolUltTimeline.clamp01((d - 0.35f) * 1.4f) * 0.85f + 0.15f;
                // VIGNETTE fits in the low 24 bits, so OR-ing the alpha byte on top leaves the
                // colour intact.
                out[y * w + x] = ((int) (a * 255f + 0.5f) << 24) | VIGNETTE;
            }
        }
        return out;
    }
}
