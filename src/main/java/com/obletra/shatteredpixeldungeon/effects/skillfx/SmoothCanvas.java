package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.watabou.noosa.Image;

import java.util.Arrays;

/**
 * A small "vector raster" backed by a packed ARGB int buffer. It draws anti-aliased shapes
 * (lines, ellipses, polygons, ribbons) in world units and converts them to backing pixels.
 *
 * <p>You keep a world-space origin and scale, then plot your geometry in world units; the canvas
 * converts to backing pixels internally.
 *
 * <p>Typical usage:
 * <pre>
 * SmoothCanvas canvas = new SmoothCanvas(worldW, worldH, resolution);
 * canvas.origin(worldX, worldY);
 * canvas.line(x0,y0,x1,y1, 0xFFFFFF, 1f, 1.2f);
 * canvas.ellipseFill(cx, cy, rx, ry, 0xFFFFFF, 0.25f);
 * canvas.boxBlur(1);
 * </pre>
 */
public class SmoothCanvas {

    /** Backing-pixel width. */
    public final int w;
    /** Backing-pixel height. */
    public final int h;

    /** Pixels-per-world-unit conversion factor used when rasterizing world coordinates. */
    public final float ppu;

    /**
     * Pixel buffer as packed ARGB ints (0xAARRGGBB). Expose raw access if you want to run your own
     * post-processing or blit into a texture via a different path.
     *
     * <p>Internal-ish: treat as read-only from callers. Colours are stored non-premultiplied;
     * the drawing primitives composite with a "source-over" blend.
     */
    public final int[] px;

    /** Scratch for polyline outline. Reused to avoid per-call allocations. */
    private final float[] polyXs = new float[128];
    private final float[] polyYs = new float[128];

    /**
     * Scratch intersection buffer for scanline polygon fill; see
     * {@link #poly(float[], float[], int, int, float)} for the coverage scheme and cap behaviour.
     */
    private final float[] scanX = new float[64];

    /** Scratch buffers for tapered-arc rasterization. */
    private final float[] ribbonXs = new float[128];
    private final float[] ribbonYs = new float[128];
    private final float[] ribbonWs = new float[128];

    /** World-space origin currently mapped to pixel (0,0). */
    public float ox, oy;

    /** Temporary used by blur operations. */
    private int[] blurTmp;

    /** True if any alpha has been applied since construction or last clear(). */
    private boolean hasContent = false;

    /**
     * Inclusive dirty rectangle of any pixels touched since the last clear. Starts with
     * {@code minX > maxX} and {@code minY > maxY} to indicate the canvas is empty. Used by
     * {@link #clear} to zero only the touched rows of the buffer, and lets callers decide
     * whether to call {@link #clear} at all by checking {@link #hasContent}.
     */
    private int dirtyMinX, dirtyMaxX, dirtyMinY, dirtyMaxY;

    /**
     * Allocate a canvas for a given world size and resolution (backing supersample factor).
     *
     * @param worldW world-space width
     * @param worldH world-space height
     * @param ppu backing pixels-per-world-unit (resolution factor)
     */
    public SmoothCanvas(int worldW, int worldH, float ppu) {
        // Each side is at least 2 backing pixels, so even a zero world size gives a usable buffer.
        // Example: worldW 16 at ppu 3 gives w = 48.
        this.ppu = ppu;
        this.w = Math.max(2, Math.round(worldW * ppu));
        this.h = Math.max(2, Math.round(worldH * ppu));
        this.px = new int[w * h];
        // Empty dirty rect (min > max means "no content").
        dirtyMinX = w; dirtyMaxX = -1;
        dirtyMinY = h; dirtyMaxY = -1;
    }

    // ---------- dirty tracking ----------

    /** True if any pixel has been touched since the last {@link #clear()}. */
    public boolean hasContent() { return hasContent; }

    /** Inclusive backing-pixel bounds of dirty region. Undefined when {@link #hasContent} is false. */
    public int getDirtyMinX() { return dirtyMinX; }
    public int getDirtyMaxX() { return dirtyMaxX; }
    public int getDirtyMinY() { return dirtyMinY; }
    public int getDirtyMaxY() { return dirtyMaxY; }

    /**
     * Mark a pixel as "touched" so it is included in the dirty rect. Out-of-bounds pixels are
     * ignored.
     */
    public void markDirty(int ix, int iy) {
        // Code that writes px directly must call this. Otherwise clear() will not zero those
        // pixels, and boxBlur() will not visit them.
        if (ix < 0 || iy < 0 || ix >= w || iy >= h) return;
        hasContent = true;
        if (ix < dirtyMinX) dirtyMinX = ix;
        if (ix > dirtyMaxX) dirtyMaxX = ix;
        if (iy < dirtyMinY) dirtyMinY = iy;
        if (iy > dirtyMaxY) dirtyMaxY = iy;
    }

    /**
     * Zero the rows spanned by the dirty rect so this canvas can be reused for the next frame.
     * No-op if the canvas is already empty.
     */
    public void clear() {
        if (!hasContent) return;
        // Whole rows from dirtyMinY to dirtyMaxY are zeroed with one contiguous fill, ignoring the
        // X bounds. Pixels outside these rows are already zero as long as every write went through
        // blend() or markDirty().
        int from = Math.max(0, dirtyMinY) * w;
        int to = Math.min(h, dirtyMaxY + 1) * w;
        if (to > from) Arrays.fill(px, from, to, 0);
        hasContent = false;
        dirtyMinX = w; dirtyMaxX = -1;
        dirtyMinY = h; dirtyMaxY = -1;
    }

    /**
     * Define how world coordinates map to this canvas: pixel = (world - origin) * ppu. Keep this
     * updated if your skill effect has a moving origin (e.g. following a hero).
     *
     * @param worldX world-space x mapped to canvas origin
     * @param worldY world-space y mapped to canvas origin
     */
    public void origin(float worldX, float worldY) {
        ox = worldX; oy = worldY;
    }

    /**
     * Example: with ppu 4 and origin x 10, world x 12.5 maps to backing x 10.
     */
    private float tx(float wx) { return (wx - ox) * ppu; }
    private float ty(float wy) { return (wy - oy) * ppu; }

