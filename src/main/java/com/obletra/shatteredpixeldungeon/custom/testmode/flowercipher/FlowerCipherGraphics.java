/*
 * Turns the cipher's 15 vector glyphs into pixels in two forms. One is a strip of 64×64 item
 * frames kept in the engine's texture cache. The other is a single-row font atlas, wrapped in
 * libGDX BitmapFonts that are cached per pixel size. Both forms rasterize each glyph into a float
 * RGBA accumulator through renderGlyphTight or renderGlyphExact, which split it into capsules and
 * dots for drawSegment and drawCircle; blendPixel colours each covered pixel with a style gradient
 * and composites it, and writeBufToPixmap quantizes the result into a Pixmap. The atlas texture,
 * its glyph position tables and the font cache are shared static state, so getFont always calls
 * ensureFontAtlas before touching the cache.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.TextureFilm;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Flower Cipher 的图形与字体资源层：
 * <ul>
 *   <li>{@link #itemFilm()}：15 枚字形各自栅格化为 64×64 的物品贴图；</li>
 *   <li>{@link #getFont(int)}：基于矢量字形库栅格化的 {@link BitmapFont}，按字号缓存。</li>
 * </ul>
 *
 * <p>字形在 Java 中以抗锯齿方式渲染到一张 atlas 上，再通过 BitmapFont 贴字。</p>
 */
public final class FlowerCipherGraphics {

    /** 单枚物品 cell 边长（像素）。 */
    public static final int ITEM_TILE = 64;

    /** 字体 atlas 中单 cell 高度（像素）。BitmapFont 实际展示时会按 size 缩放。 */
    private static final int FONT_CELL_H = 32;

    /**
     * Key the item strip is stored under in TextureCache; itemTexture checks it first, so the
     * strip is rendered only while no entry with this key exists.
     */
    private static final String ITEM_TEX_KEY = "flowercipher:items_64x64";

    /**
     * Built lazily by itemFilm; frame g of the film shows glyph g, because itemTexture places
     * glyph g at x = g * 64.
     */
    private static TextureFilm itemFilm;

    /**
     * Null until the first ensureFontAtlas call, and replaced whenever its GL handle reads zero.
     */
    private static Texture fontGdxTexture;
    /**
     * Left edge of each glyph in the atlas, indexed by glyph number; filled together with
     * fontGlyphW and read by setGlyphForChar.
     */
    private static int[] fontGlyphX;
    private static int[] fontGlyphW;
    /**
     * Keyed by the clamped pixel size; every font here draws from fontGdxTexture, so the map must
     * be cleared whenever that texture is replaced.
     */
    private static final HashMap<Integer, BitmapFont> FONT_CACHE = new HashMap<>();

    private FlowerCipherGraphics() {}

    // ================================================================
    // Items
    // ================================================================

    public static synchronized SmartTexture itemTexture() {
        // An existing entry is returned as is and nothing is redrawn.
        if (TextureCache.contains(ITEM_TEX_KEY)) {
            return TextureCache.get(ITEM_TEX_KEY);
        }
        // Fifteen tiles in one row gives a 960×64 strip.
        SmartTexture tx = TextureCache.create(ITEM_TEX_KEY, ITEM_TILE * 15, ITEM_TILE);
        tx.filter(com.watabou.glwrap.Texture.LINEAR, com.watabou.glwrap.Texture.LINEAR);
        Pixmap pm = tx.bitmap;
        // With blending off, drawPixel stores the computed colour and alpha verbatim instead of
        // compositing them onto the Pixmap.
        pm.setBlending(Pixmap.Blending.None);
        // 15 枚物品，直接按 g 顺序画
        float[] buf = new float[ITEM_TILE * ITEM_TILE * 4];
        // One accumulator serves every glyph and is zeroed on each pass, because blendPixel
        // composites onto whatever the buffer already holds.
        for (int g = 0; g < 15; g++) {
            Arrays.fill(buf, 0f);
            FlowerGlyphVectors.GlyphDef def = FlowerGlyphVectors.get(g);
            // A 3.5px margin leaves a 57×57 area for the glyph, and strokes are never thinner than
            // 1.6px.
            renderGlyphTight(def, buf, ITEM_TILE, ITEM_TILE, 3.5f, 1.6f);
            // Glyph g is copied to x = g * 64, so glyph 14 starts at x 896.
            writeBufToPixmap(buf, pm, g * ITEM_TILE, 0, ITEM_TILE, ITEM_TILE);
        }
        return tx;
    }

