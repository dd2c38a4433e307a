package com.obletra.shatteredpixeldungeon.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.util.HashMap;

/**
 * Extra segment of an HP bar, drawn as one image per row so each row can be clipped
 * to the bar asset's shape.
 */
public class HpExtraBar extends Group {

    public enum Kind { HP, GOLD, FROST, SHIELD, DOT }

    // ── Per-asset shape model, measured from the bar asset (128x9 large / 50x4 small):
    // for each row the opaque span [start,end), a shift for slanted bars, and a
    // brightness factor relative to the mean of all rows.
    static final class Shape {
        final int W, H, srcY, shieldY;
        final int[] start, end, off;  // opaque span per row, and rightward shift per row
        final float[] shade;          // per-row brightness vs the bar's mean, for shading
        Shape(int W, int H, int srcY, int shieldY) {
            this.W = W; this.H = H; this.srcY = srcY; this.shieldY = shieldY;
            start = new int[H]; end = new int[H]; off = new int[H]; shade = new float[H];
        }
    }
    private static final HashMap<String, Shape> SHAPES = new HashMap<>();

    /**
     * Synchronized because SHAPES is a plain HashMap shared by all bars.
     */
    static synchronized Shape shape(String asset, boolean large) {
        // cached per (asset, size) so the large and small bars each get their own table
        final String key = asset + (large ? "#L" : "#S");
        Shape sh = SHAPES.get(key);
        if (sh != null) return sh;

        final int W = large ? 128 : 50, H = large ? 9 : 4;
        // HP fill sprite row (srcY) and shield bar sprite row (shieldY) in the asset
        sh = new Shape(W, H, large ? 103 : 36, large ? 112 : 40);

        Pixmap pm = TextureCache.getBitmap(asset);
        float[] lum = new float[H];
        float sum = 0;
        for (int y = 0; y < H; y++) {
            int s = -1, e = -1; float l = 0; int n = 0;
            for (int x = 0; x < W; x++) {
                // Pixmap pixels are RGBA8888, so the low byte is alpha and any nonzero alpha
                // counts as opaque. With no bitmap every pixel reads as opaque white, giving
                // full-width rows.
                int c = pm == null ? 0xFFFFFFFF : pm.getPixel(x, sh.srcY + y);
                if ((c & 0xFF) != 0) {
                    if (s < 0) s = x;
                    e = x + 1;
                    // Luma weights 0.3/0.59/0.11 applied to red, green and blue.
                    l += 0.3f * ((c >>> 24) & 0xFF) + 0.59f * ((c >>> 16) & 0xFF) + 0.11f * ((c >>> 8) & 0xFF);
                    n++;
                }
            }
            if (s < 0) { s = 0; e = W; } // empty row: fall back to the full width
            sh.start[y] = s; sh.end[y] = e;
            // A row with no opaque pixels gets a neutral 128.
            lum[y] = n > 0 ? l / n : 128;
            sum += lum[y];
        }
        if (pm != null) pm.dispose();

        // the bar counts as slanted when row ends never increase downward and drop by at least 2px overall
        boolean slew = sh.end[H - 1] <= sh.end[0] - 2;
        // Any row whose end grows downward cancels the slant.
        for (int y = 0; y < H - 1 && slew; y++) if (sh.end[y + 1] > sh.end[y]) slew = false;

        float mean = sum / H;
        for (int y = 0; y < H; y++) {
            // each row shifts by how far its end lies left of the top row's end
            sh.off[y] = slew ? sh.end[0] - sh.end[y] : 0;
            // Shading is limited to 28% either side of the mean.
            sh.shade[y] = Math.max(0.72f, Math.min(1.28f, lum[y] / mean));
        }
        SHAPES.put(key, sh);
        return sh;
    }

    private final Shape sh;
    private final Image[] rows;
    private final int srcY0;          // asset row of row 0 (HP/DOT: shape.srcY; SHIELD: shape.shieldY; GOLD/FROST: 0)
    private final int[] rowStart, rowEnd; // last-applied frame span per row; -1 forces re-frame

    // ── last applied range: skip the update when nothing changed
    private float lastBx = Float.NaN, lastBy = Float.NaN;
    private int lastA = Integer.MIN_VALUE, lastB = Integer.MIN_VALUE;

    public HpExtraBar( Kind kind, boolean large, String asset ) {
        sh = shape(asset, large);

        // texture and source row per kind: GOLD/FROST use a generated band,
        // SHIELD the asset's shield row, the rest the asset's HP row
        final Object tex;
        final int srcY;
        switch (kind) {
            case GOLD:   tex = generated(kind, asset, sh, large); srcY = 0;               break;
            case FROST:  tex = generated(kind, asset, sh, large); srcY = 0;               break;
            case SHIELD: tex = asset;                              srcY = sh.shieldY;      break;
            default:     tex = asset;                              srcY = sh.srcY;         break;
        }
        srcY0 = srcY;

        rows = new Image[sh.H];
        rowStart = new int[sh.H]; rowEnd = new int[sh.H];
        for (int y = 0; y < sh.H; y++) {
            // a minimal 1-wide frame; setRange sets the real frame
            rows[y] = new Image( tex, 0, srcY + y, 1, 1 );
            rows[y].visible = false;
            rowStart[y] = -1; rowEnd[y] = -1;   // first setRange always sets the real frame
            add( rows[y] );
        }
        // Shield rows are half transparent.
        if (kind == Kind.SHIELD) alpha(0.5f);
    }