    /**
     * Callers pass in-bounds ix and iy with idx = iy * w + ix. The dirty rect is widened from them
     * without a bounds check.
     */
    private void blend(int ix, int iy, int idx, int rgb, float a) {
        // Alphas at or below 0.004 are dropped; that is about one 8-bit step (0.004 * 255 ≈ 1).
        // Values above 1 are clamped, so callers may pass coverage products over 1.
        if (a <= 0.004f) return;
        if (a > 1f) a = 1f;

        hasContent = true;
        if (ix < dirtyMinX) dirtyMinX = ix;
        if (ix > dirtyMaxX) dirtyMaxX = ix;
        if (iy < dirtyMinY) dirtyMinY = iy;
        if (iy > dirtyMaxY) dirtyMaxY = iy;

        int dst = px[idx];
        // A zero pixel is transparent black, so the result is simply the source colour at alpha a.
        // This skips the float path on the first write to a pixel.
        if (dst == 0) {
            int A = Math.round(a * 255f);
            px[idx] = (A << 24) | (rgb & 0xFFFFFF);
            return;
        }

        // Source-over: out alpha = a + da(1 - a). Colours are stored non-premultiplied, so they
        // are weighted by a and by da(1 - a), then divided by the out alpha. Example: black at 0.5
        // over white at 0.5 gives oa 0.75, k 0.25 and r = 255 * 0.25 / 0.75 = 85.
        float da = ((dst >>> 24) & 0xFF) / 255f;
        float oa = a + da * (1f - a);
        if (oa <= 0.001f) return;

        int dr = (dst >> 16) & 0xFF;
        int dg = (dst >> 8) & 0xFF;
        int db = dst & 0xFF;

        int sr = (rgb >> 16) & 0xFF;
        int sg = (rgb >> 8) & 0xFF;
        int sb = rgb & 0xFF;

        float k = da * (1f - a);
        float inv = 1f / oa;

        int r = Math.round((sr * a + dr * k) * inv);
        int g = Math.round((sg * a + dg * k) * inv);
        int b = Math.round((sb * a + db * k) * inv);

        int A = Math.round(oa * 255f);
        px[idx] = (A << 24) | (r << 16) | (g << 8) | b;
    }

    /** Plot a fuzzy point at world-space (wx,wy). Useful for dithered dust/noise. */
    public void plot(float wx, float wy, int rgb, float a) {
        if (a <= 0.004f) return;

        // Subtracting 0.5 puts pixel centres on integer coordinates. A point exactly on a centre,
        // such as backing x 3.5, lands wholly in that pixel (x0 = 3, fx = 0).
        float cx = tx(wx) - 0.5f;
        float cy = ty(wy) - 0.5f;
        int x0 = (int) Math.floor(cx);
        int y0 = (int) Math.floor(cy);
        float fx = cx - x0;
        float fy = cy - y0;

        // Bilinear splat: the four weights sum to 1, so alpha a is shared among the nearest pixels
        // by distance. Pixels off the canvas are dropped in plotPixel.
        plotPixel(x0,   y0,   rgb, a * (1f - fx) * (1f - fy));
        plotPixel(x0+1, y0,   rgb, a * fx * (1f - fy));
        plotPixel(x0,   y0+1, rgb, a * (1f - fx) * fy);
        plotPixel(x0+1, y0+1, rgb, a * fx * fy);
    }

    private void plotPixel(int ix, int iy, int rgb, float a) {
        if (ix < 0 || iy < 0 || ix >= w || iy >= h) return;
        if (a <= 0.004f) return;
        blend(ix, iy, iy * w + ix, rgb, a);
    }

    // ---------- world-space convenience overloads ----------

    /**
     * Fill a world-space axis-aligned rectangle (converted to backing pixels) with the given colour
     * and alpha. No antialiasing: useful for repeated tiny "dot" quads. For antialiased drawing use
     * {@link #ellipseFill}.
     *
     * @param x0 left edge (world)
     * @param y0 top edge (world)
     * @param x1 right edge (world)
     * @param y1 bottom edge (world)
     */
    public void fillRect(float x0, float y0, float x1, float y1, int rgb, float a) {
        if (a <= 0.004f) return;

        // Work in backing pixels; choose px bounds consistently.
        int ix0 = Math.max(0, Math.round(tx(x0)));
        int ix1 = Math.min(w, Math.round(tx(x1)));
        int iy0 = Math.max(0, Math.round(ty(y0)));
        int iy1 = Math.min(h, Math.round(ty(y1)));

        // Ensure a minimum 1px footprint when called on very small world-space sizes.
        if (ix1 <= ix0) {
            // Math.round(c - 0.5) equals floor(c), so this picks the pixel that contains the
            // centre. A centre off the canvas draws nothing. The same path handles x1 < x0.
            int c = Math.round(tx((x0 + x1) * 0.5f) - 0.5f);
            if (c < 0 || c >= w) return;
            ix0 = c; ix1 = c + 1;
        }
        if (iy1 <= iy0) {
            int c = Math.round(ty((y0 + y1) * 0.5f) - 0.5f);
            if (c < 0 || c >= h) return;
            iy0 = c; iy1 = c + 1;
        }

        for (int y = iy0; y < iy1; y++) {
            int row = y * w;
            for (int x = ix0; x < ix1; x++) {
                blend(x, y, row + x, rgb, a);
            }
        }
    }

    /**
     * Stroke (line segment) in world units with a world-unit width. Draws to backing pixels.
     *
     * @param x0 x coordinate of the first point in world coordinates
     * @param y0 y coordinate of the first point in world coordinates
     * @param x1 x coordinate of the second point in world coordinates
     * @param y1 y coordinate of the second point in world coordinates
     * @param widthWorld line strength as a physical world-unit width, not backing-pixel count
     */
    public void line(float x0, float y0, float x1, float y1, int rgb, float a, float widthWorld) {
        if (a <= 0.004f) return;

        float ax = tx(x0), ay = ty(y0);
        float bx = tx(x1), by = ty(y1);
        // Half-width in backing pixels, with a minimum so very thin lines still show.
        float r = Math.max(0.45f, widthWorld * ppu * 0.5f);
        // Bounding box padded for AA edge (+ a tiny bit extra for very thin lines).
        float pad = r + 1.2f;

        // The pad of r + 1.2 covers the coverage ramp, which reaches r + 0.65 from the segment as
        // measured at pixel centres.
        int minX = Math.max(0, (int) Math.floor(Math.min(ax, bx) - pad));
        int maxX = Math.min(w - 1, (int) Math.ceil(Math.max(ax, bx) + pad));
        int minY = Math.max(0, (int) Math.floor(Math.min(ay, by) - pad));
        int maxY = Math.min(h - 1, (int) Math.ceil(Math.max(ay, by) + pad));
        if (minX > maxX || minY > maxY) return;

        float dx = bx - ax, dy = by - ay;
        float lenSq = dx * dx + dy * dy;

        // Very thin lines are drawn with less alpha.
        float thinScale = Math.min(1f, (widthWorld * ppu) / 0.85f);
        // Example: a width of 0.5 backing pixels gives thinScale ≈ 0.59 and effA ≈ 0.73a. Widths
        // of 0.85 px and more keep full alpha. A zero width still draws at 0.35a with the 0.45
        // minimum radius.
        float effA = a * (0.35f + 0.65f * thinScale);

        for (int py = minY; py <= maxY; py++) {
            float cy = py + 0.5f;
            int row = py * w;
            for (int pxI = minX; pxI <= maxX; pxI++) {
                float cx = pxI + 0.5f;

                float d;
                // A segment shorter than 0.01 backing pixels is drawn as a dot. This avoids
                // dividing by a near-zero lenSq.
                if (lenSq < 1e-4f) {
                    d = (float) Math.hypot(cx - ax, cy - ay);
                } else {
                    // t projects the pixel centre onto the segment and is clamped to [0, 1], so
                    // both ends are round caps.
                    float t = ((cx - ax) * dx + (cy - ay) * dy) / lenSq;
                    if (t < 0f) t = 0f; else if (t > 1f) t = 1f;
                    float nx = ax + dx * t - cx;
                    float ny = ay + dy * t - cy;
                    d = (float) Math.hypot(nx, ny);
                }

                // Coverage ramps over one pixel: full within r - 0.35 of the segment and zero
                // beyond r + 0.65. Example with r = 1: d 0.5 gives 1, and d 1.2 gives 0.45.
                float cov = (r + 0.65f) - d;
                if (cov <= 0f) continue;
                if (cov > 1f) cov = 1f;
                blend(pxI, py, row + pxI, rgb, effA * cov);
            }
        }
    }

