package com.obletra.shatteredpixeldungeon.weather.surface;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.Visual;

import java.util.Arrays;
import java.util.HashMap;

/** Weather layers drawn over a surface visual and kept in sync with it:
 *
 *  <ul>
 *    <li><b>Snow</b> sits on the surface's top silhouette in 3 thickness
 *        levels. Each level is a separate pre-baked texture; the current
 *        snow cover picks a level and fades the next one in over it.</li>
 *    <li><b>Wet</b> tints the surface's silhouette toward a cool shade and
 *        adds sparse sheen pixels on its top edge, weighted by the
 *        surface's own luma.</li>
 *  </ul>
 *
 *  The layer textures are generated once from the source sheet and cached
 *  by key. */
public class WeatherCoat {

    /**
     * Sets the length of the `snow` array and the scale in drawOver that maps the cover to a
     * level, so both change together.
     */
    private static final int SNOW_LEVELS = 3;

    /** Alpha above which a source pixel counts as part of the surface. */
    private static final int ALPHA_SOLID = 40;

    /**
     * Shared by every coat. Entries are reused only while TextureCache still holds the same key,
     * and destroy() never removes them.
     */
    private static final HashMap<String, SmartTexture> cache = new HashMap<>();

    /** The source asset and its frame size. */
    private final Object asset;
    /**
     * Frame size drives every generator. Sheet strips smaller than a whole frame get no snow or
     * sheen, but wetShade still covers them.
     */
    private final int frameW;
    private final int frameH;

    private Tilemap[] snow = new Tilemap[SNOW_LEVELS];
    private Tilemap wetShade;
    private Tilemap wetSheen;

    public WeatherCoat( Object asset, int frameW, int frameH ) {
        this.asset = asset;
        this.frameW = frameW;
        this.frameH = frameH;
    }

    /** Draws the weather layers synced to `base`. Call right AFTER the base
     *  visual draws, with the SAME frames. `frames`/`cols` are the frame as a
     *  little grid. No-op when `base` is null, hidden, or nearly faded out. */
    public void drawOver(Visual base, int[] frames, int cols) {
        if (base == null) return;
        if (!base.visible || base.am <= 0.05f) return;

        float coat = WeatherManager.snowCover();
        float wet  = WeatherManager.wetness();

        // Example: wet 0.8 and coat 0.25 give w = 0.8 * 0.5 = 0.4, so the shade alpha is base.am *
        // 0.12.
        if (wet > 0.05f && coat < 0.5f) {
            // Wetness fades out as snow cover reaches half.
            float w = Math.min(1f, wet) * (1f - coat * 2f);

            Tilemap shade = wetShade();
            if (shade != null) {
                sync(shade, base, frames, cols);
                shade.am = base.am * 0.30f * w;
                // The shade texture is white, so these multipliers alone set the tint colour.
                shade.rm = 0.10f; shade.gm = 0.16f; shade.bm = 0.26f;
                Blending.setNormalMode();
                shade.draw();
            }
            Tilemap sheen = wetSheen();
            if (sheen != null) {
                sync(sheen, base, frames, cols);
                sheen.am = base.am * 0.55f * w;
                Blending.setNormalMode();
                sheen.draw();
            }
        }
        if (coat > 0.03f) {
            // The cover picks a snow level; the fraction left over fades in
            // the next level on top.
            float s = Math.min(1f, coat) * SNOW_LEVELS;
            // Example: coat 0.5 gives s 1.5, lo 1, t 0.5. Coat 1 gives s 3, lo clamped to 2, and
            // no next level is drawn.
            int lo = Math.min(SNOW_LEVELS - 1, (int) s);
            float t = s - lo;
            // Level 0 fades in with the cover instead of appearing at once.
            drawSnow(lo, base, frames, cols, lo == 0 ? Math.min(1f, s * 1.5f) : 1f);
            if (lo + 1 < SNOW_LEVELS && t > 0.02f) {
                drawSnow(lo + 1, base, frames, cols, t);
            }
        }

        // Leaves normal blending set for whatever draws next.
        Blending.setNormalMode();
    }

    private void drawSnow(int level, Visual base, int[] frames, int cols, float alpha) {
        Tilemap tm = snowLayer(level);
        if (tm == null) return;
        sync(tm, base, frames, cols);
        tm.am = base.am * alpha;
        Blending.setNormalMode();
        tm.draw();
    }

    private void sync(Tilemap tm, Visual base, int[] frames, int cols) {
        tm.x = base.x;
        tm.y = base.y;
        tm.scale.set(base.scale);
        tm.origin.set(base.origin);
        tm.angle = base.angle;
        // Copying the transform and camera keeps each layer aligned with the base visual.
        tm.camera = base.camera();

        // A null `frames` keeps the previous mapping. Clones stop later edits to the caller's
        // array from matching the stored copy.
        if (frames != null) {
            int[] last = lastFrames.get(tm);
            if (last == null || !Arrays.equals(last, frames)) {
                tm.map(frames.clone(), cols);
                lastFrames.put(tm, frames.clone());
            }
        }
    }