    // Shows columns [a,b) of the bar at (bx,by), each row clipped to the shape's span.
    public void setRange( float bx, float by, int a, int b ) {
        // hide when the range is empty
        if (b <= a) {
            // Since the skip check below requires visible, the next non-empty range after hiding
            // is always reapplied.
            if (visible) { visible = false; lastA = a; lastB = b; }
            return;
        }
        // skip when nothing changed
        if (visible && bx == lastBx && by == lastBy && a == lastA && b == lastB) return;
        visible = true;
        lastBx = bx; lastBy = by; lastA = a; lastB = b;

        for (int y = 0; y < sh.H; y++) {
            Image r = rows[y];
            // shift the range by the row's offset and clip it to the row's span [start..end)
            int s = Math.max(a - sh.off[y], sh.start[y]);
            int e = Math.min(b - sh.off[y], sh.end[y]);
            if (e <= s) { r.visible = false; continue; } // nothing of this row in range → hide it
            r.visible = true;
            // only re-frame when the row's span actually changed
            if (rowStart[y] != s || rowEnd[y] != e) {
                rowStart[y] = s; rowEnd[y] = e;
                // rowStart/rowEnd mirror the current frame, so it is rebuilt only when the span
                // moves.
                r.frame( s, srcY0 + y, e - s, 1 );
            }
            r.x = bx + s;
            r.y = by + y;
        }
    }

    public void alpha( float a ) {
        for (Image r : rows) r.alpha( a );
    }

    /** Applies a hard-light tint of {@code color} to every row. */
    public void hardlight( int color ) {
        for (Image r : rows) r.hardlight( color );
    }

    // ── Generated bands (GOLD / FROST): cached per kind, asset and size; the noise is
    // deterministic (hash), never time-based.

    private static SmartTexture generated( Kind kind, String asset, Shape sh, boolean large ) {
        // The key holds kind, asset and size, so each combination gets one texture, reused from
        // TextureCache afterwards.
        final String key = "hpextra:" + kind + ":" + asset + (large ? ":L" : ":S");
        if (TextureCache.contains(key)) return TextureCache.get(key);
        final SmartTexture tx = TextureCache.create(key, sh.W, sh.H);
        final Pixmap pm = tx.bitmap;
        // Under the default source-over blending, drawPixel would blend translucent frost pixels
        // into the blank bitmap instead of storing their alpha.
        pm.setBlending(Pixmap.Blending.None);
        for (int x = 0; x < sh.W; x++)
            for (int y = 0; y < sh.H; y++) {
                // ARGB int -> RGBA8888 int for drawPixel
                final int argb = kind == Kind.GOLD ? gold(x, y, sh) : frost(x, y, sh);
                // Example: 0xFFE2A622 becomes 0xE2A622FF.
                pm.drawPixel(x, y, (argb << 8) | (argb >>> 24));
            }
        // Nearest filtering keeps generated pixels sharp when scaled.
        tx.filter(Texture.NEAREST, Texture.NEAREST);
        return tx;
    }

