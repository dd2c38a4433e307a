package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

/**
 * =========================================================================
 * TrinketUHSpriteSheet.java  –  trinket_u_h.png スプライトシート
 *
 * 画像仕様:
 *   各セル: 16 x 16 px
 *   画像はセルの左上から始まる
 *
 * インデックス計算式:
 *   index = row * colCount + col
 *
 * 行0:
 *   [0] YALI_X5_KEY  画像: x=0  y=0  w=12 h=13
 * =========================================================================
 */
public class TrinketUHSpriteSheet {

    /**
     * Cell pitch for col and row. The only registered frame, 0, covers x 0..12 and y 0..13.
     */
    private static final int CELL = 16;

    public static final TextureFilm film;

    static {
        // Each frame is added right after this assignment. A new trinket needs its own add call
        // under the same index as its constant.
        film = new TextureFilm("fpd/png/trinket_u_h.png");
        // ---- 行0 ----
        film.add( 0, col(0), row(0), col(0) + 12, row(0) + 13);
    }

    // ---- 座標計算ヘルパー ----
    private static float col(int c) { return c * CELL; }
    private static float row(int r) { return r * CELL; }

    // ----------------------------------------------------------------
    // 定数  index = row * colCount + col
    // ----------------------------------------------------------------
    public static final int YALI_X5_KEY = 0;
}