    /** Per Tilemap, the frames currently mapped — avoids remapping every
     *  draw when the frames haven't changed. */
    private final HashMap<Tilemap, int[]> lastFrames = new HashMap<>();

    /** Snow colours (RGBA), from the top row down, plus the pile colour. */
    private static final int SNOW_TOP  = 0xF6FAFFFF;
    private static final int SNOW_MID  = 0xE2ECF8FF;
    private static final int SNOW_LOW  = 0xC8D6E8C8;
    private static final int SNOW_PILE = 0xF6FAFFE6;

    private Tilemap snowLayer(int level) {
        // A null texture is not remembered, so the build is retried on the next draw.
        if (snow[level] == null) {
            SmartTexture tx = texture("snow" + level);
            if (tx == null) return null;
            snow[level] = new LitTilemap(tx, new TextureFilm(tx, frameW, frameH));
        }
        return snow[level];
    }

    private Tilemap wetShade() {
        if (wetShade == null) {
            SmartTexture tx = texture("wetShade");
            if (tx == null) return null;
            wetShade = new LitTilemap(tx, new TextureFilm(tx, frameW, frameH));
        }
        return wetShade;
    }

    private Tilemap wetSheen() {
        if (wetSheen == null) {
            SmartTexture tx = texture("wetSheen");
            if (tx == null) return null;
            wetSheen = new LitTilemap(tx, new TextureFilm(tx, frameW, frameH));
        }
        return wetSheen;
    }

    /** A Tilemap drawn with the standard NoosaScript. */
    private static class LitTilemap extends Tilemap {
        LitTilemap(Object tx, TextureFilm film) { super(tx, film); }
        @Override protected NoosaScript script() { return NoosaScript.get(); }
    }

    /**
     * Only the tilemaps are released. The baked textures stay in `cache` for coats with the same
     * asset and frame size.
     */
    public void destroy() {
        for (int i = 0; i < snow.length; i++) {
            if (snow[i] != null) snow[i].destroy();
            snow[i] = null;
        }
        if (wetShade != null) wetShade.destroy();
        if (wetSheen != null) wetSheen.destroy();
        wetSheen = wetShade = null;
        lastFrames.clear();
    }

    // --- generated textures, built once per (kind, asset, frame size) ---

    private SmartTexture texture(String kind) {
        // The asset takes part through its string form, so assets with equal strings share
        // textures.
        String key = "WeatherCoat_" + kind + "_" + asset + "_" + frameW + "x" + frameH;
        synchronized (cache) {
            SmartTexture cached = cache.get(key);
            if (cached != null && TextureCache.contains(key)) return cached;

            SmartTexture base = TextureCache.get(asset);
            // Nothing is cached on failure, so a later call tries again.
            if (base == null || base.bitmap == null) return null;

            Pixmap src = base.bitmap;
            int w = src.getWidth();
            int h = src.getHeight();

            SmartTexture out = TextureCache.create(key, w, h);
            out.filter(Texture.NEAREST, Texture.NEAREST);

            Pixmap pm = out.bitmap;
            // Start from a fully transparent texture.
            pm.setBlending(Pixmap.Blending.None);
            pm.setColor(0);
            pm.fill();

            if (kind.startsWith("snow")) {
                // Reads the single digit after "snow", e.g. "snow2" gives 2. Levels above 9 would
                // not parse.
                genSnow(src, pm, w, h, kind.charAt(4) - '0');
            } else if (kind.equals("wetShade")) {
                genWetShade(src, pm, w, h);
            } else {
                genWetSheen(src, pm, w, h);
            }

            out.reload();

            cache.put(key, out);
            return out;
        }
    }

    private boolean solid(Pixmap src, int fx, int fy, int px, int py) {
        if (px < 0 || py < 0 || px >= frameW || py >= frameH) return false;
        // The low byte of an RGBA8888 pixel is alpha. Pixels outside the frame count as air, so a
        // frame's top row always has air above.
        return (src.getPixel(fx + px, fy + py) & 0xFF) > ALPHA_SOLID;
    }

    private static float luma(int rgba) {
        int r = (rgba >>> 24) & 0xFF;
        int g = (rgba >>> 16) & 0xFF;
        int b = (rgba >>> 8) & 0xFF;
        return (0.30f * r + 0.59f * g + 0.11f * b) / 255f;
    }