    /**
     * Draw a stroked polyline in world coordinates using a world-unit width, reading the first n
     * vertices from the provided arrays. Each consecutive pair of points is rendered via
     * {@link #line(float, float, float, float, int, float, float)}.
     *
     * @param wxs array of x coordinates in world space (length {@code >= n})
     * @param wys array of y coordinates in world space (length {@code >= n})
     * @param n number of vertices to read from {@code wxs} and {@code wys}
     * @param rgb RGB triple for fill colour (low 24 bits interpreted as 0xRRGGBB)
     * @param a alpha multiplier in the range [0,1] separate from the colour
     * @param widthWorld line thickness in world units
     */
    public void polyline(float[] wxs, float[] wys, int n, int rgb, float a, float widthWorld) {
        if (a <= 0.004f || n < 2) return;
        // Each segment is composited on its own. At alpha below 1, interior vertices get two
        // overlapping caps and come out denser than the segment bodies.
        for (int i = 0; i < n - 1; i++) {
            line(wxs[i], wys[i], wxs[i + 1], wys[i + 1], rgb, a, widthWorld);
        }
    }

    /**
     * Filled ellipse in world coordinates; rasterizes to backing pixels with soft edges.
     *
     * @param cx center x coordinate in world space
     * @param cy center y coordinate in world space
     * @param rx horizontal radius in world units
     * @param ry vertical radius in world units
     * @param rgb RGB triple for fill colour (low 24 bits interpreted as 0xRRGGBB)
     * @param a uniform alpha multiplier in the range [0,1]
     */
    public void ellipseFill(float cx, float cy, float rx, float ry, int rgb, float a) {
        if (a <= 0.004f || rx <= 0.02f || ry <= 0.02f) return;

        float sx = tx(cx), sy = ty(cy);
        // Radii at or below 0.02 world units were rejected above. Any remaining radius is raised
        // to at least 0.45 backing pixels.
        float rpx = Math.max(0.45f, rx * ppu);
        float rpy = Math.max(0.45f, ry * ppu);

        // The padding of 1.5 covers the 0.55 px outer ramp plus half a pixel.
        int minX = Math.max(0, (int) Math.floor(sx - rpx - 1.5f));
        int maxX = Math.min(w - 1, (int) Math.ceil(sx + rpx + 1.5f));
        int minY = Math.max(0, (int) Math.floor(sy - rpy - 1.5f));
        int maxY = Math.min(h - 1, (int) Math.ceil(sy + rpy + 1.5f));
        if (minX > maxX || minY > maxY) return;

        float invRx = 1f / rpx;
        float invRy = 1f / rpy;
        float avgR = (rpx + rpy) * 0.5f;

        for (int py = minY; py <= maxY; py++) {
            // Compute ny from the pixel row center.
            float ny = (py + 0.5f - sy) * invRy;
            float ny2 = ny * ny;
            int row = py * w;
            for (int pxI = minX; pxI <= maxX; pxI++) {
                float nx = (pxI + 0.5f - sx) * invRx;
                float nd = (float) Math.sqrt(nx * nx + ny2);
                // nd is 1 on the ellipse edge. Scaling 1 - nd by the mean pixel radius
                // approximates the pixel distance to the edge. Coverage is 0.55 on the edge, 1
                // from 0.45 px inside, and 0 about 0.55 px outside.
                float cov = (1f - nd) * avgR + 0.55f;
                if (cov <= 0f) continue;
                if (cov > 1f) cov = 1f;
                blend(pxI, py, row + pxI, rgb, a * cov);
            }
        }
    }

    /** Soft ellipse with quadratic falloff (no hard edge). Useful for dust puffs and halos. */
    public void softPuff(float cx, float cy, float rx, float ry, int rgb, float a) {
        // There is no minimum pixel radius here, unlike ellipseFill. A radius up to 0.2 world
        // units draws nothing.
        if (a <= 0.004f || rx <= 0.2f || ry <= 0.2f) return;

        float sx = tx(cx), sy = ty(cy);
        float rpx = rx * ppu, rpy = ry * ppu;

        int minX = Math.max(0, (int) Math.floor(sx - rpx));
        int maxX = Math.min(w - 1, (int) Math.ceil(sx + rpx));
        int minY = Math.max(0, (int) Math.floor(sy - rpy));
        int maxY = Math.min(h - 1, (int) Math.ceil(sy + rpy));
        if (minX > maxX || minY > maxY) return;

        float invRx = 1f / rpx;
        float invRy = 1f / rpy;

        for (int py = minY; py <= maxY; py++) {
            float ny = (py + 0.5f - sy) * invRy;
            float ny2 = ny * ny;
            if (ny2 >= 1f) continue;
            int row = py * w;
            for (int pxI = minX; pxI <= maxX; pxI++) {
                float nx = (pxI + 0.5f - sx) * invRx;
                float d2 = nx * nx + ny2;
                if (d2 >= 1f) continue;
                // The falloff (1 - d²)² is a at the centre and reaches 0 at the edge with zero
                // slope. For example, d² = 0.5 gives a/4.
                float f = 1f - d2;
                blend(pxI, py, row + pxI, rgb, a * f * f);
            }
        }
    }

