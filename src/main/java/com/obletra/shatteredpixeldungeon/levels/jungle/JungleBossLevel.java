/*
 * Builds a fixed 22×27 arena from the ASCII LAYOUT, places a snake boss made of a head and nine
 * segments, and runs the fight's locking rules. When the hero first steps onto an arena row while
 * the boss lives, occupyCell calls seal, which locks the level, starts boss music and walls up the
 * two-cell door gap. onBossDefeated turns the marked exit tile into a real exit, ends forced rain
 * and unseals, which reopens the door. exitCell, bossDefeated and doorSealed are written to and
 * read back from the bundle so these states survive a reload.
 */
package com.obletra.shatteredpixeldungeon.levels.jungle;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Bones;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.AnacondaHusk;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.AnacondaSegment;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.MurkyWaterVisual;
import com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Music;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class JungleBossLevel extends Level {

    /**
     * Must match LAYOUT: every row is 22 characters and there are 27 rows, or build throws.
     */
    static final int WIDTH = 22;
    static final int HEIGHT = 27;

    /**
     * Rows 0 to 20 form the arena. Row 21 is wall except the door gap at x 10 and 11, and rows 22
     * to 25 are the entrance room.
     */
    private static final int ARENA_BOTTOM = 20;
    // '#' wall, '~' water, ',' grass, '"' high grass, 'E' entrance, 'X' exit (opens once the boss is defeated)
    static final String[] LAYOUT = {
            "######################",
            "#,,......,.X.,.....,,#",
            "#.,..\"\"......\"\"......#",
            "#....\"\"..........,...#",
            "#..~~~~.....##.......#",
            "#.~~~~~~....##...~~..#",
            "#.~~~~~~.........~~~.#",
            "#..~~~~..,.......~~..#",
            "#...~~.....\"\"........#",
            "#.......,..\"\"....##..#",
            "#..##...........,##..#",
            "#..##.....,..........#",
            "#.......~~~~.....,...#",
            "#.,....~~~~~~........#",
            "#......~~~~~~...~~~~.#",
            "#..\"\"...~~~~...~~~~~~#",
            "#..\"\"..........~~~~~.#",
            "#......,.##.....~~~..#",
            "#........##..,.......#",
            "#.,..................#",
            "#,,.......,,.......,,#",
            "##########..##########",
            "#######,......,#######",
            "#######........#######",
            "#######...E....#######",
            "#######,......,#######",
            "######################"
    };

    /**
     * The head starts at (16,3), and segments fill x 15 down to 7 on the same row, all floor tiles
     * in LAYOUT.
     */
    private static final int HEAD_X = 16, HEAD_Y = 3;

    /**
     * Stays -1 until build finds 'X', and onBossDefeated checks for that.
     */
    private int exitCell;
    private boolean bossDefeated;
    private boolean doorSealed;
    /**
     * Door cells are 10 + 21*22 = 472 and 473.
     */
    private static final int DOOR_ROW  = 21;
    private static final int DOOR_X1   = 10;
    private static final int DOOR_X2   = 11;

    private static final String EXIT_CELL = "anaconda_exit";
    private static final String DEFEATED  = "anaconda_defeated";
    private static final String DOOR_SEALED = "anaconda_door_sealed";

    {
        color1 = 0x3F6A3A;
        color2 = 0x6F9A48;
        exitCell = -1;
        bossDefeated = false;
        doorSealed = false;
    }

    @Override public String tilesTex() { return "environment/tiles_jungle.png"; }
    @Override public String waterTex() { return "environment/water_jungle.png"; }

    @Override
    protected boolean build() {
        setSize(WIDTH, HEIGHT);

        for (int y = 0; y < HEIGHT; y++) {
            String row = LAYOUT[y];
            if (row.length() != WIDTH) {
                throw new IllegalStateException("JungleBossLevel layout row " + y);
            }
            for (int x = 0; x < WIDTH; x++) {
                // Row-major index. For example, 'E' at x 10, row 24 gives 10 + 24*22 = 538.
                int cell = x + y * WIDTH;
                switch (row.charAt(x)) {
                    case '#': map[cell] = Terrain.WALL;         break;
                    case '~': map[cell] = Terrain.WATER;        break;
                    case ',': map[cell] = Terrain.GRASS;        break;
                    case '"': map[cell] = Terrain.HIGH_GRASS;   break;
                    case 'E': map[cell] = Terrain.ENTRANCE;
                        entrance = cell;                        break;
                    // The exit is plain floor until the boss dies, though its transition is
                    // registered below right away.
                    case 'X': map[cell] = Terrain.EMPTY;
                        exitCell = cell;                        break;
                    default:  map[cell] = Terrain.EMPTY;        break;
                }
            }
        }

        transitions.add(new LevelTransition(this, entrance, LevelTransition.Type.REGULAR_ENTRANCE));
        transitions.add(new LevelTransition(this, exitCell, LevelTransition.Type.REGULAR_EXIT));
        return true;
    }

    @Override
    protected void createMobs() {
        MudAnaconda head = new MudAnaconda();
        head.pos = HEAD_X + HEAD_Y * WIDTH;
        mobs.add(head);

        // Segment i sits i cells left of the head and is built with its index, so i runs 1 to 9.
        for (int i = 1; i < 10; i++) {
            AnacondaSegment s = new AnacondaSegment(i);
            s.pos = (HEAD_X - i) + HEAD_Y * WIDTH;
            mobs.add(s);
        }
    }

    @Override
    protected void createItems() {
        // Bones draws from a generator seeded by one value of the current one, and popping it
        // afterwards returns to the outer generator.
        Random.pushGenerator(Random.Long());
        ArrayList<Item> bonesItems = Bones.get();
        if (bonesItems != null) {
            // Drops go on the cell directly above the entrance: 538 - 22 = 516, a floor tile in
            // the entrance room.
            int pos = entrance - WIDTH;
            for (Item i : bonesItems) {
                drop(i, pos).setHauntedIfCursed().type = Heap.Type.REMAINS;
            }
        }
        Random.popGenerator();
    }

    /**
     * Returning null gives this level no respawner.
     */
    @Override
    public Actor addRespawner() { return null; }

    @Override
    public void occupyCell(Char ch) {
        super.occupyCell(ch);
        // Row = pos / width(), so only positions on rows 0 to 20 count as inside the arena. On
        // first entry with a living boss, this seals and wakes it. If the level is already locked
        // but the door was left open, the door is closed now.
        if (ch == Dungeon.hero && !bossDefeated && ch.pos / width() <= ARENA_BOTTOM) {
            if (!locked) {
                MudAnaconda boss = MudAnaconda.find();
                if (boss != null && boss.isAlive()) {
                    seal();
                    boss.wake();
                }
            } else if (!doorSealed) {
                sealDoor();
            }
        }
    }

    /**
     * Guarded by doorSealed, so repeated calls don't redo the tile updates.
     */
    private void sealDoor() {
        if (doorSealed) return;
        doorSealed = true;
        int c1 = DOOR_X1 + DOOR_ROW * width();
        int c2 = DOOR_X2 + DOOR_ROW * width();
        set(c1, Terrain.WALL);
        set(c2, Terrain.WALL);
        GameScene.updateMap(c1);
        GameScene.updateMap(c2);
        // Turning floor to wall changes sight lines, so visibility is recomputed.
        Dungeon.observe();
    }

    private void unsealDoor() {
        if (!doorSealed) return;
        doorSealed = false;
        int c1 = DOOR_X1 + DOOR_ROW * width();
        int c2 = DOOR_X2 + DOOR_ROW * width();
        set(c1, Terrain.EMPTY);
        set(c2, Terrain.EMPTY);
        GameScene.updateMap(c1);
        GameScene.updateMap(c2);
        Dungeon.observe();
    }

    @Override
    public void seal() {
        // The locked check makes the badge flag and music start happen only on the first seal.
        if (!locked) {
            super.seal();
            Statistics.qualifiedForBossChallengeBadge = true;

            // Skipped when there is no Gdx application, so no music is queued then.
            if (Gdx.app != null) Game.runOnRenderThread(
                    () -> Music.INSTANCE.play( "music/prison_boss.ogg", true ));
        }
        // The door is walled only with the hero inside the arena, or with no hero. A hero standing
        // in the door gap (row 21) is not turned into a wall tile.
        if (Dungeon.hero == null || Dungeon.hero.pos / width() <= ARENA_BOTTOM) sealDoor();
    }

    @Override
    public void unseal() {
        super.unseal();

        unsealDoor();
    }

    /**
     * Order matters: the exit appears and weather ends before unseal reopens the door and the
     * music fades.
     */
    public void onBossDefeated() {
        bossDefeated = true;
        if (exitCell >= 0) {
            set(exitCell, Terrain.EXIT);
            GameScene.updateMap(exitCell);
        }
        // Any RuntimeException from the weather handling is swallowed, so unseal and the music
        // fade still run.
        try {
            FloorWeather fw = weather();
            if (fw != null) {
                for (WeatherEvent ev : fw.events) {
                    if ("forced_rain".equals(ev.id())) {
                        fw.endEvent(ev, this, true);
                    }
                }
                // Clears the rain layer even if no forced_rain event was found.
                fw.removeLayer(WeatherType.RAIN);
            }
        } catch (RuntimeException ignored) {

        }
        unseal();
        if (Gdx.app != null) {
            Game.runOnRenderThread(
                    () -> Music.INSTANCE.fadeOut( 5f,
                            () -> Music.INSTANCE.end()));
        }
    }

    /**
     * Returns true for every cell.
     */
    @Override public boolean noFloodCell(int cell) { return true; }

    @Override
    public int randomRespawnCell(Char ch) {
        ArrayList<Integer> cands = new ArrayList<>();
        // Only rows 22 to 25 and columns 1 to 20 are scanned, so respawns land in the entrance
        // room below the door and never in the arena.
        for (int y = ARENA_BOTTOM + 2; y < height() - 1; y++) {
            for (int x = 1; x < width() - 1; x++) {
                int c = x + y * width();
                if (passable[c] && !solid[c] && !pit[c]
                        && Actor.findChar(c) == null
                        && (!Char.hasProp(ch, Char.Property.LARGE) || openSpace[c])) {
                    cands.add(c);
                }
            }
        }
        if (!cands.isEmpty()) return Random.element(cands);
        // If the room has no free cell, this falls back to the entrance.
        return entrance;
    }

    @Override
    public void playLevelMusic() {
        // Boss music while locked. Silence before the fight. After the win, a tense track if the
        // amulet is held, otherwise the regular jungle playlist.
        if (locked) {

            Music.INSTANCE.play( "music/prison_boss.ogg", true );
        } else if (!bossDefeated) {
            Music.INSTANCE.end();
        } else if (Statistics.amuletObtained) {
            Music.INSTANCE.play( "music/prison_tense.ogg", true );
        } else {
            Music.INSTANCE.playTracks( JungleLevel.JUNGLE_TRACK_LIST, JungleLevel.JUNGLE_TRACK_CHANCES, false );
        }
    }

    @Override
    public Group addVisuals() {
        super.addVisuals();
        visuals.add(new JungleAtmosphereVisual.WaterLayer());
        visuals.add(new MurkyWaterVisual());
        return visuals;
    }

    @Override
    public Group addWallVisuals() {
        super.addWallVisuals();
        wallVisuals.add(new JungleAtmosphereVisual.CanopyLayer());
        return wallVisuals;
    }

    /**
     * Only arena rows 1 to 20 can flood. The exit tile and walls, water and high grass are
     * excluded, leaving plain, decorated, grass and ember floor.
     */
    public boolean floodable(int c) {
        int y = c / width();

        if (y < 1 || y > ARENA_BOTTOM) return false;

        if (c == exitCell) return false;
        int t = map[c];
        return t == Terrain.EMPTY || t == Terrain.EMPTY_DECO
                || t == Terrain.GRASS || t == Terrain.EMBERS;
    }

    public int arenaCells() {
        int n = 0;
        // Counts passable tiles from row 1 through row 20, indices width() up to 21*width()
        // exclusive, bounded by length().
        for (int c = width(); c < ((ARENA_BOTTOM + 1) * width()) && c < length(); c++) {
            if ((Terrain.flags[map[c]] & Terrain.PASSABLE) != 0) n++;
        }
        return n;
    }

    @Override
    public void destroy(int pos) {
        // The husk handling runs before the base destroy logic for the same cell.
        AnacondaHusk.destroyAt(this, pos);
        super.destroy(pos);
    }

    @Override
    public String tileName(int tile) {
        // Uses JungleLevel's message keys so water and decoration text match the regular jungle
        // floors.
        if (tile == Terrain.WATER) return Messages.get(JungleLevel.class, "water_name");
        return super.tileName(tile);
    }

    @Override
    public String tileDesc(int tile) {
        if (tile == Terrain.EMPTY_DECO) return Messages.get(JungleLevel.class, "empty_deco_desc");
        return super.tileDesc(tile);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(EXIT_CELL, exitCell);
        bundle.put(DEFEATED,  bossDefeated);
        // The map itself is saved by the superclass, so the walled door tiles persist. This flag
        // keeps unsealDoor able to reopen them.
        bundle.put(DOOR_SEALED, doorSealed);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Saved even when -1, so a level without an 'X' stays without an exit after load.
        exitCell = bundle.getInt(EXIT_CELL);
        bossDefeated = bundle.getBoolean(DEFEATED);
        doorSealed = bundle.getBoolean(DOOR_SEALED);
    }

    /**
     * Returns a copy of the array. The String rows are immutable, so callers can't change LAYOUT.
     */
    static String[] layout() { return LAYOUT.clone(); }
}
