/*
 * Maps snowflake pattern indexes to texture coordinates in one small atlas image. A static block
 * fills a table of sixteen UV rectangles once, row by row over a 4 by 4 grid. getTexture loads the
 * image with pixel-sharp sampling, and getUV looks up a clamped index.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;

public class SnowFlakeAtlas {

    public static final int PATTERN_COUNT = 16;
    public static final int GRID_COLS = 4;
    public static final int GRID_ROWS = 4;
    public static final int CELL_SIZE = 6;
    public static final int ATLAS_SIZE = 24;

    public static final String TEXTURE_PATH = "effects/snowflake.png";


    public static class UVRect {
        public final float u0, v0, u1, v1;
        public UVRect(float u0, float v0, float u1, float v1) {
            this.u0 = u0; this.v0 = v0; this.u1 = u1; this.v1 = v1;
        }
    }

    private static final UVRect[] UV_RECTS = new UVRect[PATTERN_COUNT];

    static {
        // Index i sits at column i % 4 and row i / 4. For example, i = 5 gives u0 = v0 = 6/24 =
        // 0.25 and u1 = v1 = 12/24 = 0.5.
        for (int i = 0; i < PATTERN_COUNT; i++) {
            int col = i % GRID_COLS;
            int row = i / GRID_COLS;
            float u0 = (col * CELL_SIZE) / (float) ATLAS_SIZE;
            float v0 = (row * CELL_SIZE) / (float) ATLAS_SIZE;
            float u1 = ((col + 1) * CELL_SIZE) / (float) ATLAS_SIZE;
            float v1 = ((row + 1) * CELL_SIZE) / (float) ATLAS_SIZE;
            UV_RECTS[i] = new UVRect(u0, v0, u1, v1);
        }
    }

    public static SmartTexture getTexture() {
        SmartTexture tx = TextureCache.get(TEXTURE_PATH);
        if (tx != null) {
            // Nearest filtering keeps the 6-pixel cells sharp, and clamping stops edge texels from
            // sampling the opposite side of the atlas.
            tx.filter(Texture.NEAREST, Texture.NEAREST);
            tx.wrap(Texture.CLAMP, Texture.CLAMP);
        }
        return tx;
    }

    public static UVRect getUV(int patternIndex) {
        // Out-of-range input is clamped rather than rejected: -3 maps to pattern 0 and 99 to
        // pattern 15.
        int idx = Math.max(0, Math.min(PATTERN_COUNT - 1, patternIndex));
        return UV_RECTS[idx];
    }

}
