/*
 * Splits a view rectangle into axis-aligned quads of (x, y, width, height, alpha), so a dim
 * overlay can leave a hole that fades in between an inner and an outer distance. ellipse, rect or
 * noHole chooses the hole, build fills out and count, and alphaAt reads that same list back.
 * Outside the hole's bounding box, up to four large strips carry full dim. Inside it, each integer
 * cell is sampled with ramp: full cells are merged into horizontal runs, and partly faded cells
 * are emitted one at a time.
 */
package com.obletra.shatteredpixeldungeon.effects;

public class ScreenDimShape {

    public static final int NONE = 0, ELLIPSE = 1, RECT = 2, STRIDE = 5;

    public int hole = NONE;
    /**
     * ux, uy is the ellipse's unit axis and k scales distance across it; rx, ry, rw, rh describe
     * the rectangle hole.
     */
    public float cx, cy, ux = 1, uy = 0, k = 1, rx, ry, rw, rh, inner, outer;
    /**
     * Five floats per quad; put grows the array as needed.
     */
    public float[] out = new float[64 * STRIDE];
    public int count;

    public void noHole() { hole = NONE; }

    public void ellipse(float cx, float cy, float dirX, float dirY,
                        float acrossScale, float inner, float outer) {
        float len = (float) Math.hypot(dirX, dirY);
        // A zero-length direction falls back to the x axis.
        if (len < 1e-6f) { dirX = 1; dirY = 0; len = 1; }
        hole = ELLIPSE;
        this.cx = cx; this.cy = cy;
        ux = dirX / len; uy = dirY / len;
        // k and the outer distance are kept just above their floors so that ramp never divides by
        // zero.
        k = Math.max(0.001f, acrossScale);
        this.inner = inner;
        this.outer = Math.max(inner + 0.001f, outer);
    }

    public void circle(float cx, float cy, float inner, float outer) {
        ellipse(cx, cy, 1, 0, 1, inner, outer);
    }

    public void rect(float x, float y, float w, float h, float inner, float outer) {
        hole = RECT;
        rx = x; ry = y;
        rw = Math.max(0, w); rh = Math.max(0, h);
        this.inner = inner;
        this.outer = Math.max(inner + 0.001f, outer);
    }

    /**
     * Returns 0 within the inner distance, 1 beyond the outer distance, and a linear value between
     * them. For example, with inner 10 and outer 20, a point 15 away gives 0.5. With no hole,
     * every point returns 1.
     */
    public float ramp(float x, float y) {
        float d;
        switch (hole) {
            case ELLIPSE: {
                float wx = x - cx, wy = y - cy;
                // Rotates the point into the ellipse's frame; a k above 1 makes the hole narrower
                // across the axis.
                float along = wx * ux + wy * uy;
                float across = -wx * uy + wy * ux;
                d = (float) Math.hypot(along, across * k);
                break;
            }
            case RECT: {
                // Distance outside the rectangle on each axis, or 0 inside it.
                float ex = Math.max(Math.max(rx - x, x - (rx + rw)), 0);
                float ey = Math.max(Math.max(ry - y, y - (ry + rh)), 0);
                d = (float) Math.hypot(ex, ey);
                break;
            }
            default: return 1;
        }
        float r = (d - inner) / (outer - inner);
        return r < 0 ? 0 : (r > 1 ? 1 : r);
    }

    public int build(float viewL, float viewT, float viewR, float viewB, float dim) {
        count = 0;
        // Zero, negative or NaN dim, or an empty view, yields no quads.
        if (!(dim > 0) || viewR <= viewL || viewB <= viewT) return 0;
        if (dim > 1) dim = 1;

        int bx0, bx1, by0, by1;
        if (hole == ELLIPSE) {
            // Adds one unit of padding beyond outer. The extents are those of an ellipse with
            // half-axes R along the axis and R / k across it, and bx1 and by1 are exclusive
            // bounds.
            float R = outer + 1;
            float ex = (float) Math.hypot(R * ux, R / k * uy);
            float ey = (float) Math.hypot(R * uy, R / k * ux);
            bx0 = (int) Math.floor(cx - ex); bx1 = (int) Math.ceil(cx + ex) + 1;
            by0 = (int) Math.floor(cy - ey); by1 = (int) Math.ceil(cy + ey) + 1;
        } else if (hole == RECT) {
            bx0 = (int) Math.floor(rx - outer - 1); bx1 = (int) Math.ceil(rx + rw + outer + 1) + 1;
            by0 = (int) Math.floor(ry - outer - 1); by1 = (int) Math.ceil(ry + rh + outer + 1) + 1;
        } else {
            put(viewL, viewT, viewR - viewL, viewB - viewT, dim);
            return count;
        }

        int vl = (int) Math.floor(viewL), vt = (int) Math.floor(viewT);
        int vr = (int) Math.ceil(viewR), vb = (int) Math.ceil(viewB);
        bx0 = Math.max(bx0, vl); by0 = Math.max(by0, vt);
        bx1 = Math.min(bx1, vr); by1 = Math.min(by1, vb);
        // If the hole's box falls entirely outside the view, the whole view is dimmed with a
        // single quad.
        if (bx1 <= bx0 || by1 <= by0) {
            put(viewL, viewT, viewR - viewL, viewB - viewT, dim);
            return count;
        }

        // Top and bottom strips span the full width, while left and right strips cover only the
        // box's rows, so no two strips overlap.
        if (by0 > viewT) put(viewL, viewT, viewR - viewL, by0 - viewT, dim);
        if (viewB > by1) put(viewL, by1, viewR - viewL, viewB - by1, dim);
        if (bx0 > viewL) put(viewL, by0, bx0 - viewL, by1 - by0, dim);
        if (viewR > bx1) put(bx1, by0, viewR - bx1, by1 - by0, dim);

        for (int y = by0; y < by1; y++) {
            int runStart = -1;
            for (int x = bx0; x < bx1; x++) {
                // Each cell is sampled at its top-left integer corner.
                float r = ramp(x, y);
                if (r >= 1) {
                    if (runStart < 0) runStart = x;
                } else {
                    if (runStart >= 0) {
                        put(runStart, y, x - runStart, 1, dim);
                        runStart = -1;
                    }
                    // Cells with ramp 0 are left empty, which forms the clear centre of the hole.
                    if (r > 0) put(x, y, 1, 1, dim * r);
                }
            }
            if (runStart >= 0) put(runStart, y, bx1 - runStart, 1, dim);
        }
        return count;
    }

    private void put(float x, float y, float w, float h, float a) {
        int p = count * STRIDE;
        if (p + STRIDE > out.length) {
            // Doubles capacity and copies the existing quads across.
            float[] n = new float[out.length * 2];
            System.arraycopy(out, 0, n, 0, out.length);
            out = n;
        }
        out[p] = x; out[p + 1] = y; out[p + 2] = w; out[p + 3] = h; out[p + 4] = a;
        count++;
    }

    /**
     * Returns the alpha of the last quad that contains the point, or 0 if none does. Quads from
     * build do not overlap, so at most one matches.
     */
    public float alphaAt(float px, float py) {
        float a = 0;
        for (int i = 0; i < count; i++) {
            int p = i * STRIDE;
            if (px >= out[p] && px < out[p] + out[p + 2]
                    && py >= out[p + 1] && py < out[p + 1] + out[p + 3]) {
                a = out[p + 4];
            }
        }
        return a;
    }
}