    /** Procedural dust billow: a shadow puff underneath, a few soft cloud lumps on top, plus
     *  small grit specks scattered around. */
    public void dustBillow(float cx, float cy, float rad, int rgbShadow, int rgbBody, int rgbSilt, int rgbHi, float a, int seed) {
        // The same seed always yields the same lumps and specks, so a billow keeps its shape from
        // frame to frame. seed + 77 gives the specks a hash stream separate from the lumps.
        if (a <= 0.003f || rad <= 0.3f) return;

        // The shadow is drawn first so the lumps composite over it. It is offset right by a fixed
        // 0.45 world units and down by 0.26 rad.
        softPuff(cx + 0.45f, cy + rad * 0.26f, rad * 1.12f, rad * 0.80f, rgbShadow, a * 0.66f);

        for (int i = 0; i < 4; i++) {
            float ang = hash(seed, i * 3 + 1) * (float) Math.PI * 2f;
            float dist = rad * (0.18f + 0.38f * hash(seed, i * 3 + 2));
            float rr = rad * (0.58f + 0.34f * hash(seed, i * 3 + 3));
            float px = cx + (float) Math.cos(ang) * dist;
            float py = cy + (float) Math.sin(ang) * dist * 0.78f;
            // Lumps 0 and 1 use the body colour at 0.70a. Lump 2 uses silt and lump 3 the
            // highlight, both at 0.52a.
            int col = i < 2 ? rgbBody : (i == 2 ? rgbSilt : rgbHi);
            softPuff(px, py, rr, rr * 0.82f, col, a * (i < 2 ? 0.70f : 0.52f));
        }

        for (int gi = 0; gi < 5; gi++) {
            float ang = hash(seed + 77, gi * 3 + 1) * (float) Math.PI * 2f;
            float dist = rad * (0.20f + 0.85f * hash(seed + 77, gi * 3 + 2));
            float gx = cx + (float) Math.cos(ang) * dist;
            float gy = cy + (float) Math.sin(ang) * dist * 0.82f;
            float gr = 0.22f + 0.22f * hash(seed + 77, gi * 3 + 3);
            // Speck 0 always uses a fixed colour. After it, even-indexed specks use silt and odd
            // ones the highlight.
            int gcol = gi == 0 ? 0xECEEF4 : ((gi % 2 == 0) ? rgbSilt : rgbHi);
            ellipseFill(gx, gy, gr, gr, gcol, a * 0.86f);
        }
    }

    /**
     * Center-line ellipse arc in world units. segs controls resolution.
     *
     * @param cx arc center x coordinate in world space
     * @param cy arc center y coordinate in world space
     * @param rx horizontal semi-axis in world units
     * @param ry vertical semi-axis in world units
     * @param rgb RGB triple for stroke colour (low 24 bits interpreted as 0xRRGGBB)
     * @param a stroke alpha multiplier in the range [0,1]
     * @param widthWorld stroke thickness in world units
     * @param segs number of chord segments used for arc subdivision
     * @param start0 starting angle in radians for the arc
     * @param end1 ending angle in radians for the arc
     * @param rotRad rotation of the ellipse axes in radians
     */
    public void ellipseOutline(float cx, float cy, float rx, float ry,
                               int rgb, float a, float widthWorld,
                               int segs, float start0, float end1, float rotRad) {
        if (a <= 0.004f || (rx <= 0.04f && ry <= 0.04f)) return;

        // Build points using reusable scratch arrays to reduce per-frame allocations.
        int n = Math.min(segs, polyXs.length - 1);
        if (n < 3) n = 3;

        float ca = (float) Math.cos(rotRad);
        float sa = (float) Math.sin(rotRad);

        // i runs to n inclusive, so a full 2π sweep repeats the start point and closes the loop.
        // An end1 below start0 sweeps backward.
        for (int i = 0; i <= n; i++) {
            float ang = start0 + (end1 - start0) * ((float) i / (float) n);
            float u = (float) Math.cos(ang) * rx;
            float v = (float) Math.sin(ang) * ry;
            polyXs[i] = cx + u * ca - v * sa;
            polyYs[i] = cy + u * sa + v * ca;
        }

        // polyline and line never write polyXs or polyYs, so the scratch arrays can be passed
        // straight through.
        polyline(polyXs, polyYs, n + 1, rgb, a, widthWorld);
    }

    /**
     * Convenience overload for a full ellipse with no rotation.
     *
     * @param cx arc center x coordinate in world space
     * @param cy arc center y coordinate in world space
     * @param rx horizontal semi-axis in world units
     * @param ry vertical semi-axis in world units
     * @param rgb RGB triple for stroke colour (low 24 bits interpreted as 0xRRGGBB)
     * @param a stroke alpha multiplier in the range [0,1]
     * @param width stroke thickness in world units
     * @param segs number of chord segments used for arc subdivision
     */
    public void ellipseOutline(float cx, float cy, float rx, float ry,
                               int rgb, float a, float width, int segs) {
        ellipseOutline(cx, cy, rx, ry, rgb, a, width, segs, 0f, (float)(Math.PI * 2.0), 0f);
    }

    /**
     * Dashed ellipse in world units. nDashes = number of dash segments; duty = fraction of each
     * period to draw (0..1).
     *
     * @param cx dashed ellipse center x coordinate in world space
     * @param cy dashed ellipse center y coordinate in world space
     * @param rx horizontal semi-axis in world units
     * @param ry vertical semi-axis in world units
     * @param rgb RGB triple for stroke colour (low 24 bits interpreted as 0xRRGGBB)
     * @param a stroke alpha multiplier in the range [0,1]
     * @param widthWorld stroke thickness in world units
     * @param nDashes number of dash segments in the dashed stroke
     * @param duty fraction of each dash period spent visibly drawing
     * @param rotRad angular offset of the first dash in radians
     */
    public void dashedEllipse(float cx, float cy, float rx, float ry,
                              int rgb, float a, float widthWorld, int nDashes, float duty, float rotRad) {
        if (a <= 0.004f) return;
        // An nDashes of 0 or less draws nothing, because the loop does not run. Example: 8 dashes
        // at duty 0.5 give a π/4 period with dashes π/8 long.
        float step = (float)(Math.PI * 2.0 / nDashes);
        for (int i = 0; i < nDashes; i++) {
            float a0 = rotRad + i * step;
            float a1 = a0 + step * duty;
            // Each dash uses a fixed 4 chords, whatever its angular length.
            ellipseOutline(cx, cy, rx, ry, rgb, a, widthWorld, 4, a0, a1, 0f);
        }
    }

