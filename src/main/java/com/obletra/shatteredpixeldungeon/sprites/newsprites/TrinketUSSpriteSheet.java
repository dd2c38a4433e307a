/*
 * Gives each trinket icon its own rectangle on a two-row sheet of 16-pixel cells, because the
 * drawings are smaller than a cell and start at its top-left corner. The static block adds one
 * frame per index, and col and row turn a grid position into pixel offsets. The constants name
 * those indices as row times 8 plus column.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

/**
 * =========================================================================
 * TrinketUSSpriteSheet.java  –  trinket_u_s.png スプライトシート
 *
 * 画像仕様:
 *   各セル: 16 x 16 px の起点から配置 (可変サイズ画像)
 *
 * 各アイテムの画像サイズ (w x h):
 *   [0]  STAR_HAIRPINS              11 x 10
 *   [1]  MAGIC_ERASER               16 x 11
 *   [2]  LUCKY_FOUR_LEAF_CLOVER     13 x 13
 *   [3]  SHORT_TELESCOPE            13 x 12
 *   [4]  FEATHER_HAT                16 x 15
 *   [5]  ORIGAMI_BOAT               16 x 10
 *   [6]  CRYSTAL_NECKLACE           11 x 16
 *   [7]  SIMPLE_THERMAL_IMAGING     10 x 10
 *
 * 行1 (index 8-14):
 *   [8]  LEFT_MONOCLE               8 x 15
 *   [9]  RIGHT_MONOCLE              8 x 15
 *   [10] SEEDLING_ARROW            15 x 14
 *   [11] RED_LEAF_FLOWER           12 x 16
 *   [12] DRIED_SNAKE                9 x 13
 *   [13] PLUSH_MOUSE_HAIRPIN       15 x 11
 *   [14] FLOWER_MOB_CAP            16 x 14
 *
 * index = row * 8 + col  (8列グリッドで math 計算)
 * =========================================================================
 */
public class TrinketUSSpriteSheet {

    /**
     * Cell pitch in pixels, by which col and row multiply.
     */
    private static final int CELL = 16;

    /**
     * Assigned once in the static block, after which it holds frames for indices 0 to 14.
     */
    public static final TextureFilm film;

    static {
        // Created before any add call, since every line below writes into it.
        film = new TextureFilm("fpd/png/trinket_u_s.png");
        // ---- 行0: 8件 ----
        film.add( 0, col(0), row(0), col(0) + 11, row(0) + 10);
        // For example, index 1 starts at col(1) = 16, row(0) = 0 and spans 16 by 11, so its frame
        // runs from 16,0 to 32,11.
        film.add( 1, col(1), row(0), col(1) + 16, row(0) + 11);
        film.add( 2, col(2), row(0), col(2) + 13, row(0) + 13);
        film.add( 3, col(3), row(0), col(3) + 13, row(0) + 12);
        film.add( 4, col(4), row(0), col(4) + 16, row(0) + 15);
        film.add( 5, col(5), row(0), col(5) + 16, row(0) + 10);
        film.add( 6, col(6), row(0), col(6) + 11, row(0) + 16);
        film.add( 7, col(7), row(0), col(7) + 10, row(0) + 10);
        // ---- 行1: 7件 ----
        film.add( 8, col(0), row(1), col(0) +  8, row(1) + 15);
        // Columns restart at 0 on row 1. Index 9 sits at col(1) = 16, row(1) = 16, giving 16,16 to
        // 24,31.
        film.add( 9, col(1), row(1), col(1) +  8, row(1) + 15);
        film.add(10, col(2), row(1), col(2) + 15, row(1) + 14);
        film.add(11, col(3), row(1), col(3) + 12, row(1) + 16);
        film.add(12, col(4), row(1), col(4) +  9, row(1) + 13);
        film.add(13, col(5), row(1), col(5) + 15, row(1) + 11);
        film.add(14, col(6), row(1), col(6) + 16, row(1) + 14);
    }

    // ---- 座標計算ヘルパー ----
    private static float col(int c) { return c * CELL; }
    /**
     * Both helpers scale a grid position by CELL, so row(1) = 16. As static methods, they can be
     * called from the static block above even though they are declared later.
     */
    private static float row(int r) { return r * CELL; }

    // ================================================================
    // 定数  index = row*8 + col
    // ================================================================

    // --- 行0 ---
    public static final int STAR_HAIRPINS           =  0;
    /**
     * Each constant must equal the index passed to film.add for that drawing. Only the matching
     * numbers link the two.
     */
    public static final int MAGIC_ERASER            =  1;
    public static final int LUCKY_FOUR_LEAF_CLOVER  =  2;
    public static final int SHORT_TELESCOPE         =  3;
    public static final int FEATHER_HAT             =  4;
    public static final int ORIGAMI_BOAT            =  5;
    public static final int CRYSTAL_NECKLACE        =  6;
    public static final int SIMPLE_THERMAL_IMAGING  =  7;

    // --- 行1 ---
    public static final int LEFT_MONOCLE       =  8;
    /**
     * Second-row values equal 8 plus the column. For example, FLOWER_MOB_CAP is 8 + 6 = 14.
     */
    public static final int RIGHT_MONOCLE      =  9;
    public static final int SEEDLING_ARROW     = 10;
    public static final int RED_LEAF_FLOWER    = 11;
    public static final int DRIED_SNAKE        = 12;
    public static final int PLUSH_MOUSE_HAIRPIN= 13;
    public static final int FLOWER_MOB_CAP     = 14;
}
