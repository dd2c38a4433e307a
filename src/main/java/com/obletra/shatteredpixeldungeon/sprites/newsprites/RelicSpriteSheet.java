package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

/**
 * =========================================================================
 * RelicSpriteSheet.java  –  聖遺物スプライトシート (13種)
 *
 * 全アイテムを横一列に並べたシート (1行構成)。
 * 各セルは 16×16 px。画像は可変サイズで配置されているため、
 * assignRect() で x,y,w,h を個別に登録する。
 *
 * アイテム一覧 (index 順):
 *   0  GLASSES             — 観察の眼鏡
 *   1  BOOKMARK            — 古書のしおり
 *   2  INKWELL             — 賢者のインクボトル
 *   3  HUNTER_WHISTLE      — 猟師の笛
 *   4  SKIN_KNIFE          — 感染した獣
 *   5  WOLF_BADGE          — 狼の証
 *   6  THIMBLE             — 堅守の指貫
 *   7  SATCHEL             — 手入れのバックパック
 *   8  SPOOL               — 銀糸のかせ
 *   9  MORTAR             — 乳鉢と乳棒
 *  10  TUBE_RACK          — 試験管立て
 *  11  GLOVE              — 虚飾の手袋
 *  12  PLAIN_WHISTLE      — 無地の笛
 *
 * =========================================================================
 */
public class RelicSpriteSheet {

    /**
     * Column pitch of the single-row sheet. Every rect starts at index*16 with y=0.
     */
    private static final int CELL = 16;

    public static final TextureFilm film;

    static {
        // Must be assigned before the assignRect calls below, which add frames into this film.
        film = new TextureFilm("fpd/png/relics.png");
        assignRect( 0, 15, 13); // GLASSES
        assignRect( 1, 11, 15); // BOOKMARK
        assignRect( 2, 15, 16); // INKWELL
        assignRect( 3, 15, 15); // HUNTER_WHISTLE
        assignRect( 4, 15, 16); // SKIN_KNIFE
        assignRect( 5, 14, 13); // WOLF_BADGE
        assignRect( 6, 16, 12); // THIMBLE
        assignRect( 7, 15, 15); // SATCHEL
        assignRect( 8, 14, 15); // SPOOL
        assignRect( 9, 15, 16); // MORTAR
        assignRect(10, 16, 16); // TUBE_RACK
        assignRect(11, 14, 15); // GLOVE
        assignRect(12, 13, 13); // PLAIN_WHISTLE
    }

    /**
     * Index 4 (SKIN_KNIFE) at 15×16 covers x 64..79 and y 0..16. A width over 16 would reach into
     * the next item's cell.
     */
    private static void assignRect(int index, int width, int height) {
        int x = (index * CELL);
        float y = 0;
        film.add(index, x, y, x + width, y + height);
    }

    /**
     * These values must match the indices registered in the static block.
     */
    public static final int GLASSES          =  0;
    public static final int BOOKMARK         =  1;
    public static final int INKWELL          =  2;
    public static final int HUNTER_WHISTLE   =  3;
    public static final int SKIN_KNIFE       =  4;
    public static final int WOLF_BADGE       =  5;
    public static final int THIMBLE          =  6;
    public static final int SATCHEL          =  7;
    public static final int SPOOL            =  8;
    public static final int MORTAR           =  9;
    public static final int TUBE_RACK        = 10;
    public static final int GLOVE            = 11;
    public static final int PLAIN_WHISTLE    = 12;
}
