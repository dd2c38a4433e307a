/*
 * Sewer-based level reskinned as a forest, with its own textures, music, traps and terrain text.
 * At depth 1 the trap pool shrinks to worn dart and gripping traps. Room setup and mob creation
 * both pass through ForestRanger.Quest. The parent builds the rooms before Quest.initRooms
 * receives them, and Quest.spawn runs before the parent creates its mobs.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ConfusionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlockTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GatewayTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.SummoningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.TeleportationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.audio.Music;

import java.util.ArrayList;

public class ForestLevel extends SewerLevel{

    /**
     * Matches FOREST_TRACK_CHANCES index by index, and the two tracks have equal weights of 1.
     */
    public static final String[] FOREST_TRACK_LIST = {"music/forest_1.ogg", "music/forest_2.ogg"};
    public final static float[] FOREST_TRACK_CHANCES = { 1f, 1f };

    @Override
    public void playLevelMusic() {
        // After the amulet is obtained, depth 1 plays the finale theme and deeper floors play the
        // tense sewer track. Otherwise the forest tracks play.
        if (Statistics.amuletObtained) {
            if (Dungeon.depth == 1){
                Music.INSTANCE.play( "music/theme_finale.ogg", true );
            } else {
                Music.INSTANCE.play( "music/sewers_tense.ogg", true );
            }
        } else {
            Music.INSTANCE.playTracks(FOREST_TRACK_LIST, FOREST_TRACK_CHANCES, false);
        }
    }

    @Override
    public String tilesTex() {
        return "environment/tiles_forest.png";
    }

    @Override
    public String waterTex() {
        return "environment/water_forest.png";
    }

    @Override
    protected Class<?>[] trapClasses() {
        // trapClasses and trapChances must stay parallel, using the same depth test and array
        // length, because each weight belongs to the class at its index.
        if (Dungeon.depth == 1){
            return new Class<?>[]{WornDartTrap.class, GrippingTrap.class};
        } else {
            return new Class<?>[]{GrippingTrap.class, ToxicTrap.class, WornDartTrap.class, AlarmTrap.class, FlockTrap.class, ConfusionTrap.class, SummoningTrap.class, TeleportationTrap.class, GatewayTrap.class};
        }
    }

    @Override
    protected float[] trapChances() {
        if (Dungeon.depth == 1){
            // Worn dart has weight 3 and gripping 1, so on average 3 traps in 4 are worn dart.
            return new float[]{3, 1};
        } else {
            // The weights line up with the nine classes above: gripping 4, toxic 4, worn dart 3,
            // alarm 2, flock 2 and the rest 1 each, for a total of 19.
            return new float[]{4, 4, 3, 2, 2, 1, 1, 1, 1};
        }
    }

    @Override
    public String tileName(int tile) {
        // Only water and region decorations are renamed; other names come from the sewer parent.
        switch (tile) {
            case Terrain.WATER:
                return Messages.get(ForestLevel.class, "water_name");
            case Terrain.REGION_DECO:
            case Terrain.REGION_DECO_ALT:
                return Messages.get(ForestLevel.class, "region_deco_name");
            default:
                return super.tileName(tile);
        }
    }

    @Override
    public String tileDesc(int tile) {
        switch (tile) {
            case Terrain.REGION_DECO:
            case Terrain.REGION_DECO_ALT:
                return Messages.get(ForestLevel.class, "region_deco_desc");
            case Terrain.BOOKSHELF :
                // Bookshelves and decorated floor get forest descriptions, while their names stay
                // the parent's.
                return Messages.get(ForestLevel.class, "bookshelf_desc");
            case Terrain.EMPTY_DECO:
                return Messages.get(ForestLevel.class, "empty_deco_desc");
            default:
                return super.tileDesc(tile);
        }
    }

    @Override
    protected ArrayList<Room> initRooms() {
        ArrayList<Room> rooms = super.initRooms();
        // The parent's rooms come first, and the quest receives the level and that list and
        // returns the rooms to use.
        return ForestRanger.Quest.initRooms(this, rooms);
    }

    @Override
    protected void createMobs() {

        // The ranger quest spawns from roomEntrance before the parent's regular mobs are created.
        ForestRanger.Quest.spawn(this, roomEntrance);

        super.createMobs();
    }
}
