/*
 * Defines food item frames on a sheet laid out in 16-pixel cells, where each sprite is cut to its
 * own size. The index constants follow row*16 + column. The static block adds one rectangle per
 * item; each starts at its cell's top-left corner and spans only that sprite's pixel width and
 * height. The cell coordinates in each add call are written by hand beside the constant. They must
 * stay in step with its row*16 + column value, because nothing derives one from the other.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class FoodSpriteSheet {

    /**
     * The pixel size of one sheet cell; col and row multiply by it.
     */
    private static final int CELL  = 16;

    // 第一排 y=0
    public static final int SLIME_BALL = 0;
    public static final int MUSHROOM = 1;
    public static final int LONGXU_VEG = 2;
    public static final int BONE_SOUP = 3;
    public static final int PRISON_MEAL = 4;
    public static final int RAT_TAIL_CRISP = 5;
    public static final int SLIME_ICE_CREAM = 6;

    // 第二排 y=1
    public static final int APPLE = 16;
    public static final int BANANA = 17;
    public static final int STRAWBERRY = 18;
    public static final int WATERMELON = 19;
    public static final int GRAPE = 20;
    public static final int ORANGE = 21;
    public static final int LEMON = 22;
    public static final int CHERRY = 23;
    public static final int PEACH = 24;
    public static final int PINEAPPLE = 25;

    // 第三排 y=2
    public static final int QUEEN_JELLY = 32;

    // 第四排 y=3
    public static final int ROTBERRY_FRUIT = 48;        // 腐莓果实
    public static final int MOLTEN_PEPPER = 49;         // 熔火辣椒
    public static final int SWIFT_SEABUCKTHORN = 50;    // 迅捷沙棘
    public static final int SPRING_KUMQUAT = 51;        // 泉源金柑
    public static final int FROST_PLUM = 52;            // 霜露李
    public static final int CLOUD_GRAPE = 53;           // 云雾葡萄
    public static final int BONE_EATER_CUCUMBER = 54;   // 吞骨黄瓜
    public static final int DEW_PEAR = 55;              // 露珠梨
    public static final int LEYLINE_CHESTNUT = 56;      // 灵脉栗果
    public static final int STARFALL_FRUIT = 57;        // 星落果实
    public static final int VOID_MINT = 58;             // 虚空薄荷
    public static final int MOON_LEMON = 59;            // 月影柠檬
    public static final int CRYSTAL_DUST = 60;          // 晶尘


    /**
     * This must be declared before the static block below, which adds to it. If it were moved
     * after the block, the block would run against a null film.
     */
    public static final TextureFilm film = new TextureFilm(
            "fpd/png/food_items.png"
    );

    static {
        // 第一排 y=0
        film.add(SLIME_BALL,        col(0), row(0), col(0)+12, row(0)+11);
        film.add(MUSHROOM,       col(1), row(0), col(1)+14, row(0)+13);
        film.add(LONGXU_VEG,    col(2), row(0), col(2)+13, row(0)+10);
        // BONE_SOUP spans 48,0 to 63,16, so it is full height and 15 pixels wide.
        film.add(BONE_SOUP,     col(3), row(0), col(3)+15, row(0)+16);
        film.add(PRISON_MEAL,   col(4), row(0), col(4)+12, row(0)+11);
        film.add(RAT_TAIL_CRISP, col(5), row(0), col(5)+8, row(0)+10);
        film.add(SLIME_ICE_CREAM, col(6), row(0), col(6)+12, row(0)+16);

        // 第二排 y=1
        film.add(APPLE,     col(0), row(1), col(0)+14, row(1)+14);
        film.add(BANANA,    col(1), row(1), col(1)+14, row(1)+14);
        film.add(STRAWBERRY, col(2), row(1), col(2)+13, row(1)+14);
        film.add(WATERMELON, col(3), row(1), col(3)+15, row(1)+13);
        film.add(GRAPE,     col(4), row(1), col(4)+14, row(1)+15);
        film.add(ORANGE,    col(5), row(1), col(5)+14, row(1)+14);
        film.add(LEMON,     col(6), row(1), col(6)+14, row(1)+13);
        film.add(CHERRY,    col(7), row(1), col(7)+14, row(1)+12);
        film.add(PEACH,     col(8), row(1), col(8)+14, row(1)+13);
        film.add(PINEAPPLE, col(9), row(1), col(9)+12, row(1)+15);

        // 第三排 y=2
        film.add(QUEEN_JELLY, col(0), row(2), col(0)+16, row(2)+13);

        // 第四排 y=3
        film.add(ROTBERRY_FRUIT,       col(0), row(3), col(0)+12, row(3)+13);  // 腐莓果实
        film.add(MOLTEN_PEPPER,        col(1), row(3), col(1)+10, row(3)+12);  // 熔火辣椒
        film.add(SWIFT_SEABUCKTHORN,   col(2), row(3), col(2)+11, row(3)+9);   // 迅捷沙棘
        film.add(SPRING_KUMQUAT,       col(3), row(3), col(3)+9, row(3)+10);   // 泉源金柑
        film.add(FROST_PLUM,           col(4), row(3), col(4)+10, row(3)+11);  // 霜露李
        film.add(CLOUD_GRAPE,          col(5), row(3), col(5)+9, row(3)+11);   // 云雾葡萄
        film.add(BONE_EATER_CUCUMBER,  col(6), row(3), col(6)+10, row(3)+12);  // 吞骨黄瓜
        film.add(DEW_PEAR,             col(7), row(3), col(7)+9, row(3)+13);   // 露珠梨
        film.add(LEYLINE_CHESTNUT,     col(8), row(3), col(8)+10, row(3)+10);  // 灵脉栗果
        film.add(STARFALL_FRUIT,       col(9), row(3), col(9)+11, row(3)+10);  // 星落果实
        film.add(VOID_MINT,            col(10), row(3), col(10)+9, row(3)+9);  // 虚空薄荷
        film.add(MOON_LEMON,           col(11), row(3), col(11)+10, row(3)+8); // 月影柠檬
        // CRYSTAL_DUST (60 = 3*16 + 12) spans 192,48 to 204,58.
        film.add(CRYSTAL_DUST,         col(12), row(3), col(12)+12, row(3)+10); // 晶尘
    }

    /**
     * col and row only scale by CELL. CELL is a compile-time constant, so these return scaled
     * values even when the static block above calls them.
     */
    private static float col(int x) { return x * CELL; }
    private static float row(int y) { return y * CELL; }
}
