/*
 * Converts the current frame of an Image's texture into a grid of solid/empty flags, then uses
 * that grid to plot colour onto a PixelCanvas. Pixels can be filled at a fixed spot, filled to
 * match the image's live position and scale, or drawn as an outline with a sparse interior.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.badlogic.gdx.graphics.Pixmap;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

/**
 * 把一张精灵的当前帧采成一块 alpha 遮罩, 用来沿角色轮廓往 {@link PixelCanvas} 上画像素。
 *
 * <p>帧像素读进一片 boolean, 之后每一颗像素都是 O(1) 的一次查表。
 */
public class SpriteMask {

    public final int w, h;
    public final boolean[] solid;

    public SpriteMask( int w, int h, boolean[] solid ) {
        this.w = w; this.h = h; this.solid = solid;
    }

    public boolean at( int x, int y ) {
        // Coordinates off the grid count as empty, so edge() treats the frame border as open and
        // marks outer pixels as edges.
        return x >= 0 && y >= 0 && x < w && y < h && solid[y * w + x];
    }

    /** 边缘: 自己命中但四邻里有空的. */
    public boolean edge( int x, int y ) {
        return at(x, y) && (!at(x + 1, y) || !at(x - 1, y) || !at(x, y + 1) || !at(x, y - 1));
    }

    public static SpriteMask of( Image img ) {
        try {
            if (img == null || img.texture == null || img.texture.bitmap == null) return null;
            Pixmap pm = img.texture.bitmap;
            RectF frame = img.frame();
            int tw = pm.getWidth(), th = pm.getHeight();
            // The frame is given as fractions of the texture; a left of 0.25 on a 64 px texture
            // gives x0 = 16.
            int x0 = Math.round(frame.left * tw), y0 = Math.round(frame.top * th);
            int w = Math.round(frame.width() * tw), h = Math.round(frame.height() * th);
            if (w <= 0 || h <= 0 || w > 64 || h > 64) return null;   // 无效或过大的帧不做遮罩
            boolean[] solid = new boolean[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int sx = img.flipHorizontal ? x0 + w - 1 - x : x0 + x;
                    int color = pm.getPixel(sx, y0 + y);
                    // libGDX Pixmap.getPixel returns RGBA8888, so the low byte is alpha; anything
                    // above 96 counts as solid.
                    solid[y * w + x] = (color & 0xff) > 96;
                }
            return new SpriteMask(w, h, solid);
        } catch (Exception e) {
            // Any read failure gives no mask rather than an error, the same as an invalid or
            // oversized frame.
            return null;
        }
    }

    /** 按遮罩填一整片匀色. */
    public void fill( PixelCanvas c, float wx, float wy, int rgb, float a ) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (solid[y * w + x]) c.plot(wx + x, wy + y, rgb, a);
    }

    /** 按宿主 Image 当下的位置和缩放铺底 — 跟随 scale 动画. */
    public void fillOn( PixelCanvas c, Image img, int rgb, float a ) {
        float sx = Math.abs(img.scale.x), sy = Math.abs(img.scale.y);
        if (sx <= 0.01f || sy <= 0.01f) return;
        // Scaling about the origin moves the top-left: with scale 2 and origin.x 8, left is img.x
        // - 8.
        float left = img.x + img.origin.x * (1 - img.scale.x);
        float top  = img.y + img.origin.y * (1 - img.scale.y);
        int dw = Math.max(1, Math.round(w * sx)), dh = Math.max(1, Math.round(h * sy));
        for (int y = 0; y < dh; y++) {
            // Nearest-neighbour sampling: at scale 2, output row 3 reads mask row (int)(3.5 / 2) =
            // 1; the min guards against rounding past the last row.
            int my = Math.min(h - 1, (int)((y + 0.5f) / sy));
            for (int x = 0; x < dw; x++) {
                int mx = Math.min(w - 1, (int)((x + 0.5f) / sx));
                if (solid[my * w + mx]) c.plot(left + x, top + y, rgb, a);
            }
        }
    }

    /** 虚影轮廓: 边缘画满, 内部打稀疏的淡点. */
    public void ghost( PixelCanvas c, float wx, float wy, int rgb, float a ) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (!solid[y * w + x]) continue;
                if (edge(x, y))               c.plot(wx + x, wy + y, rgb, a);
                else if ((x + y) % 3 == 0)    c.plot(wx + x, wy + y, rgb, a * 0.43f);
            }
    }

}