    /** Deterministic, coordinate-seeded noise in 0..1 — identical every
     *  rebuild. */
    private static float hash(int x, int y, int salt) {
        // Integer overflow wraps by design. The final mask gives 0..65535, scaled to 0..1
        // inclusive.
        int h = x * 374761393 + y * 668265263 + salt * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFF) / 65535f;
    }

    /** A top surface row (solid with air above) in frame column `px`, within
     *  3 rows of `py`. -1 when there is none. */
    private int surfaceNear(Pixmap src, int fx, int fy, int px, int py) {
        // Nearest row first, then alternating above and below.
        int[] order = { 0, -1, 1, -2, 2, -3, 3 };
        for (int d : order) {
            int y = py + d;
            // A row -1 above the frame counts as air, so a solid top row is a surface.
            if (solid(src, fx, fy, px, y) && !solid(src, fx, fy, px, y - 1)) {
                return y;
            }
        }
        return -1;
    }

    /**
     * Bakes one snow level. Snow is drawn on each top surface pixel (solid
     * with air above) whose neighbouring columns have a surface nearby,
     * reaching down up to `level + 1` rows, less on slopes and on some column
     * pairs. Flat spots on higher levels also get occasional piles one row
     * above the surface.
     */
    private void genSnow(Pixmap src, Pixmap pm, int w, int h, int level) {
        // Level 0 covers 1 row and level 2 up to 3 rows.
        final int maxDepth = 1 + level;
        for (int fy = 0; fy + frameH <= h; fy += frameH) {
            for (int fx = 0; fx + frameW <= w; fx += frameW) {
                for (int px = 0; px < frameW; px++) {
                    for (int py = 0; py < frameH; py++) {
                        if (!solid(src, fx, fy, px, py)) continue;
                        // Topmost solid only.
                        if (solid(src, fx, fy, px, py - 1)) continue;

                        int hl = surfaceNear(src, fx, fy, px - 1, py);
                        int hr = surfaceNear(src, fx, fy, px + 1, py);
                        // Columns 0 and frameW-1 never get snow, because one neighbour lies
                        // outside the frame.
                        if (hl < 0 || hr < 0) continue;

                        // No snow on steep slopes; thinner snow on gentle ones.
                        int slope = Math.max(Math.abs(hl - py), Math.abs(hr - py));
                        // surfaceNear searches only 3 rows, so slope is at most 3 and only 0..2
                        // pass.
                        if (slope >= 3) continue;

                        // Thickness varies per COLUMN pair, not per texel.
                        float lump = hash(fx + px / 2, fy, 13 + level);
                        // Example: level 2, slope 1 and a lump give 3 - 1 - 1 = 1 row.
                        int depth = maxDepth - slope - (lump < 0.3f ? 1 : 0);
                        if (depth <= 0) {
                            // Above level 0, gentle slopes keep at least one row.
                            if (slope > 1 || level <= 0) continue;
                            depth = 1;
                        }

                        for (int d = 0; d < depth; d++) {
                            int yy = py + d;
                            // Stops at the first air pixel, so snow never hangs below the
                            // silhouette.
                            if (!solid(src, fx, fy, px, yy)) break;
                            int col =
                                (d == 0)         ? SNOW_TOP :
                                (d == depth - 1) ? SNOW_LOW : SNOW_MID;
                            pm.drawPixel(fx + px, fy + py + d, col);
                        }

                        // Piles above flat spots, more frequent at higher levels.
                        if (level >= 1 && slope == 0 && py > 0 &&
                                hash(fx + px, fy + py, 21) < 0.25f * level) {
                            pm.drawPixel(fx + px, fy + py - 1, SNOW_PILE);
                        }
                    }
                }
            }
        }
    }

    /** The surface's silhouette in white, carrying the source's alpha; the
     *  tint is applied when drawing. */
    private void genWetShade(Pixmap src, Pixmap pm, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = src.getPixel(x, y) & 0xFF;
                if (a <= ALPHA_SOLID) continue;
                // White RGB carrying the source alpha. Pixels at or below ALPHA_SOLID stay
                // transparent.
                pm.drawPixel(x, y, 0xFFFFFF00 | a);
            }
        }
    }

    /** Sparse sheen pixels on the top edge of the surface. */
    private void genWetSheen(Pixmap src, Pixmap pm, int w, int h) {
        for (int fy = 0; fy + frameH <= h; fy += frameH) {
            for (int fx = 0; fx + frameW <= w; fx += frameW) {
                for (int py = 0; py < frameH; py++) {
                    for (int px = 0; px < frameW; px++) {
                        if (!solid(src, fx, fy, px, py)) continue;
                        if (solid(src, fx, fy, px, py - 1)) continue;

                        // Brighter pixels are more likely to get sheen.
                        float l = luma(src.getPixel(fx + px, fy + py));
                        // Chance is 0.05 at luma 0 and 0.45 at luma 1.
                        if (hash(fx + px, fy + py, 5) > 0.95f - l * 0.40f) {
                            pm.drawPixel(fx + px, fy + py, 0xCFE6FFC0);
                        }
                    }
                }
            }
        }
    }
}
