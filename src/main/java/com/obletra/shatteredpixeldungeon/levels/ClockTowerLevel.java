/*
 * City-based level with its own textures, music and terrain text, each picked as an upper or lower
 * variant by depth. upper() drives the texture choice and also the message lookup in key(), which
 * tries a suffixed key and falls back to the base key. Room setup passes the parent's rooms
 * through ClockTowerLibraryQuest.spawn. The parent's imp spawn and city visuals are both switched
 * off.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.subfloor.ClockTowerLibraryQuest;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.audio.Music;

import java.util.ArrayList;

public class ClockTowerLevel extends CityLevel {

    public static final String TILES_LOWER =
            "fpd/png/clocktower_tiles/tiles_clocktower_lower.png";
    public static final String TILES_UPPER =
            "fpd/png/clocktower_tiles/tiles_clocktower_upper.png";
    public static final String WATER_LOWER =
            "fpd/png/clocktower_tiles/water_clocktower_lower.png";
    public static final String WATER_UPPER =
            "fpd/png/clocktower_tiles/water_clocktower_upper.png";

    {
        color1 = 0x9A9AA8;
        color2 = 0xF4F0E8;
    }

    @Override
    public void playLevelMusic() {
        // Once the amulet is obtained, the tense city track replaces the tower theme, and both
        // tracks loop.
        if (Statistics.amuletObtained) {
            Music.INSTANCE.play( "music/city_tense.ogg", true );
        } else {
            Music.INSTANCE.play( "music/clocktower_1.ogg", true );
        }
    }

    public static boolean upper(){
        // Depth 12 and shallower count as upper: depth 12 uses the upper textures and _upper
        // messages, and depth 13 uses the lower ones.
        return Dungeon.depth <= 12;
    }

    @Override
    protected ArrayList<Room> initRooms() {
        // The parent builds its rooms first, and the library quest returns the list actually used.
        return ClockTowerLibraryQuest.spawn(super.initRooms());
    }

    @Override
    protected boolean spawnImp() {
        // Overrides the parent so this level reports no imp spawn.
        return false;
    }

    @Override
    public String tilesTex() {
        return upper() ? TILES_UPPER : TILES_LOWER;
    }

    @Override
    public String waterTex() {
        return upper() ? WATER_UPPER : WATER_LOWER;
    }

    @Override
    protected boolean cityVisuals() {
        return false;
    }

    //prefers the upper/lower variant of a message, falling back to the base key
    private String key(String baseKey){
        // For "water_name" at depth 12, this looks up "water_name_upper".
        String variantKey = baseKey + (upper() ? "_upper" : "_lower");
        String text = Messages.get(ClockTowerLevel.class, variantKey);
        // A result starting with "Ms:" is treated as a failed lookup, so the unsuffixed key is
        // used instead.
        return text.startsWith("Ms:") ? Messages.get(ClockTowerLevel.class, baseKey) : text;
    }

    @Override
    public String tileName( int tile ) {
        // Only these terrains get tower-specific names; every other tile falls through to the
        // parent.
        switch (tile) {
            case Terrain.HIGH_GRASS:
                return key("high_grass_name");
            case Terrain.WATER:
                return key("water_name");
            case Terrain.STATUE:
            case Terrain.STATUE_SP:
                return key("statue_name");
            case Terrain.REGION_DECO:
            case Terrain.REGION_DECO_ALT:
                return key("region_deco_name");
            default:
                return super.tileName(tile);
        }
    }

    @Override
    public String tileDesc( int tile ) {
        // Every case goes through key(), so each description may have an upper and a lower
        // variant; unlisted tiles use the parent's text.
        switch (tile) {
            case Terrain.BOOKSHELF :
                return key("bookshelf_desc");
            case Terrain.WALL_DECO:
                return key("wall_deco_desc");
            case Terrain.ENTRANCE:
            case Terrain.ENTRANCE_SP:
                return key("entrance_desc");
            case Terrain.EXIT:
                return key("exit_desc");
            case Terrain.EMPTY_SP:
                return key("sp_desc");
            case Terrain.STATUE:
            case Terrain.STATUE_SP:
                return key("statue_desc");
            case Terrain.EMPTY_DECO:
                return key("deco_desc");
            case Terrain.REGION_DECO:
            case Terrain.REGION_DECO_ALT:
                return key("region_deco_desc");
            default:
                return super.tileDesc(tile);
        }
    }
}
