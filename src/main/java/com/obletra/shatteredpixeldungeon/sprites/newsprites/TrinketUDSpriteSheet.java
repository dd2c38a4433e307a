package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

/**
 * =========================================================================
 * TrinketUDSpriteSheet.java  –  trinket_u_d.png スプライトシート
 *
 * 行0: 8件（各16px）
 *   [0] WHITE_LIGHT_MAGNIFIER  白光的放大镜     画像: x0  y0  w13 h12
 *   [1] LITTLE_FISH_DOLL       小鱼玩偶         画像: x16 y0  w15 h16
 *   [2] LIQUID_BAG             流淌的随身袋     画像: x32 y0  w14 h15
 *   [3] COMPASS                指南针           画像: x48 y0  w14 h16
 *   [4] EIFFEL_TOWER_MODEL     埃菲尔铁塔模型   画像: x64 y0  w12 h16
 *   [5] LONG_TELESCOPE         长筒望远镜       画像: x80 y0  w15 h14
 *   [6] CAMERA                 照相机           画像: x96 y0  w14 h13
 *   [7] ELASTIC_MUSHROOM       弹性蘑菇         画像: x112 y0 w12 h15
 *
 * 注意: 画像の幅(w)は列ピッチ(16)より小さい場合があるため
 *       実際のxi, yi, w, h を明示的に指定する
 * =========================================================================
 */
public class TrinketUDSpriteSheet {

    /**
     * Cell pitch. Each frame starts at its cell's top-left corner and may be narrower or shorter
     * than the cell.
     */
    private static final int CELL = 16;

    public static final TextureFilm film;

    static {
        // ---- 行0: 白光的放大镜 ~ 弹性蘑菇 ----
        film = new TextureFilm("fpd/png/trinket_u_d.png");
        // (xi, yi, w, h) で個別登録
        film.add( 0, col(0), row(0), col(0) + 13, row(0) + 12);
        // The right and bottom edges are the start plus the sprite size. Frame 1 covers x 16..31
        // and y 0..16.
        film.add( 1, col(1), row(0), col(1) + 15, row(0) + 16);
        film.add( 2, col(2), row(0), col(2) + 14, row(0) + 15);
        film.add( 3, col(3), row(0), col(3) + 14, row(0) + 16);
        film.add( 4, col(4), row(0), col(4) + 12, row(0) + 16);
        film.add( 5, col(5), row(0), col(5) + 15, row(0) + 14);
        film.add( 6, col(6), row(0), col(6) + 14, row(0) + 13);
        film.add( 7, col(7), row(0), col(7) + 12, row(0) + 15);
    }

    // ---- 座標計算ヘルパー ----
    private static float col(int c) { return c * CELL; }
    /**
     * Only row 0 is used here, so every frame has y=0.
     */
    private static float row(int r) { return r * CELL; }

    // ================================================================
    // 定数  index = row*colCount + col
    // ================================================================

    public static final int WHITE_LIGHT_MAGNIFIER = 0;
    public static final int LITTLE_FISH_DOLL      = 1;
    public static final int LIQUID_BAG            = 2;
    public static final int COMPASS               = 3;
    public static final int EIFFEL_TOWER_MODEL    = 4;
    public static final int LONG_TELESCOPE        = 5;
    public static final int CAMERA                = 6;
    public static final int ELASTIC_MUSHROOM      = 7;
}
