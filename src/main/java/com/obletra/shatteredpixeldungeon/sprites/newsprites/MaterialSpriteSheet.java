/*
 * Defines crafting material frames on a sheet laid out in 16-pixel cells, with each sprite cut to
 * its own size. The index constants follow row*16 + column, so every row starts at a multiple of
 * 16 even when the row is short. The static block adds one rectangle per material. Each starts at
 * its cell's top-left corner from col and row, and spans only the sprite's own width and height.
 * The index and the col/row arguments in each add call are kept in step by hand, so a new entry
 * needs both.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class MaterialSpriteSheet {

    /**
     * Cell size in pixels; col and row multiply by it to find a cell's corner.
     */
    private static final int CELL = 16;

    // Row 1 (y=0)
    public static final int CHINCHILLA_TAIL = 0;
    public static final int CHINCHILLA_EAR = 1;
    public static final int VINE = 2;
    public static final int TATTERED_CLOTH = 3;
    public static final int COBWEB = 4;
    public static final int BONE_CHIPS = 5;
    public static final int DARK_BONE_ASH = 6;
    public static final int LARGE_BONE = 7;
    public static final int LEATHER = 8;
    public static final int WOOD = 9;

    // Row 2 (y=1)
    public static final int IRON_CHUNK = 16;
    public static final int ANCIENT_SCRAP = 17;

    // Row 3 (y=2) - Cloth
    public static final int CLOTH = 32;

    // Row 4 (y=3) - Gems
    public static final int GARNET = 48;
    public static final int RUBY = 49;
    public static final int TOPAZ = 50;
    public static final int EMERALD = 51;
    public static final int ONYX = 52;
    public static final int OPAL = 53;
    public static final int TOURMALINE = 54;
    public static final int SAPPHIRE = 55;
    public static final int AMETHYST = 56;
    public static final int QUARTZ = 57;
    public static final int AGATE = 58;
    public static final int DIAMOND = 59;

    // Row 5 (y=4) - Food materials
    public static final int EGG = 64;
    public static final int ICE_BLOCK = 65;
    public static final int HONEY = 66;
    public static final int SUSPICIOUS_FOOD = 67;
    public static final int PURE_WATER = 68;
    public static final int LIFE_RED_MUSHROOM = 69;
    public static final int SWEET_BLOOD = 70;
    public static final int ELEMENTAL_CANDY = 71;
    public static final int ELEMENTAL_ESSENCE = 72;
    public static final int SUGAR = 73;
    public static final int SALT = 74;
    public static final int OIL = 75;
    public static final int FLOUR = 76;

    /**
     * This has to exist before the static block below runs, since that block adds every rectangle
     * to it. The declaration order keeps it that way.
     */
    public static final TextureFilm film = new TextureFilm(
            "fpd/png/crafting_materials.png"
    );

    static {
        // Row 1 (y=0)
        film.add(CHINCHILLA_TAIL,       col(0), row(0), col(0)+16, row(0)+12);
        film.add(CHINCHILLA_EAR,        col(1), row(0), col(1)+11, row(0)+16);
        film.add(VINE,                  col(2), row(0), col(2)+16, row(0)+15);
        film.add(TATTERED_CLOTH,        col(3), row(0), col(3)+14, row(0)+11);
        film.add(COBWEB,                col(4), row(0), col(4)+13, row(0)+13);
        film.add(BONE_CHIPS,            col(5), row(0), col(5)+13, row(0)+11);
        film.add(DARK_BONE_ASH,         col(6), row(0), col(6)+13, row(0)+10);
        film.add(LARGE_BONE,            col(7), row(0), col(7)+13, row(0)+12);
        film.add(LEATHER,               col(8), row(0), col(8)+14, row(0)+10);
        film.add(WOOD,                  col(9), row(0), col(9)+11, row(0)+14);

        // Row 2 (y=1)
        film.add(IRON_CHUNK,            col(0), row(1), col(0)+16, row(1)+11);
        // ANCIENT_SCRAP fills its whole cell, 16,16 to 32,32.
        film.add(ANCIENT_SCRAP,             col(1), row(1), col(1)+16, row(1)+16);

        // Row 3 (y=2)
        film.add(CLOTH,                 col(0), row(2), col(0)+13, row(2)+16);

        // Row 4 (y=3) Gems
        film.add(GARNET,                col(0), row(3), col(0)+15, row(3)+15);
        film.add(RUBY,                  col(1), row(3), col(1)+14, row(3)+16);
        film.add(TOPAZ,                 col(2), row(3), col(2)+15, row(3)+15);
        film.add(EMERALD,               col(3), row(3), col(3)+14, row(3)+16);
        film.add(ONYX,                  col(4), row(3), col(4)+14, row(3)+16);
        film.add(OPAL,                  col(5), row(3), col(5)+13, row(3)+12);
        film.add(TOURMALINE,            col(6), row(3), col(6)+14, row(3)+16);
        film.add(SAPPHIRE,              col(7), row(3), col(7)+14, row(3)+16);
        film.add(AMETHYST,              col(8), row(3), col(8)+16, row(3)+16);
        film.add(QUARTZ,                col(9), row(3), col(9)+13, row(3)+16);
        film.add(AGATE,                 col(10), row(3), col(10)+15, row(3)+13);
        // DIAMOND (59 = 3*16 + 11) spans 176,48 to 192,61.
        film.add(DIAMOND,               col(11), row(3), col(11)+16, row(3)+13);

        // Row 5 (y=4) Food materials
        film.add(EGG,                   col(0), row(4), col(0)+13, row(4)+15);
        film.add(ICE_BLOCK,             col(1), row(4), col(1)+14, row(4)+15);
        film.add(HONEY,                 col(2), row(4), col(2)+12, row(4)+15);
        film.add(SUSPICIOUS_FOOD,       col(3), row(4), col(3)+14, row(4)+14);
        film.add(PURE_WATER,            col(4), row(4), col(4)+12, row(4)+15);
        film.add(LIFE_RED_MUSHROOM,     col(5), row(4), col(5)+15, row(4)+16);
        film.add(SWEET_BLOOD,           col(6), row(4), col(6)+11, row(4)+12);
        film.add(ELEMENTAL_CANDY,       col(7), row(4), col(7)+16, row(4)+11);
        // ELEMENTAL_ESSENCE (72 = 4*16 + 8) fills its cell, 128,64 to 144,80.
        film.add(ELEMENTAL_ESSENCE,     col(8), row(4), col(8)+16, row(4)+16);
        film.add(SUGAR,                 col(9), row(4), col(9)+16, row(4)+13);
        film.add(SALT,                  col(10), row(4), col(10)+15, row(4)+11);
        film.add(OIL,                   col(11), row(4), col(11)+12, row(4)+16);
        // FLOUR (76 = 4*16 + 12) spans 192,64 to 203,74.
        film.add(FLOUR,                 col(12), row(4), col(12)+11, row(4)+10);
    }

    /**
     * Returns a cell's left pixel edge. CELL is a compile-time constant, so this already gives
     * scaled values when the static block above calls it.
     */
    private static float col(int x) {
        return x * CELL;
    }

    /**
     * Returns a cell's top pixel edge. For example, row(4) is 64, the top of the food materials
     * row.
     */
    private static float row(int y) {
        return y * CELL;
    }
}
