/*
 * Supplies buff icon frames from two sheets, one with 16-pixel cells and one with 7-pixel cells,
 * each cut into a grid of square cells and built on first request. The int constants are frame
 * indices that both grids share. applyIcon picks a sheet for a given Image, binds that sheet's
 * texture and sets the frame for the index. Callers only need a constant and the target Image,
 * because both films are cached in static fields after they are first built.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

public class NewBuffsSpriteSheet {
    public static final int SIZE = 16;
    /**
     * Cached large-icon film. It stays null until the first getFilm call and is then reused for
     * every later lookup.
     */
    private static TextureFilm film;
    /**
     * Builds the film on first use rather than at class load, so the texture is read only once an
     * icon needs it. Later calls return the same instance.
     */
    public static TextureFilm getFilm(){
        if (film==null){
            film=new TextureFilm("fpd/png/newbuffs.png",SIZE,SIZE);
        }
        return film;
    }

    private static TextureFilm smallFilm;
    /**
     * Same lazy pattern as getFilm, but for the small sheet, whose cells are 7 by 7 pixels instead
     * of SIZE.
     */
    public static TextureFilm getSmallFilm(){
        if (smallFilm==null){
            smallFilm=new TextureFilm("fpd/png/newbuffs_small.png",7, 7);
        }
        return smallFilm;
    }

    /**
     * Sets both the texture and the frame on the icon. The index must have a frame in whichever
     * sheet is chosen.
     */
    public static void applyIcon(Image icon, int index){
        // Plain Images and large BuffIcons get the 16-pixel art. Only a BuffIcon that reports it
        // is not large gets the 7-pixel sheet. In each branch the frame is set after the texture,
        // so it applies to the sheet just bound.
        if(!(icon instanceof BuffIcon) || ((BuffIcon) icon).isLarge()){
            icon.texture("fpd/png/newbuffs.png");
            icon.frame(getFilm().get(index));
        } else {
            icon.texture("fpd/png/newbuffs_small.png");
            icon.frame(getSmallFilm().get(index));
        }
        // Clears any scale left from earlier use, so the icon draws at its frame's native size of
        // 16 or 7 pixels.
        icon.scale.set(1);
    }

    /**
     * Frame indices. The same number picks both the large and the small version of a buff, so each
     * icon must sit at the same position in both PNGs.
     */
    public static final int PARASITE =      0;
    public static final int BIND =          1;
    public static final int THREAD_ENTANGLE =  2;
    public static final int BLOOM_BLEED =   3;
    public static final int STRENGTH_UP =   4;
    public static final int MADNESS =       5;
    public static final int STRENGTH_DOWN = 6;
    public static final int STICKY =        2;
    public static final int RESIST =        8;
    public static final int TIME_ENTANGLE =    9;
    public static final int STAR_SHELTER = 10;
    public static final int FLIGHT = 11;
    public static final int SPIRIT_FORM = 12;
    public static final int REBIRTH = 13;
    public static final int FROST_BARRIER = 14;

    /**
     * Temperature states take the consecutive indices 16 to 20.
     */
    public static final int TEMP_COMFORTABLE =  16;
    public static final int TEMP_COLD =         17;
    public static final int TEMP_FREEZING =     18;
    public static final int TEMP_WARM =         19;
    public static final int TEMP_SCORCHING =    20;

    public static final int DRY =               21;
    public static final int PREY_MARK =         23;
    public static final int ARMOR_BITE =        24;
    public static final int WET =               22;
    public static final int VECTOR_FIELD =      25;
    public static final int VITAL_REGEN =       26;
    public static final int SHADOW_WALK =       27;
    public static final int WEIGHTLESSNESS =    28;
    public static final int DISPLACEMENT_IMMUNITY = 29;
    public static final int LUNAR_VISION =      30;
    public static final int ICE_RESIST =      31;
    public static final int WARM_BELLY =                32;
    public static final int FROST_STIFF =               33;
    public static final int OVERHEATING =               34;
    public static final int MOVEMENT_PENALTY =          35;
    public static final int AIMING =                    36;
    public static final int FRAGILE =                   37;
    public static final int ANACONDA_SWALLOWED =        38;

    //黄衣新buff
    public static final int BOOMERANG_CATCH_BUFF =      39;
    public static final int ALL_OUT_RALLY_BUFF =        40;
    public static final int RAPID_REACTION_BUFF =       41;
    public static final int INSTANT_SPELLBLADE_BUFF =   42;
    public static final int MAGIC_PENETRATION_DEBUFF =  43;
    public static final int PARRY_COOLDOWN =            44;
    public static final int POINT_BLANK_COOLDOWN =      45;
    public static final int VENGEFUL_PRESSURE_BUFF =    46;
    //万能新buff
    public static final int ABSOLUTE_BLINDNESS =        47;
    public static final int ATTRIBUTE_MODIFIER =        48;
    public static final int CONSIST_BLEEDING =          49;
    public static final int DEATH_COUNTER =             50;
    public static final int IGNORE_ARMOR =              51;
    public static final int POSITIVE_BUFF_PROHIBITION = 52;
    public static final int THORNS_SHIELD =             53;
    public static final int ZERO_ATTACK =	    54;
    //浩克二期新buff
    public static final int DUST_COOLDOWN =             56;
    public static final int DUST_SHORT_SWORD =          57;
    public static final int DUST_RAPIER =               58;
    public static final int DUST_BRIDGE =               59;
    public static final int DUST_WAR_HAMMER =           60;
    public static final int DUST_SHIELD =               61;
    public static final int HAPPY =                     62;
    //力尘新buff
    public static final int DUST_SCYTHE            = 63;
    public static final int DUST_FORGED_BLADE      = 64;
    public static final int DUST_GREAT_CONE        = 65;
    public static final int DUST_CHAIN             = 66;
    //准尘新buff
    public static final int DUST_UMBRELLA_CLOSED   = 67;
    public static final int DUST_UMBRELLA_OPEN     = 68;
    public static final int DUST_CROSS_SLASH       = 69;
    public static final int DUST_SWORD_DANCE       = 70;
    public static final int DUST_SPIRAL_SNIPE      = 71;
    public static final int DUST_BARRAGE           = 72;

    public static final int PENDULUM_MARK          = 73;
    public static final int PHASE_VECTOR           = 74;

    /**
     * Equal to the 7-pixel cell size that getSmallFilm uses.
     */
    public static final int SMALL_SIZE = 7;
}