    /**
     * Filled polygon via scanline rasterization with AA at left/right edges.
     *
     * <p>Implementation notes:
     * <ul>
     *   <li>Vertices are projected to backing pixel coordinates once, before any per-row loop.</li>
     *   <li>For each output row we sample scanlines at {@code y+0.25} and {@code y+0.75}: a
     *       two-tap vertical supersample.</li>
     *   <li>Intersections are collected into a fixed-cap scratch buffer ({@link #scanX}) and
     *       insertion-sorted; any intersection beyond the cap is dropped.</li>
     *   <li>Spans are filled with the even-odd rule.</li>
     * </ul>
     *
     * @param wxs array of polygon vertex x coordinates in world space (length {@code >= n})
     * @param wys array of polygon vertex y coordinates in world space (length {@code >= n})
     * @param n number of polygon vertices to read from {@code wxs} and {@code wys}
     * @param rgb RGB triple for fill colour (low 24 bits interpreted as 0xRRGGBB)
     * @param a fill alpha multiplier in the range [0,1]
     */
    public void poly(float[] wxs, float[] wys, int n, int rgb, float a) {
        if (a <= 0.004f || n < 3) return;

        // Project to backing-pixel space and track vertical bounds in the same loop.
        float minYf = Float.MAX_VALUE, maxYf = -Float.MAX_VALUE;
        // The vertices are projected into fresh arrays on every call. Callers may refill their own
        // input arrays as soon as this returns.
        float[] cxs = new float[n];
        float[] cys = new float[n];
        for (int i = 0; i < n; i++) {
            cxs[i] = tx(wxs[i]);
            cys[i] = ty(wys[i]);
            if (cys[i] < minYf) minYf = cys[i];
            if (cys[i] > maxYf) maxYf = cys[i];
        }

        int minY = Math.max(0, (int) Math.floor(minYf));
        int maxY = Math.min(h - 1, (int) Math.ceil(maxYf));
        if (minY > maxY) return;

        // Two scanlines per row sampled at the 1 / 4 and 3 / 4 positions, each contributing at
        // half the caller's alpha.
        float subA = a * 0.5f;

        for (int py = minY; py <= maxY; py++) {
            int row = py * w;
            for (int sub = 0; sub < 2; sub++) {
                float sy = py + (sub == 0 ? 0.25f : 0.75f);

                // Collect every edge crossing at scanline sy. The (y0<=sy && y1>sy) || (y1<=sy && y0>sy)
                // test means exactly one endpoint is at-or-below the scanline, so flat horizontal edges are skipped.
                int cnt = 0;
                // j trails i, so every edge (j, i) is visited, including the closing edge from the
                // last vertex back to the first.
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    float y0 = cys[j], y1 = cys[i];
                    if ((y0 <= sy && y1 > sy) || (y1 <= sy && y0 > sy)) {
                        if (cnt < scanX.length) {
                            // One end is at or below sy and the other strictly above, so y1 - y0
                            // is never zero here.
                            scanX[cnt++] = cxs[j] + (sy - y0) / (y1 - y0) * (cxs[i] - cxs[j]);
                        }
                    }
                }
                // Insertion sort (the count is small).
                for (int i = 1; i < cnt; i++) {
                    float v = scanX[i];
                    int k = i - 1;
                    while (k >= 0 && scanX[k] > v) { scanX[k + 1] = scanX[k]; k--; }
                    scanX[k + 1] = v;
                }

                // Even-odd: a pair of crossings defines a filled span [scanX[k], scanX[k+1]].
                for (int k = 0; k + 1 < cnt; k += 2) {
                    float xL = scanX[k], xR = scanX[k + 1];
                    if (xR <= 0f || xL >= w) continue;
                    int iL = Math.max(0, (int) Math.floor(xL));
                    int iR = Math.min(w - 1, (int) Math.floor(xR));
                    for (int pxI = iL; pxI <= iR; pxI++) {
                        // Horizontal coverage is the overlap of [pxI, pxI + 1] with [xL, xR]. For
                        // example, xL 2.3 and xR 4.6 give 0.7, 1 and 0.6 for pixels 2 to 4. An
                        // overlap of 0.01 or less, such as a span ending exactly on a pixel edge,
                        // is skipped.
                        float cov = Math.min(pxI + 1f, xR) - Math.max((float) pxI, xL);
                        if (cov > 0.01f) blend(pxI, py, row + pxI, rgb, subA * cov);
                    }
                }
            }
        }
    }

    /**
     * 4-pointed star flare built from two crossed diamonds: one with tips {@code rLong} from the
     * center along the rotated X axis, one with tips {@code rShort} from the center along the
     * rotated Y axis. Both diamonds have half-width {@code centerW} at the center. A wing shorter
     * than 0.1 is skipped.
     */
    public void starFlare(float cx, float cy, float rLong, float rShort, int rgb, float a, float rotRad,float centerW) {
        if (a <= 0.004f || (rLong < 0.1f && rShort < 0.1f)) return;

        float ca = (float) Math.cos(rotRad);
        float sa = (float) Math.sin(rotRad);

        // xs and ys are refilled for the second wing. poly copies the vertices before drawing, and
        // the overlap at the centre composites twice.
        float[] xs = new float[4];
        float[] ys = new float[4];

        if (rLong>=0.1f) {
            // Vertices run tip, side, tip, side, so poly receives a simple quad.
            xs[0] = cx - rLong * ca;          ys[0] = cy - rLong * sa;
            xs[1] = cx + centerW * sa;        ys[1] = cy - centerW * ca;
            xs[2] = cx + rLong * ca;          ys[2] = cy + rLong * sa;
            xs[3] = cx - centerW * sa;        ys[3] = cy + centerW * ca;
            poly(xs, ys, 4, rgb, a);
        }

        if (rShort>=0.1f) {
            // Vertical wing (rotated 90°).
            xs[0] = cx + rShort * sa;         ys[0] = cy - rShort * ca;
            xs[1] = cx + centerW * ca;        ys[1] = cy + centerW * sa;
            xs[2] = cx - rShort * sa;         ys[2] = cy + rShort * ca;
            xs[3] = cx - centerW * ca;        ys[3] = cy - centerW * sa;
            poly(xs, ys, 4, rgb, a);
        }
    }

    /**
     * Diamond (rotated rhombus) with given long-axis half-length and short-axis half-width.
     *
     * @param cx diamond center x coordinate in world space
     * @param cy diamond center y coordinate in world space
     * @param rLong half-length along the long diamond axis before rotation
     * @param rWide half-width along the short diamond axis before rotation
     * @param rotRad rotation of the diamond in radians
     * @param rgb RGB triple for fill colour (low 24 bits interpreted as 0xRRGGBB)
     * @param a fill alpha multiplier in the range [0,1]
     */
    public void diamond(float cx, float cy, float rLong, float rWide, float rotRad, int rgb, float a) {
        // Only rLong is checked. A zero rWide collapses the quad to a line, and poly then lays
        // down no coverage.
        if (a <= 0.004f || rLong < 0.08f) return;

        float ca = (float) Math.cos(rotRad);
        float sa = (float) Math.sin(rotRad);

        float[] xs = {
                cx - rLong * ca, cx + rWide * sa, cx + rLong * ca, cx - rWide * sa
        };
        float[] ys = {
                cy - rLong * sa, cy - rWide * ca, cy + rLong * sa, cy + rWide * ca
        };
        poly(xs, ys, 4, rgb, a);
    }

    /**
     * Tapered streak from a point toward a head: tail width 0 at {@code (x0,y0)}, peak width
     * {@code wHead} at {@code (x1,y1)}, with a short pointed cap past the head. Builds a 4-corner
     * polygon tapering linearly toward the tail.
     */
    public void taperedStreak(float x0, float y0, float x1, float y1,
                              int rgb, float a, float wHead) {
        if (a <= 0.004f) return;
        float dx = x1 - x0;
        float dy = y1 - y0;
        float L = (float) Math.hypot(dx, dy);
        if (L < 0.12f) {
            // Too short for a streak — drop as a regular soft dot at the head.
            ellipseFill(x1, y1, wHead * 0.55f, wHead * 0.55f, rgb, a);
            return;
        }
        // (ux, uy) points toward the head, and (nx, ny) is its left normal. Example: wHead 2 puts
        // the side corners 1 unit either side of the head and the cap tip 1.35 units beyond it.
        float ux = dx / L, uy = dy / L;
        float nx = -uy, ny = ux;
        float hw = wHead * 0.5f;
        float[] xs = {
                x0,                       x1 + nx * hw,             x1 + ux * hw * 1.35f,    x1 - nx * hw
        };
        float[] ys = {
                y0,                       y1 + ny * hw,             y1 + uy * hw * 1.35f,    y1 - ny * hw
        };
        poly(xs, ys, 4, rgb, a);
    }

    /**
     * Tapered polyline ribbon. Width {@code widths[i]} is total (not half) per point. Miter joints
     * are NOT applied — the polygon is two parallel offset strokes joined at the endpoints, which
     * suits gentle curves (small angles between consecutive segments).
     *
     * @param widths  per-point full widths
     * @param n       number of points to read from the parallel arrays
     */
    public void taperedRibbon(float[] xs, float[] ys, float[] widths, int n,
                              int rgb, float a) {
        if (a <= 0.004f || n < 2) return;
        // Left+right path -> polygon: forward along left edge, backward along right edge.
        float[] pxs = new float[n * 2];
        float[] pys = new float[n * 2];
        for (int i = 0; i < n; i++) {
            // Local tangent from neighbours (one-sided at the ends, central difference inside).
            float tx, ty;
            if (i == 0)         { tx = xs[1] - xs[0];     ty = ys[1] - ys[0];     }
            else if (i == n-1)  { tx = xs[n-1] - xs[n-2]; ty = ys[n-1] - ys[n-2]; }
            else                { tx = xs[i+1] - xs[i-1]; ty = ys[i+1] - ys[i-1]; }
            // Coincident neighbours give a zero tangent. The 1e-4 floor avoids dividing by zero,
            // and the zero normal collapses that point's width onto the centre line.
            float L = (float) Math.max(1e-4, Math.hypot(tx, ty));
            float nx = -ty / L, ny = tx / L;
            float hw = widths[i] * 0.5f;
            // Left offsets fill indices 0 to n-1 in order, and right offsets fill from the end
            // backward. Walking the array in order traces one closed outline.
            pxs[i]         = xs[i] + nx * hw;
            pys[i]         = ys[i] + ny * hw;
            pxs[n*2 - 1 - i] = xs[i] - nx * hw;
            pys[n*2 - 1 - i] = ys[i] - ny * hw;
        }
        poly(pxs, pys, n * 2, rgb, a);
    }

    /**
     * Tapered ellipse-arc ribbon. Builds the polyline and a {@code sin^1.25} width profile
     * inline (zero width at endpoints, peak at midpoint) and rasterizes the result via
     * {@link #taperedRibbon}.
     *
     * @param ang0    start angle (radians)
     * @param ang1    end angle (radians)
     * @param wPeak   peak full width in world units
     * @param segs    number of ribbon polyline subdivisions
     */
    public void taperedArc(float cx, float cy, float rx, float ry,
                           float ang0, float ang1, float wPeak,
                           int rgb, float a, int segs) {
        if (a <= 0.004f || Math.abs(ang1 - ang0) < 0.02f) return;
        // n + 1 points are written, so n is capped at 127 to fit the 128-entry scratch. A segs of
        // 0 or less gives fewer than two points, and taperedRibbon then draws nothing.
        int n = Math.min(segs, ribbonXs.length - 1);
        for (int i = 0; i <= n; i++) {
            // u runs from 0 to 1 along the arc. The width is 0 at both ends and wPeak at u = 0.5;
            // at u = 0.25 it is about 0.65 wPeak.
            float u = (float) i / n;
            float ang = ang0 + (ang1 - ang0) * u;
            ribbonXs[i] = cx + (float) Math.cos(ang) * rx;
            ribbonYs[i] = cy + (float) Math.sin(ang) * ry;
            // Soft sine taper: narrow at the tips, full at the middle.
            ribbonWs[i] = wPeak * (float) Math.pow(Math.sin(u * Math.PI), 1.25);
        }
        taperedRibbon(ribbonXs, ribbonYs, ribbonWs, n + 1, rgb, a);
    }

    /**
     * Asymmetric crescent (sword-arc) ribbon. Width peaks at {@code peakU} of the angular span
     * (instead of a symmetric midpoint) and tapers to zero at both tips.
     */
    public void crescentArc(float cx, float cy, float rx, float ry,
                            float ang0, float ang1,
                            float wPeak, int rgb, float a, int segs,
                            float peakU, float rot) {
        if (a <= 0.004f || Math.abs(ang1 - ang0) < 0.02f) return;
        // Capped at 48 segments. total holds one outer and one inner vertex per point, so there
        // are at most 98 vertices.
        int n = Math.min(segs, 48);
        int total = (n + 1) * 2;
        float[] pxs = new float[total];
        float[] pys = new float[total];

        float cr = (float) Math.cos(rot);
        float sr = (float) Math.sin(rot);

        for (int i = 0; i <= n; i++) {
            float u = (float) i / n;
            float ang = ang0 + (ang1 - ang0) * u;
            float prof;
            // The rise reaches 1 exactly at u = peakU, and the fall starts from 1 there, so the
            // profile is continuous at the peak. Both ends are 0 to within rounding, giving
            // pointed tips.
            if (u < peakU) {
                // sharp rise
                prof = (float) Math.pow(Math.sin(u / peakU * Math.PI * 0.5), 1.4);
            } else {
                // softer fall
                prof = (float) Math.pow(Math.cos((u - peakU) / (1f - peakU) * Math.PI * 0.5), 0.7);
            }
            float ww = wPeak * prof;
            float ca = (float) Math.cos(ang);
            float sa = (float) Math.sin(ang);
            // Outer and inner edges in the ellipse-local frame: radii pushed out by 35% and in by 65% of the width.
            float ou = ca * (rx + ww * 0.35f);
            float ov = sa * (ry + ww * 0.35f);
            float iu = ca * (rx - ww * 0.65f);
            float iv = sa * (ry - ww * 0.65f);
            // Rotate by rot.
            pxs[i]           = cx + ou * cr - ov * sr;
            pys[i]           = cy + ou * sr + ov * cr;
            pxs[total-1 - i] = cx + iu * cr - iv * sr;
            pys[total-1 - i] = cy + iu * sr + iv * cr;
        }
        poly(pxs, pys, total, rgb, a);
    }

    /**
     * Fill every solid pixel of a sprite mask, placed where the given image is drawn (taking its
     * position, origin and scale into account) plus an offset.
     *
     * @param mask solid/empty mask of the sprite
     * @param img image whose placement and scale are used
     * @param rgb RGB triple for fill colour (low 24 bits interpreted as 0xRRGGBB)
     * @param a fill alpha multiplier in the range [0,1]
     * @param offX extra x offset in world units
     * @param offY extra y offset in world units
     */
    public void fillSpriteMask(SpriteMask mask, Image img, int rgb, float a, float offX, float offY) {
        if (mask == null || img == null || a <= 0.004f) return;

        float sx = Math.abs(img.scale.x);
        float sy = Math.abs(img.scale.y);
        if (sx <= 0.01f || sy <= 0.01f) return;

        // Top-left corner of the scaled image in world units.
        float left = img.x + img.origin.x * (1f - img.scale.x) + offX;
        float top  = img.y + img.origin.y * (1f - img.scale.y) + offY;
        fillSpriteMaskAt(mask, left, top, sx, sy, rgb, a);
    }

    /**
     * Fill every solid pixel of a sprite mask whose top-left corner is at {@code (left, top)} in
     * world units, with each mask cell scaled by {@code (sx, sy)}.
     *
     * @param mask solid/empty mask of the sprite
     * @param left left edge in world units
     * @param top top edge in world units
     * @param sx world width of one mask cell
     * @param sy world height of one mask cell
     * @param rgb RGB triple for fill colour (low 24 bits interpreted as 0xRRGGBB)
     * @param a fill alpha multiplier in the range [0,1]
     */
    public void fillSpriteMaskAt(SpriteMask mask, float left, float top, float sx, float sy, int rgb, float a) {
        if (mask == null || a <= 0.004f || sx <= 0.01f || sy <= 0.01f) return;

        float dw = mask.w * sx;
        float dh = mask.h * sy;

        // Snap bounding box to backing-canvas pixels (endpoints inclusive of any partially-covered pixel).
        int minX = Math.max(0, (int) Math.floor(tx(left)));
        // The - 1 after ceil keeps the last pixel the right edge enters but excludes a pixel that
        // starts exactly at that edge. For example, a right edge at backing x 10.0 stops at pixel
        // 9.
        int maxX = Math.min(w - 1, (int) Math.ceil(tx(left + dw)) - 1);
        int minY = Math.max(0, (int) Math.floor(ty(top)));
        int maxY = Math.min(h - 1, (int) Math.ceil(ty(top + dh)) - 1);
        if (minX > maxX || minY > maxY) return;

        for (int py = minY; py <= maxY; py++) {
            // Backing-pixel centre -> world point -> mask cell.
            float wy = oy + (py + 0.5f) / ppu;
            // Each backing pixel takes the single mask cell under its centre. There is no partial
            // coverage, so edges are hard.
            int my = (int)((wy - top) / sy);
            if (my < 0 || my >= mask.h) continue;
            int row = py * w;
            for (int pxI = minX; pxI <= maxX; pxI++) {
                float wx = ox + (pxI + 0.5f) / ppu;
                int mx = (int)((wx - left) / sx);
                if (mx < 0 || mx >= mask.w) continue;
                // The mask is row-major, mask.w cells per row.
                if (!mask.solid[my * mask.w + mx]) continue;
                blend(pxI, py, row + pxI, rgb, a);
            }
        }
    }

    /**
     * Simple separable box blur: H pass then V pass, repeated {@code passes} times. Runs on the
     * dirty bounds expanded by {@code passes} so content spread by the blur isn't clipped.
     * Skips work when the canvas is empty.
     */
    public void boxBlur(int passes) {
        if (passes <= 0 || !hasContent) return;
        if (dirtyMaxX < dirtyMinX || dirtyMaxY < dirtyMinY) return;

        // Allocated on first use and kept for later calls.
        if (blurTmp == null || blurTmp.length != px.length) blurTmp = new int[px.length];

        // Region to blur: the dirty rect expanded by one pixel per pass, clamped to the canvas.
        int bx0 = Math.max(0, dirtyMinX - passes);
        int bx1 = Math.min(w - 1, dirtyMaxX + passes);
        int by0 = Math.max(0, dirtyMinY - passes);
        int by1 = Math.min(h - 1, dirtyMaxY + passes);

        for (int p = 0; p < passes; p++) {
            // Horizontal pass (px -> tmp). Each row writes only cells in [bx0..bx1].
            for (int y = by0; y <= by1; y++) {
                int row = y * w;
                for (int x = bx0; x <= bx1; x++) {
                    // Neighbours outside the blur region read as zero. Pixels beyond the region
                    // are neither read nor written.
                    int c0 = (x > bx0) ? px[row + x - 1] : 0;
                    int c1 = px[row + x];
                    int c2 = (x < bx1) ? px[row + x + 1] : 0;
                    // An all-zero neighbourhood stays exactly zero. Empty areas therefore remain
                    // zero, and clear() still only needs the dirty rows.
                    if (c0 == 0 && c1 == 0 && c2 == 0) { blurTmp[row + x] = 0; continue; }
                    blurTmp[row + x] = mix3(c0, c1, c2);
                }
            }
            // Vertical pass (tmp -> px). Reads tmp rows y-1..y+1 which were set in the horizontal
            // pass we just ran.
            for (int y = by0; y <= by1; y++) {
                int row = y * w;
                int rUp = (y > by0) ? (y - 1) * w : -1;
                int rDn = (y < by1) ? (y + 1) * w : -1;
                for (int x = bx0; x <= bx1; x++) {
                    int c0 = (rUp >= 0) ? blurTmp[rUp + x] : 0;
                    int c1 = blurTmp[row + x];
                    int c2 = (rDn >= 0) ? blurTmp[rDn + x] : 0;
                    if (c0 == 0 && c1 == 0 && c2 == 0) { px[row + x] = 0; continue; }
                    px[row + x] = mix3(c0, c1, c2);
                }
            }
        }

        // Expand dirty rect to the blurred region.
        dirtyMinX = bx0; dirtyMaxX = bx1;
        dirtyMinY = by0; dirtyMaxY = by1;
    }

    // Precomputed reciprocals: RECIP_1020[s] ~= (1 << 32) / s, for s in [1..1020].
    // Lets mix3() do a multiply and >>>32 instead of a divide per channel.
    // The maximum possible aSum is 255 * 4 = 1020.
    private static final long[] RECIP_1020 = new long[1021];
    static {
        // Entry 0 stays 0; mix3 returns on aSum 0 before it would index it.
        for (int s = 1; s <= 1020; s++) {
            // Ceiling division.
            RECIP_1020[s] = ((1L << 32) + s - 1L) / s;
        }
    }

    /** Computes {@code (A0*V0 + 2*A1*V1 + A2*V2) / (A0 + 2*A1 + A2)} per channel, alpha {@code (A0 + 2*A1 + A2) / 4}. */
    private static int mix3(int c0, int c1, int c2) {
        // Kernel [1, 2, 1]. Colours are weighted by alpha so that transparent neighbours do not
        // pull the colour toward black; only alpha spreads. Example: an opaque red pixel between
        // two empty ones gives aSum 510, outA 127, and r stays 255.
        int a0 = (c0 >>> 24) & 0xFF, a1 = (c1 >>> 24) & 0xFF, a2 = (c2 >>> 24) & 0xFF;
        int aSum = a0 + (a1 << 1) + a2;
        if (aSum == 0) return 0;
        // aSum / 4 truncates. Three fully opaque pixels give 1020 / 4 = 255, the largest possible
        // alpha.
        int outA = aSum >>> 2;
        long inv = RECIP_1020[aSum];
        int rNum = ((c0 >> 16) & 0xFF) * a0 + (((c1 >> 16) & 0xFF) * a1 << 1) + ((c2 >> 16) & 0xFF) * a2;
        int gNum = ((c0 >> 8)  & 0xFF) * a0 + (((c1 >> 8)  & 0xFF) * a1 << 1) + ((c2 >> 8)  & 0xFF) * a2;
        int bNum = ( c0        & 0xFF) * a0 + ( ( c1       & 0xFF) * a1 << 1) + ( c2       & 0xFF) * a2;
        // floor((num * inv) / 2^32) via the high 32 bits.
        int r = (int) ((rNum * inv) >>> 32);
        int g = (int) ((gNum * inv) >>> 32);
        int b = (int) ((bNum * inv) >>> 32);
        return (outA << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Edge-darken / radial vignette over the whole canvas: no tint inside {@code rIn}, rising
     * with a smoothstep to {@code maxA} at {@code rOut} and beyond.
     */
    public void radialVignette(float cx, float cy, float rIn, float rOut,
                               int rgbDark, float maxA) {
        // This visits every pixel of the canvas, not just the dirty rect.
        if (maxA <= 0.004f || rOut <= rIn) return;

        float sx = tx(cx), sy = ty(cy);
        float rInPx = rIn * ppu, rOutPx = rOut * ppu;
        // span is at least 1 pixel, so a very thin ring does not divide by near zero. Example: rIn
        // 2 and rOut 4 at ppu 4 give span 8. A pixel 4 px past rIn has u 0.5 and alpha 0.5 maxA.
        float span = Math.max(1f, rOutPx - rInPx);

        for (int py = 0; py < h; py++) {
            float dy = (py + 0.5f) - sy;
            float dy2 = dy * dy;
            int row = py * w;
            for (int pxI = 0; pxI < w; pxI++) {
                float dx = (pxI + 0.5f) - sx;
                float d = (float) Math.sqrt(dx * dx + dy2);
                if (d <= rInPx) continue;
                float u = (d - rInPx) / span;
                if (u > 1f) u = 1f;
                // smoothstep falloff
                float a = maxA * (u * u * (3f - 2f * u));
                if (a > 0.004f) blend(pxI, py, row + pxI, rgbDark, a);
            }
        }
    }

    // ---------- easing helpers ----------

    public static float clamp(float t) { return t < 0f ? 0f : (t > 1f ? 1f : t); }

    /** Smoothstep easing: 3t^2-2t^3 */
    public static float smoothstep(float t) {
        t = clamp(t); return t * t * (3f - 2f * t);
    }

    /** Smoother-step easing: 6t^5-15t^4+10t^3 */
    public static float smootherstep(float t) {
        t = clamp(t);
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    /** Ease-out cubic: 1-(1-t)^3.  */
    public static float easeOut(float t) { t = clamp(t); float u = 1f - t; return 1f - u * u * u; }

    /** Ease-in quadratic: t^2.  */
    public static float easeIn(float t) { t = clamp(t); return t * t; }

    /** Ease-out-back overshoot. Subtle overshoot, ~1.08 at t = 0.6.  */
    public static float easeOutBack(float t) {
        t = clamp(t);
        // The curve is 0 at t = 0 (1 - 2.55 + 1.55) and 1 at t = 1; c1 sets the overshoot between
        // them.
        final float c1 = 1.55f, c3 = c1 + 1f;
        float u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /** Per-call deterministic hash. */
    public static float hash(int i, int k) { return PixelCanvas.hash(i, k); }

    /**
     * Smootherstep fade-in / fade-out envelope for a life-bounded particle. The fade-in covers
     * {@code fadeInFrac} of the life, the fade-out the rest.
     *
     * @param t            age (virtual) in seconds since birth.
     * @param lifeEnd      particle life in seconds.
     * @param fadeInFrac   fraction of {@code lifeEnd} spent fading in (0..1).
     * @return             envelope in [0..1].
     */
    public static float silkyLife(float t, float lifeEnd, float fadeInFrac) {
        // Returns 0 when t is at or before 0, when t is at or after the life, or when the life is
        // not positive.
        if (t <= 0f || t >= lifeEnd || lifeEnd <= 0f) return 0f;
        float u = t / lifeEnd;                // 0..1 normalized age
        // Both ramps equal 1 at u = fadeInFrac, so there is no flat hold and the envelope peaks at
        // that single point. Example: fadeInFrac 0.25 at u = 0.5 gives fin 1 and fout =
        // smootherstep(0.667) ≈ 0.79. The 0.0001 floors keep a fadeInFrac of 0 or 1 from dividing
        // by zero.
        float fin = smootherstep(u / Math.max(0.0001f, fadeInFrac));
        float fout = smootherstep((1f - u) / Math.max(0.0001f, 1f - fadeInFrac));
        return fin * fout;
    }

    /**
     * Windowed fade-in / fade-out envelope. Holds 0 outside {@code [t0, t1]}, fades in over the
     * first {@code fin} seconds, holds at 1, then fades out over the final {@code fout} seconds.
     * Is 0 at {@code t0}, 1 in the middle, 0 at {@code t1}.
     */
    public static float silkyEnv(float t, float t0, float t1, float fin, float fout) {
        if (t <= t0 || t >= t1) return 0f;
        // A fin or fout of 0 or less means no ramp on that side. If fin + fout exceeds t1 - t0,
        // the ramps overlap and the peak stays below 1.
        float aIn  = fin  > 0f ? smootherstep((t - t0) / fin) : 1f;
        float aOut = fout > 0f ? smootherstep((t1 - t) / fout) : 1f;
        return aIn * aOut;
    }

    /**
     * Smoothstep fade-in / fade-out envelope for a life-bounded particle. The fade-out is raised
     * to the power 1.15, making it slightly steeper.
     *
     * @param t            age (virtual) in seconds since birth
     * @param life         particle life in seconds
     * @param fadeInFrac   fraction of {@code life} spent fading in
     * @return             envelope in [0..1]
     */
    public static float lifeEnv(float t, float life, float fadeInFrac) {
        if (t <= 0f || t >= life || life <= 0f) return 0f;
        float u = t / life;                // 0..1 normalized age
        float fin = smoothstep(u / Math.max(0.0001f, fadeInFrac));
        float fout = smoothstep((1f - u)/ Math.max(0.0001f, 1f - fadeInFrac));
        // The power steepens the fade-out; for example, fout 0.5 becomes about 0.45.
        return fin * (float) Math.pow(fout, 1.15);
    }

    /**
     * Windowed fade-in / fade-out envelope. Holds 0 outside {@code [t0, t1]}, fades in over the
     * first {@code fin} time units, holds at 1, then fades out over the final {@code fout} time
     * units. Is 0 at {@code t0}, 1 in the middle, 0 at {@code t1}.
     */
    public static float windowEnv(float t, float t0, float t1, float fin, float fout) {
        if (t <= t0 || t >= t1) return 0f;
        // This uses smoothstep ramps, with the same rules for non-positive fin or fout and for
        // overlapping ramps as silkyEnv.
        float aIn  = fin  > 0f ? smoothstep((t - t0) / fin) : 1f;
        float aOut = fout > 0f ? smoothstep((t1 - t) / fout) : 1f;
        return aIn * aOut;
    }
}
