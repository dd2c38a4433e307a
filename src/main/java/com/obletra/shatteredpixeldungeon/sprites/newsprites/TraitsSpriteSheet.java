/*
 * Holds frame indices into a grid of 16-pixel trait icons, whose film is built on first request
 * and then cached. The constants run without gaps from 0 to 50 and are grouped under the section
 * comments. A new icon takes the next free index, and its art goes in the matching grid cell.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

// 游侠
public class TraitsSpriteSheet {
    /**
     * Null until getFilm first runs, then holds the film instance for all later calls.
     */
    private static TextureFilm film;
    /**
     * Builds the film lazily with 16-pixel cells, the same value as SIZE, so the texture loads
     * only when a trait icon is first requested.
     */
    public static TextureFilm getFilm(){
        if (film==null){
            film=new TextureFilm("fpd/png/traits.png",16, 16);
        }
        return film;
    }

    /**
     * Cell edge in pixels for this sheet. getFilm passes the same number as literals.
     */
    public static final int SIZE = 16;

    /**
     * Index 0 is the first cell of the grid, and each later constant is one cell further on in the
     * film's order.
     */
    public static final int SPELL_SHIFT = 0;
    public static final int  SEA_ODE = 1;
    public static final int WALL_RUNNER = 2;
    public static final int GUN_KATA = 3;
    public static final int MISS_MARY = 4;
    public static final int CATS_PAW = 5;
    public static final int BOND_ENERGY = 6;
    public static final int THROWING_MASTER = 7;
    public static final int PARRY_MASTER = 8;
    public static final int INCORPOREAL = 9;
    public static final int AGILITY = 10;
    public static final int REFRACTION_SHIELD = 11;
    public static final int QUICKSAND = 12;
    public static final int ECHO = 13;
    public static final int ELEMENTALIST = 14;
    public static final int ELEMENTAL_BLADE = 15;
    public static final int STAND_FIRM = 16;
    public static final int ROBUST = 17;
    public static final int FORESIGHT_COUNTER = 18;
    public static final int INTERCEPTION_THRUST = 19;
    public static final int WALL_BASTION = 20;
    public static final int BLINDSPOT_ASSASSIN = 21;
    public static final int FINISHING_SHOT = 22;
    public static final int DEFT_BOWSTRING = 23;
    public static final int POINT_BLANK_SHOT = 24;

    // 古典
    public static final int SPELL_CORRECTION = 25;
    public static final int ARCANE_FOCUS = 26;
    public static final int OVERFLOWING_OVERLOAD = 27;
    public static final int INSTANT_SPELLBLADE = 28;
    public static final int COVERT_CASTING = 29;
    public static final int MAGIC_PENETRATION = 30;
    public static final int ENERGY_SIPHON = 31;
    public static final int BLOODFIRE_BURST = 32;

    // 黄衣
    public static final int BONEBREAK_CRASH = 33;
    public static final int SILENT_ENDURANCE = 34;
    public static final int VENGEFUL_PRESSURE = 35;
    public static final int PINCER_RESONANCE = 36;
    public static final int SOULCORE_SCAPEGOAT = 37;
    public static final int ALL_OUT_RALLY = 38;
    public static final int PSIONIC_NOURISHMENT = 39;

    // 森潜
    public static final int AFTERIMAGE_DUPLICATION = 40;
    public static final int WOODLAND_STRIDE = 41;
    public static final int WILD_HARVEST = 42;
    public static final int KEEN_SEARCH = 43;
    public static final int FOG_STALKER = 44;
    // 万能专属
    public static final int WEAPON_ARTS = 45;
    public static final int POTENT_STRENGTH = 46;
    public static final int SWIFT_CHARGE = 47;
    public static final int JUNGLE_RECIPE = 48;
    public static final int DIVINITY = 49;


    //浩克二期新专精
    public static final int DUST_MANIPULATION      = 50;
}
