/*
 * Records short-lived footprints where characters step on snowy floor and ages them by game turns.
 * onCharStep checks snow cover, flight and the destination tile through isSnowFloor. It then
 * places a print beside the cell centre, alternating sides per character, in a per-level list from
 * getFootprints. tickTurn subtracts elapsed turns and drops expired prints, and storeForLevel and
 * restoreForLevel move a level's list through a Bundle. Lists and step counters live in weak-keyed
 * maps, so an entry can go once its Level or Char is no longer otherwise referenced, and each list
 * is locked while it is changed.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class SnowFootprintManager {

    /**
     * Lifetime in turns given to each new footprint; also the initialTurns fallback on restore.
     */
    public static final float DURATION_TURNS = 5f;
    /**
     * Per-level cap; the oldest print is dropped when an add exceeds it.
     */
    public static final int MAX_FOOTPRINTS_PER_LEVEL = 240;


    /**
     * One print: cell is the map index used for visibility checks, x and y are pixel coordinates,
     * angle is the walking direction in degrees, and turnsLeft over initialTurns drives the fade.
     */
    public static class Footprint implements Bundlable {

        public int cell;
        public float x;
        public float y;
        public float angle;
        public boolean isLeft;
        public boolean isLarge;

        public float turnsLeft;
        public float initialTurns;

        public Footprint() {}

        public Footprint(int cell, float x, float y, float angle, boolean isLeft, boolean isLarge, float turns) {
            this.cell = cell;
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.isLeft = isLeft;
            this.isLarge = isLarge;
            this.turnsLeft = turns;
            this.initialTurns = turns;
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            bundle.put("cell", cell);
            bundle.put("x", x);
            bundle.put("y", y);
            bundle.put("angle", angle);
            bundle.put("isLeft", isLeft);
            bundle.put("isLarge", isLarge);
            bundle.put("turnsLeft", turnsLeft);
            bundle.put("initialTurns", initialTurns);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            cell = bundle.getInt("cell");
            x = bundle.getFloat("x");
            y = bundle.getFloat("y");
            angle = bundle.getFloat("angle");
            isLeft = bundle.getBoolean("isLeft");
            isLarge = bundle.getBoolean("isLarge");
            turnsLeft = bundle.getFloat("turnsLeft");
            // When the bundle lacks initialTurns, DURATION_TURNS is used so the fade ratio
            // turnsLeft / initialTurns keeps a non-zero divisor.
            initialTurns = bundle.contains("initialTurns") ? bundle.getFloat("initialTurns") : DURATION_TURNS;
        }
    }

    // 按 Level 缓存足迹列表
    private static final Map<Level, ArrayList<Footprint>> levelFootprints = new WeakHashMap<>();
    // 每个角色的步频计数（用于左右交替）
    private static final Map<Char, Integer> charStepCounters = new WeakHashMap<>();


    /**
     * Creates and stores an empty list on first request, so any non-null level yields a live list
     * that callers can lock and modify.
     */
    public static synchronized ArrayList<Footprint> getFootprints(Level level) {
        if (level == null) return null;
        ArrayList<Footprint> list = levelFootprints.get(level);
        if (list == null) {
            list = new ArrayList<>();
            levelFootprints.put(level, list);
        }
        return list;
    }


    public static boolean isSnowFloor(Level level, int cell) {
        // Out-of-range cells return false before level.map is indexed.
        if (level == null || cell < 0 || cell >= level.length()) return false;

        int tile = level.map[cell];

        // 陷阱和入口/出口地砖也应留下脚印
        boolean isTrap = (tile == Terrain.TRAP
                || tile == Terrain.SECRET_TRAP
                || tile == Terrain.INACTIVE_TRAP);
        boolean isEntrance = (tile == Terrain.ENTRANCE
                || tile == Terrain.ENTRANCE_SP);
        boolean isExit = (tile == Terrain.EXIT
                || tile == Terrain.UNLOCKED_EXIT
                || tile == Terrain.LOCKED_EXIT);

        // 可通行地砖（flags 的最低位表示可通行）
        boolean isPassable = tile < Terrain.flags.length
                && (Terrain.flags[tile] & Terrain.PASSABLE) != 0;

        // 水地砖：仅在结冰时留下脚印
        if (tile == Terrain.WATER) {
            // Water is decided here by the frozen state alone, before the passable test is
            // applied.
            return WeatherManager.isWaterFrozen();
        }

        // 其余地砖中排除若干特定地形编号
        return (isPassable || isTrap || isEntrance || isExit)
                && tile != Terrain.CHASM
                && tile != Terrain.WATER
                && tile != Terrain.EMBERS
                && tile != Terrain.DOOR
                && tile != Terrain.OPEN_DOOR
                && tile != Terrain.LOCKED_DOOR
                && tile != Terrain.CRYSTAL_DOOR;
    }

    /**
     * Only the destination cell decides whether a print is made; the source cell only supplies the
     * step direction.
     */
    public static void onCharStep(Char ch, int fromCell, int toCell) {
        if (ch == null || Dungeon.level == null) return;
        if (!WeatherManager.hasSnowCover()) return;

        if (ch.flying) return;
        if (ch.buff(Levitation.class) != null) return;

        if (fromCell == toCell) return;

        Level level = Dungeon.level;
        if (!isSnowFloor(level, toCell)) return;

        int mapW = level.width();
        int x1 = fromCell % mapW;
        int y1 = fromCell / mapW;
        int x2 = toCell % mapW;
        int y2 = toCell / mapW;

        int dx = x2 - x1;
        int dy = y2 - y1;
        // Guarantees len > 0 for the divisions below.
        if (dx == 0 && dy == 0) return;

        // (nx, ny) is the unit normal to the step, (dx, dy) turned 90 degrees. For a step east (dx
        // = 1, dy = 0) it is (0, 1) and angle is 0.
        float len = (float) Math.hypot(dx, dy);
        float nx = -dy / len;
        float ny = dx / len;
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));

        boolean isLarge = ch.properties().contains(Char.Property.LARGE);

        int stepCount;
        // Each call increments the counter, so one character's successive steps alternate between
        // left (even count) and right (odd count).
        synchronized (charStepCounters) {
            Integer count = charStepCounters.get(ch);
            stepCount = (count == null) ? 0 : count;
            charStepCounters.put(ch, stepCount + 1);
        }

        boolean isLeft = (stepCount % 2 == 0);
        // The first step east of a normal character puts the print at (cx - 1.5, cy - 2): 2 px to
        // the negative-normal side and 1.5 px back along the step. A large character uses 3.2 px
        // instead of 2.
        float sideOffset = (isLeft ? -2f : 2f) * (isLarge ? 1.6f : 1f);

        // 格子中心（每格 16 像素）
        float cx = x2 * DungeonTilemap.SIZE + 8f;
        float cy = y2 * DungeonTilemap.SIZE + 8f;
        float footX = cx + nx * sideOffset - (dx / len) * 1.5f;
        float footY = cy + ny * sideOffset - (dy / len) * 1.5f;

        Footprint fp = new Footprint(toCell, footX, footY, angle, isLeft, isLarge, DURATION_TURNS);
        ArrayList<Footprint> list = getFootprints(level);
        synchronized (list) {
            list.add(fp);
            // New prints are appended, so removing index 0 drops the oldest and keeps the size at
            // 240.
            if (list.size() > MAX_FOOTPRINTS_PER_LEVEL) {
                list.remove(0);
            }
        }
    }

    public static void tickTurn(Level level, float elapsedTurns) {
        // Zero or negative elapsed time leaves prints untouched.
        if (level == null || elapsedTurns <= 0f) return;
        ArrayList<Footprint> list = getFootprints(level);
        if (list == null) return;
        synchronized (list) {
            // Walking backwards keeps the indexes of entries not yet visited valid while removing.
            for (int i = list.size() - 1; i >= 0; i--) {
                Footprint fp = list.get(i);
                fp.turnsLeft -= elapsedTurns;
                if (fp.turnsLeft <= 0f) {
                    list.remove(i);
                }
            }
        }
    }

    public static Bundle storeForLevel(Level level) {
        Bundle bundle = new Bundle();
        if (level == null) return bundle;
        ArrayList<Footprint> list = getFootprints(level);
        if (list == null) return bundle;
        synchronized (list) {
            // An empty list writes no key, and restoreForLevel then returns without clearing the
            // current list.
            if (!list.isEmpty()) {
                bundle.put("footprints", list);
            }
        }
        return bundle;
    }

    public static void restoreForLevel(Level level, Bundle bundle) {
        if (level == null || bundle == null) return;
        if (!bundle.contains("footprints")) return;
        ArrayList<Footprint> list = getFootprints(level);
        synchronized (list) {
            // The existing list is replaced rather than merged, and prints with no turns left are
            // not restored.
            list.clear();
            for (Bundlable b : bundle.getCollection("footprints")) {
                if (b instanceof Footprint) {
                    Footprint fp = (Footprint) b;
                    if (fp.turnsLeft > 0f) {
                        list.add(fp);
                    }
                }
            }
        }
    }
}