    private static int argb( float a, int r, int g, int b ) {
        // Alpha is clamped to [0,1] before scaling, e.g. 0.91 gives 232.
        final int ai = Math.round(Math.max(0, Math.min(1, a)) * 255);
        return (ai << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }
    private static int clamp( int v ) { return Math.max(0, Math.min(255, v)); }
    private static int[] mix( int[] a, int[] b, float t ) {
        return new int[]{ Math.round(a[0] + (b[0] - a[0]) * t),
                Math.round(a[1] + (b[1] - a[1]) * t),
                Math.round(a[2] + (b[2] - a[2]) * t) };
    }
    private static int[] mul( int[] c, float f ) {
        return new int[]{ clamp(Math.round(c[0] * f)), clamp(Math.round(c[1] * f)), clamp(Math.round(c[2] * f)) };
    }

    // GOLD — flat gold tone shaded per row by shape.shade, with sparse bright specks
    private static int gold( int x, int y, Shape sh ) {
        final float knock = sh.shade[y];
        int[] c = mul( new int[]{226, 166, 34}, knock );          // flat gold tone
        // Only pixels whose hash exceeds 0.97 shine, blended 60% toward pale yellow.
        if (hash(x, y, 21) > 0.97f)                               // sparse shine
            c = mix(c, new int[]{255, 248, 210}, 0.6f);
        return argb(1f, c[0], c[1], c[2]);
    }

    // FROST — noisy icy blue, lighter spots more opaque, white flecks and crack lines
    private static int frost( int x, int y, Shape sh ) {
        final int H = sh.H;
        final float sc = H >= 9 ? 4f : 2.5f;           // noise scaled to the bar height
        // The weights sum to 1, so n stays in [0,1] and t in [-0.8,0.8]. Example: n 0.75 gives t
        // 0.4 and alpha 0.91.
        final float n = 0.5f * vnoise(x, y, sc) + 0.3f * vnoise(x + 50, y, sc / 2f) + 0.2f * hash(x, y, 7);
        final float t = (n - 0.5f) * 1.6f;            // signed: + lighter, - darker
        int[] c = {170, 222, 246};                    // frozen-blue base
        float a = 0.85f;                              // base is slightly see-through
        if (t > 0) { c = mix(c, new int[]{245, 253, 255}, Math.min(t, 1f)); a = 0.85f + 0.15f * Math.min(t, 1f); } // lighter → more opaque
        else       { c = mix(c, new int[]{70, 130, 180},  Math.min(-t * .7f, 1f)); }
        c = mul(c, sh.shade[y]);                      // per-row shading
        // Flecks return before cracks and ignore row shading and the base alpha.
        if (hash(x, y, 11) > 0.975f) return argb(1f, 255, 255, 255); // sparse white flecks
        // crack lines, never on the top or bottom row
        if (y > 0 && y < H - 1 && crackAt(x, y, sh.W, H)) { c = mix(c, new int[]{255, 255, 255}, 0.65f); a = 1f; } // crack = solid
        return argb(a, c[0], c[1], c[2]);
    }

    // deterministic crack map, built once per bar size: a jagged line along the bar,
    // with occasional short diagonal branches on the large bar
    private static boolean[][] crackSmall, crackLarge;
    private static boolean crackAt( int x, int y, int W, int H ) {
        // The map is cached by height class only, so the first W seen for each class fixes its
        // width. Shapes always pair 9 rows with 128 columns and 4 rows with 50.
        boolean[][] m = H >= 9 ? crackLarge : crackSmall;
        if (m == null) {
            // Two spare columns leave room for branches written up to two columns past the last x.
            m = new boolean[W + 3][H];
            if (H < 9) {
                int cy = 1;                       // single line switching between rows 1 and 2
                for (int i = 0; i < W; i++) {
                    // 3 - cy flips the line between rows 1 and 2.
                    if (hash(i, 0, 5) > 0.7f) cy = 3 - cy;
                    m[i][cy] = true;
                }
            } else {
                int cy = H / 2;                   // line wandering up and down from the middle row
                for (int i = 0; i < W; i++) {
                    final float r = hash(i, 1, 5);
                    // Keeps cy within [2, H-3], rows 2–6 on a 9-row bar.
                    if (r < 0.3f && cy > 2) cy--; else if (r > 0.7f && cy < H - 3) cy++;
                    m[i][cy] = true;
                    if (hash(i, 2, 5) > 0.93f) {  // occasional 2-px diagonal branch
                        // A branch heads toward the middle row. The bounds check drops pixels that
                        // would land on the top or bottom row.
                        int by = cy; final int dy = cy > H / 2 ? -1 : 1;
                        for (int k = 1; k <= 2; k++) { by += dy; if (by > 0 && by < H - 1) m[i + k][by] = true; }
                    }
                }
            }
            if (H >= 9) crackLarge = m; else crackSmall = m;
        }
        // Columns beyond the map read as no crack.
        return x < m.length && m[x][y];
    }

    /** Deterministic hash in [0,1] of an integer lattice point + seed. */
    static float hash( int x, int y, int s ) {
        // Arithmetic is masked to 32 bits. The low 16 bits divided by 65535 give [0,1] inclusive.
        long n = ((x * 374761393L) + (y * 668265263L) + (s * 1442695041L)) & 0xFFFFFFFFL;
        n = ((n ^ (n >>> 13)) * 1274126177L) & 0xFFFFFFFFL;
        n = n ^ (n >>> 16);
        return ((int) (n & 0xFFFF)) / 65535f;
    }

    /** Smooth value-noise in [0,1]: bilinear-interpolated lattice hash at scale sc. */
    static float vnoise( float x, float y, float sc ) {
        final float gx = x / sc, gy = y / sc;
        // Inputs here are never negative, so the int cast acts as floor.
        final int x0 = (int) gx, y0 = (int) gy;
        final float fx = gx - x0, fy = gy - y0;
        final float a = hash(x0,     y0,     0), b = hash(x0 + 1, y0,     0);
        final float c = hash(x0,     y0 + 1, 0), d = hash(x0 + 1, y0 + 1, 0);
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }
}