    public static synchronized TextureFilm itemFilm() {
        if (itemFilm == null) {
            itemFilm = new TextureFilm(itemTexture(), ITEM_TILE, ITEM_TILE);
        }
        return itemFilm;
    }

    // ================================================================
    // Font (anti-aliased bitmap glyphs)
    // ================================================================

    private static synchronized void ensureFontAtlas() {
        // A zero handle means the GL texture is gone; rebuild it.
        if (fontGdxTexture != null
                && fontGdxTexture.getTextureObjectHandle() != 0) {
            // The texture is live, so the atlas, both glyph tables and every cached font are still
            // valid.
            return;
        }
        // Stale wrapper with a dead handle — drop cache entries referencing it.
        if (fontGdxTexture != null) {
            // Fonts already built point at the old texture, so the cache is emptied along with it.
            fontGdxTexture.dispose();
            fontGdxTexture = null;
            FONT_CACHE.clear();
        }

        // Lay out all 15 glyphs horizontally on a single atlas
        fontGlyphX = new int[15];
        fontGlyphW = new int[15];
        // A 2px gap separates neighbouring cells, so linear filtering at a cell's edge does not
        // sample the next glyph.
        int pad = 2;
        int totalW = 0;
        for (int g = 0; g < 15; g++) {
            FlowerGlyphVectors.GlyphDef def = FlowerGlyphVectors.get(g);
            float aspect = def.vbWidth / def.vbHeight;
            // Cell width follows the glyph's viewbox aspect at a height of 32px, with a floor of
            // 10px. Aspect 0.5 gives 16; aspect 0.2 gives 6, which is raised to 10.
            int w = Math.max(10, Math.round(FONT_CELL_H * aspect));
            fontGlyphX[g] = totalW;
            fontGlyphW[g] = w;
            // totalW ends as the sum of all widths plus 2px per glyph, including one trailing gap
            // after the last glyph.
            totalW += w + pad;
        }
        // Build pixmap with alpha; render each glyph with the anti-aliased
        // gradient-fill renderer.
        Pixmap pm = new Pixmap(totalW, FONT_CELL_H, Pixmap.Format.RGBA8888);
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(0, 0, 0, 0);
        // Filling with transparent black matters because writeBufToPixmap skips zero-alpha pixels,
        // leaving the gaps and untouched areas as this fill.
        pm.fill();
        for (int g = 0; g < 15; g++) {
            int cw = fontGlyphW[g];
            // Each glyph gets a fresh buffer sized to its own cell, so no clearing is needed.
            float[] buf = new float[cw * FONT_CELL_H * 4];
            FlowerGlyphVectors.GlyphDef def = FlowerGlyphVectors.get(g);
            // The atlas uses a 1px minimum stroke, thinner than the item tiles' 1.6px.
            renderGlyphExact(def, buf, cw, FONT_CELL_H, 1.0f);
            writeBufToPixmap(buf, pm, fontGlyphX[g], 0, cw, FONT_CELL_H);
        }
        fontGdxTexture = new Texture(pm);
        fontGdxTexture.setFilter(
                Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The Texture is created from the Pixmap above, after which the Pixmap's memory is
        // released.
        pm.dispose();
    }

    public static synchronized BitmapFont getFont(int pixelSize) {
        // Sizes below 6 are raised to 6, so getFont(0) and getFont(6) return the same cached font.
        if (pixelSize < 6) pixelSize = 6;
        // Must run before the cache lookup, because a rebuild clears the cache and would otherwise
        // leave a font pointing at a disposed texture.
        ensureFontAtlas();
        BitmapFont cached = FONT_CACHE.get(pixelSize);
        if (cached != null) return cached;

        BitmapFont.BitmapFontData data = new BitmapFont.BitmapFontData();
        // Flipped data uses y-down coordinates, which matches glyph cells read from the atlas top
        // at srcY 0.
        data.flipped = true;
        // All metrics are in atlas pixels, based on the 32px cell; setScale below converts them to
        // the requested size.
        data.lineHeight = FONT_CELL_H;
        data.capHeight = 24f;
        // An ascent of 3.2 atlas pixels, negated as flipped data expects.
        data.ascent = -FONT_CELL_H * 0.1f;
        data.descent = 0;
        data.down = FONT_CELL_H;
        data.spaceXadvance = 7f;

        // The space glyph has no pixels and contributes only its 7px advance, before scaling.
        BitmapFont.Glyph space = new BitmapFont.Glyph();
        space.id = 32;
        space.srcX = 0; space.srcY = 0;
        space.width = 0; space.height = 0;
        space.xadvance = 7;
        data.setGlyph(32, space);

        // '0'-'9' -> glyphs 0..9, 'A'-'E' -> glyphs 10..14 (both cases)
        String tokens = "0123456789ABCDE";
        // Each character in tokens maps to the glyph at its own index. Letters are also registered
        // in lower case, so 'b' and 'B' both draw glyph 11.
        for (int g = 0; g < 15; g++) {
            char tok = tokens.charAt(g);
            setGlyphForChar(data, tok, g);
            if (tok >= 'A' && tok <= 'E') {
                setGlyphForChar(data, Character.toLowerCase(tok), g);
            }
        }
        // Unknown characters fall back to the 'C' glyph
        data.missingGlyph = data.getGlyph('C');

        // For example, pixelSize 16 gives scale 0.5, so a 24px-wide cell advances (24 + 2) * 0.5 =
        // 13 screen pixels.
        float scale = pixelSize / (float) FONT_CELL_H;
        data.setScale(scale);

        // The region spans the whole atlas, so each glyph's srcX and srcY act as absolute atlas
        // positions.
        TextureRegion region = new TextureRegion(fontGdxTexture);
        BitmapFont font = new BitmapFont(data, region, false);
        // Fonts do not own the atlas, so disposing one font does not invalidate the others cached
        // for different sizes.
        font.setOwnsTexture(false);
        FONT_CACHE.put(pixelSize, font);
        return font;
    }

    private static void setGlyphForChar(BitmapFont.BitmapFontData data,
                                        char ch, int gIdx) {
        BitmapFont.Glyph gl = new BitmapFont.Glyph();
        gl.id = ch;
        gl.srcX = fontGlyphX[gIdx];
        gl.srcY = 0;
        gl.width = fontGlyphW[gIdx];
        gl.height = FONT_CELL_H;
        gl.xoffset = 0;
        gl.yoffset = 0;
        // The extra 2px in the advance matches the 2px gap that ensureFontAtlas leaves between
        // cells.
        gl.xadvance = fontGlyphW[gIdx] + 2;
        data.setGlyph(ch, gl);
    }

    // ================================================================
    // Rendering core: anti-aliased strokes and dots via coverage blending.
    // Output float buffer: [r, g, b, a] per pixel, RGBA order, each in 0..1.
    // ================================================================

    /**
     * Maps the glyph's normalized coordinates onto the target rect with a 1px
     * pad. Stroke width comes from each stroke's widthNorm scaled by the rect
     * height, at least minStrokePx. Used by the bitmap font atlas.
     */
    private static void renderGlyphExact(FlowerGlyphVectors.GlyphDef def,
                                         float[] buf, int w, int h,
                                         float minStrokePx) {
        // With a 1px inset, normalized 0 maps to pixel 1 and normalized 1 maps to w - 1 or h - 1.
        float pad = 1f;
        float sx = w - 2f * pad;
        float sy = h - 2f * pad;
        for (FlowerGlyphVectors.Stroke st : def.strokes) {
            if (st.isDot) {
                // The x axis is stretched to the full cell width, which is acceptable because the
                // cell width was already derived from the glyph's aspect.
                float cx = pad + st.dotX * sx;
                float cy = pad + st.dotY * sy;
                // The dot radius scales with height only, with a floor of 0.75px.
                float r = Math.max(0.75f, st.dotR * sy);
                drawCircle(buf, w, h, cx, cy, r, st.style, st.alpha);
            } else {
                // For example, widthNorm 0.05 with h 32 gives sy 30 and a 1.5px stroke; anything
                // under 1px is raised to minStrokePx.
                float sw = Math.max(minStrokePx, st.widthNorm * sy);
                float[] pts = st.pts;
                // pts holds x,y pairs forming a polyline, and each pair of consecutive points
                // becomes one capsule. A stroke with a single point draws nothing.
                for (int i = 0; i + 3 < pts.length; i += 2) {
                    float x0 = pad + pts[i] * sx;
                    float y0 = pad + pts[i + 1] * sy;
                    float x1 = pad + pts[i + 2] * sx;
                    float y1 = pad + pts[i + 3] * sy;
                    drawSegment(buf, w, h, x0, y0, x1, y1, sw * 0.5f,
                            st.style, st.alpha, w, h);
                }
            }
        }
    }

    /**
     * Item-textures renderer: fits the glyph's bounds (dot radii included)
     * into the rect minus the margin, centred. Each stroke uses its own
     * widthNorm scaled by the glyph's final scale, at least minStrokePx.
     */
    private static void renderGlyphTight(FlowerGlyphVectors.GlyphDef def,
                                         float[] buf, int w, int h,
                                         float margin,
                                         float minStrokePx) {
        // Compute bounds including dot radius contribution (approximate with
        // bounding circle so the dot's far edge stays inside the target rect).
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        // The starting extremes guarantee that the first coordinate seen replaces them.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (FlowerGlyphVectors.Stroke st : def.strokes) {
            if (st.isDot) {
                // Bounds are measured in viewbox units. A dot adds its full square extent, while a
                // stroke adds only its points, not its width.
                float x = st.dotX * def.vbWidth;
                float y = st.dotY * def.vbHeight;
                float r = st.dotR * def.vbHeight;
                minX = Math.min(minX, x - r);
                maxX = Math.max(maxX, x + r);
                minY = Math.min(minY, y - r);
                maxY = Math.max(maxY, y + r);
            } else {
                for (int i = 0; i + 1 < st.pts.length; i += 2) {
                    float x = st.pts[i] * def.vbWidth;
                    float y = st.pts[i + 1] * def.vbHeight;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // A floor of 1 prevents division by zero when the glyph collapses to a point or a line
        // along one axis.
        float bw = Math.max(1f, maxX - minX);
        float bh = Math.max(1f, maxY - minY);
        float availW = w - 2f * margin;
        float availH = h - 2f * margin;
        // The same scale is used on both axes to keep proportions. With a 64px tile and a 3.5
        // margin, bounds of 100×50 give min(0.57, 1.14) = 0.57, so the glyph occupies 57×28.5.
        float scale = Math.min(availW / bw, availH / bh);
        // This centres the scaled bounds. In the example, ox = (64 - 57) / 2 - minX * 0.57 = 3.5 -
        // minX * 0.57.
        float ox = (w - bw * scale) * 0.5f - minX * scale;
        float oy = (h - bh * scale) * 0.5f - minY * scale;
        for (FlowerGlyphVectors.Stroke st : def.strokes) {
            if (st.isDot) {
                float cx = ox + st.dotX * def.vbWidth * scale;
                float cy = oy + st.dotY * def.vbHeight * scale;
                float r = Math.max(0.65f, st.dotR * def.vbHeight * scale);
                drawCircle(buf, w, h, cx, cy, r, st.style, st.alpha);
            } else {
                // Stroke width uses the same final scale as the geometry, so wider glyphs that
                // shrink to fit also get thinner strokes.
                float sw = Math.max(minStrokePx,
                        st.widthNorm * def.vbHeight * scale);
                float[] pts = st.pts;
                for (int i = 0; i + 3 < pts.length; i += 2) {
                    float x0 = ox + pts[i] * def.vbWidth * scale;
                    float y0 = oy + pts[i + 1] * def.vbHeight * scale;
                    float x1 = ox + pts[i + 2] * def.vbWidth * scale;
                    float y1 = oy + pts[i + 3] * def.vbHeight * scale;
                    drawSegment(buf, w, h, x0, y0, x1, y1, sw * 0.5f,
                            st.style, st.alpha, w, h);
                }
            }
        }
    }

    /** Draw a capsule (line segment with rounded ends) into the accumulator. */
    private static void drawSegment(float[] buf, int w, int h,
                                    float x0, float y0, float x1, float y1,
                                    float halfW, int style, float alpha,
                                    int gradW, int gradH) {
        // The scan box is widened by halfW + 0.85 to cover the anti-aliased fringe, then clamped
        // to the buffer.
        float rad = halfW + 0.85f;
        int ix0 = Math.max(0, (int) Math.floor(Math.min(x0, x1) - rad));
        int ix1 = Math.min(w - 1, (int) Math.ceil(Math.max(x0, x1) + rad));
        int iy0 = Math.max(0, (int) Math.floor(Math.min(y0, y1) - rad));
        int iy1 = Math.min(h - 1, (int) Math.ceil(Math.max(y0, y1) + rad));
        float dx = x1 - x0, dy = y1 - y0;
        float lenSq = dx * dx + dy * dy;
        for (int py = iy0; py <= iy1; py++) {
            float cy = py + 0.5f;
            for (int px = ix0; px <= ix1; px++) {
                float cx = px + 0.5f;
                // t is the projection of the pixel centre onto the segment. When the length
                // squared is 1e-6 or less, the segment is treated as the point x0,y0, which yields
                // a round dot.
                float t = lenSq > 1e-6f
                        ? ((cx - x0) * dx + (cy - y0) * dy) / lenSq
                        : 0f;
                // Clamping t measures distance to the nearest endpoint beyond either end, which
                // produces the rounded caps.
                if (t < 0f) t = 0f;
                else if (t > 1f) t = 1f;
                float nx = x0 + t * dx, ny = y0 + t * dy;
                float dist = (float) Math.hypot(cx - nx, cy - ny);
                // Coverage falls linearly from 1 at distance halfW - 0.35 to 0 at halfW + 0.65.
                // For example, halfW 1 at distance 1.2 gives 0.45.
                float cov = clamp01(halfW + 0.65f - dist);
                if (cov <= 0f) continue;
                // Gradient coordinates are the pixel centre divided by gradW and gradH, which both
                // render paths pass as the buffer size.
                blendPixel(buf, w, px, py, style, alpha * cov, cx / gradW, cy / gradH);
            }
        }
    }

    private static void drawCircle(float[] buf, int w, int h,
                                   float cx, float cy, float r,
                                   int style, float alpha) {
        float rad = r + 0.85f;
        int ix0 = Math.max(0, (int) Math.floor(cx - rad));
        int ix1 = Math.min(w - 1, (int) Math.ceil(cx + rad));
        int iy0 = Math.max(0, (int) Math.floor(cy - rad));
        int iy1 = Math.min(h - 1, (int) Math.ceil(cy + rad));
        for (int py = iy0; py <= iy1; py++) {
            float pyc = py + 0.5f;
            for (int px = ix0; px <= ix1; px++) {
                float pxc = px + 0.5f;
                float dist = (float) Math.hypot(pxc - cx, pyc - cy);
                // Coverage is full inside r - 0.4 and zero beyond r + 0.6. For example, r 2 at
                // distance 2.3 gives 0.3.
                float cov = clamp01(r + 0.6f - dist);
                if (cov <= 0f) continue;
                blendPixel(buf, w, px, py, style, alpha * cov, pxc / w, pyc / h);
            }
        }
    }

    /**
     * Gradient fill colors: style 2 = yellow (gold), style 1 = light blue,
     * any other style = blue. Gradient direction is based on {@code (u + v)/2}.
     */
    private static void blendPixel(float[] buf, int w, int x, int y,
                                   int style, float a, float u, float v) {
        // t runs along the diagonal, from 0 at the top-left to 1 at the bottom-right; u 0.25 and v
        // 0.75 give 0.5.
        float t = clamp01((u + v) * 0.5f);
        float sr, sg, sb;
        if (style == 2) {
            // Yellow / gold
            if (t < 0.5f) {
                // Each style is a two-part ramp. Both parts share their middle colour at t = 0.5,
                // so the gradient has no visible step there.
                float k = t * 2f;
                sr = lerp(1.000f, 1.000f, k);
                sg = lerp(0.898f, 0.761f, k);
                sb = lerp(0.478f, 0.180f, k);
            } else {
                float k = (t - 0.5f) * 2f;
                sr = lerp(1.000f, 0.949f, k);
                sg = lerp(0.761f, 0.573f, k);
                sb = lerp(0.180f, 0.063f, k);
            }
        } else if (style == 1) {
            // Light blue
            if (t < 0.5f) {
                float k = t * 2f;
                sr = lerp(0.659f, 0.435f, k);
                sg = lerp(0.863f, 0.651f, k);
                sb = lerp(0.965f, 0.863f, k);
            } else {
                float k = (t - 0.5f) * 2f;
                sr = lerp(0.435f, 0.310f, k);
                sg = lerp(0.651f, 0.490f, k);
                sb = lerp(0.863f, 0.753f, k);
            }
        } else {
            // Blue
            if (t < 0.5f) {
                float k = t * 2f;
                sr = lerp(0.494f, 0.373f, k);
                sg = lerp(0.761f, 0.573f, k);
                sb = lerp(0.925f, 0.812f, k);
            } else {
                float k = (t - 0.5f) * 2f;
                sr = lerp(0.373f, 0.239f, k);
                sg = lerp(0.573f, 0.373f, k);
                sb = lerp(0.812f, 0.639f, k);
            }
        }
        // Four floats per pixel in row-major order, so pixel (x, y) starts at index (y * w + x) *
        // 4.
        int off = (y * w + x) * 4;
        float dr = buf[off], dg = buf[off + 1], db = buf[off + 2], da = buf[off + 3];
        // Standard source-over
        float outA = a + da * (1f - a);
        // When both source and destination are effectively transparent, the pixel is left
        // unchanged and the division below is avoided.
        if (outA <= 1e-5f) return;
        // Dividing by outA keeps the stored colour non-premultiplied, which is the form
        // writeBufToPixmap writes out.
        buf[off]     = (sr * a + dr * da * (1f - a)) / outA;
        buf[off + 1] = (sg * a + dg * da * (1f - a)) / outA;
        buf[off + 2] = (sb * a + db * da * (1f - a)) / outA;
        buf[off + 3] = Math.min(1f, outA);
    }

    private static void writeBufToPixmap(float[] buf, Pixmap pm,
                                         int ox, int oy, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The buffer is indexed with its own width w, while the Pixmap position is offset
                // by ox and oy.
                int off = (y * w + x) * 4;
                // Pixmap.drawPixel expects RGBA8888 layout (bytes: R,G,B,A from MSB).
                int a = Math.min(255, Math.max(0, Math.round(buf[off + 3] * 255f)));
                if (a == 0) continue; // leave pixel blank
                int r = Math.min(255, Math.max(0, Math.round(buf[off] * 255f)));
                int g = Math.min(255, Math.max(0, Math.round(buf[off + 1] * 255f)));
                int b = Math.min(255, Math.max(0, Math.round(buf[off + 2] * 255f)));
                // Packs the channels with R in the high byte and A in the low byte.
                int rgba8888 = (r << 24) | (g << 16) | (b << 8) | a;
                pm.drawPixel(ox + x, oy + y, rgba8888);
            }
        }
    }

    /**
     * t 0 returns a, t 1 returns b; callers keep t within 0..1.
     */
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Clamps v into 0..1, which keeps coverages and gradient positions in range.
     */
    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
