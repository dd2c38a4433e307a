/*
 * Static helpers shared by the jungle mobs. The wetness checks combine the current level's water
 * map, the Wet buff and the rain state from WeatherManager. nearestCell builds a PathFinder
 * distance map from a start cell and picks the closest free cell that passes a predicate. rouse
 * beckons nearby allies, and rotation builds a spawn list for a depth. Most helpers read
 * Dungeon.level directly, so callers need a loaded level; only inWater and the checks built on it
 * tolerate a null level.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntPredicate;

// Shared helpers for the jungle zone.
public final class JungleMobs {
    private JungleMobs() {}

    public static boolean raining() {
        return WeatherManager.isRaining();
    }

    public static float rainFactor() {
        return WeatherManager.rainFactor();
    }

    // Standing in water or carrying the Wet buff.
    public static boolean soaked(Char ch) {
        // Unlike isDamp, rain alone does not count here: the mob must stand in water or carry Wet.
        return inWater(ch.pos) || ch.buff(Wet.class) != null;
    }

    public static boolean inWater(int cell) {
        Level l = Dungeon.level;
        // A missing level or an out-of-range cell gives false instead of an array index error.
        return l != null && cell >= 0 && cell < l.length() && l.water[cell];
    }

    // Water that is not part of a weather flood.
    public static boolean inLakeWater(int cell) {
        return inWater(cell) && !WeatherManager.isCellFlooded(cell);
    }

    public static int nearestLakeWater(int from, int maxDist) {
        return nearestCell(from, maxDist, JungleMobs::inLakeWater);
    }

    public static boolean isDamp(Char ch) {
        // Rain alone is enough, so in any rain every mob counts as damp wherever it stands.
        return inWater(ch.pos) || raining() || ch.buff(Wet.class) != null;
    }

    public static int nearestWater(int from, int maxDist) {
        // Reads the raw water array, so weather-flooded cells count here, unlike nearestLakeWater.
        return nearestCell(from, maxDist, c -> Dungeon.level.water[c]);
    }

    // Nearest walkable, char-free cell (within maxDist along the path) where `ok` holds, or -1.
    public static int nearestCell(int from, int maxDist, IntPredicate ok) {
        Level l = Dungeon.level;
        // The start cell is returned as soon as it passes, without any occupancy or passability
        // check, because the caller usually stands there.
        if (ok.test(from)) {
            return from;
        }
        boolean[] pass = new boolean[l.length()];
        for (int i = 0; i < pass.length; i++) {
            pass[i] = l.passable[i] && !l.solid[i];
        }
        // Forcing the start cell open lets the distance map spread even when the caller stands on
        // a cell the mask would block.
        pass[from] = true;
        // Fills PathFinder.distance with step counts up to maxDist; cells it does not reach keep
        // Integer.MAX_VALUE, so the strict test below never picks them.
        PathFinder.buildDistanceMap(from, pass, maxDist);
        int best = -1;
        int bd = Integer.MAX_VALUE;
        for (int i = 0; i < l.length(); i++) {
            // The strict < keeps the first cell found, so ties go to the lowest index. For
            // example, two matching cells both 2 steps away at indices 40 and 75 give 40.
            if (PathFinder.distance[i] < bd && ok.test(i) && Actor.findChar(i) == null) {
                bd = PathFinder.distance[i];
                best = i;
            }
        }
        return best;
    }

    // Herd-call: every living ally within range is beckoned onto the target cell. Termite workers,
    // soldiers, mounds and newt tails are skipped. Returns how many were roused.
    public static int rouse(Mob caller, int range, int targetCell) {
        int n = 0;
        // Iterates over a copy, so a beckon that changes the level's mob set cannot disturb the
        // loop.
        for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
            if (m != caller && m.alignment == caller.alignment && m.isAlive()
                    && !(m instanceof TermiteWorker) && !(m instanceof TermiteSoldier)
                    && !(m instanceof TermiteMound) && !(m instanceof NewtTail)
                    && Dungeon.level.distance(caller.pos, m.pos) <= range) {
                m.beckon(targetCell);
                n++;
            }
        }
        return n;
    }

    /**
     * Returns a new list on each call. Depths 6 to 8 have their own mix, and every other depth
     * uses the default mix. Repeated entries weight how often a mob type appears.
     */
    public static ArrayList<Class<? extends Mob>> rotation(int depth) {
        ArrayList<Class<? extends Mob>> list;
        switch (depth) {
            case 6 -> list = new ArrayList<>(Arrays.asList(
                    RainNewt.class, RainNewt.class,
                    MudBoar.class, MudBoar.class,
                    WhistleBaboon.class, HowlerMonkey.class,
                    JungleCroc.class
            ));
            case 7 -> list = new ArrayList<>(Arrays.asList(
                    RainNewt.class, MudBoar.class, MudBoar.class,
                    WhistleBaboon.class, HowlerMonkey.class,
                    JungleCroc.class, StranglerFig.class
            ));
            case 8 -> list = new ArrayList<>(Arrays.asList(
                    RainNewt.class, MudBoar.class, MudBoar.class,
                    WhistleBaboon.class, WhistleBaboon.class,
                    HowlerMonkey.class, JungleCroc.class,
                    JungleCroc.class, StranglerFig.class
            ));
            default -> list = new ArrayList<>(Arrays.asList(
                    MudBoar.class, MudBoar.class,
                    WhistleBaboon.class, WhistleBaboon.class,
                    HowlerMonkey.class, JungleCroc.class,
                    JungleCroc.class, StranglerFig.class,
                    RainNewt.class
            ));
        }

        // Each eligible entry has a 1 in 50 chance to become its rare variant.
        for (int i = 0; i < list.size(); i++) {
            Class<? extends Mob> c = list.get(i);
            if (Random.Int(50) == 0) {
                if (c == MudBoar.class) {
                    list.set(i, TuskKing.class);
                } else if (c == JungleCroc.class) {
                    list.set(i, AlbinoCroc.class);
                } else if (c == RainNewt.class) {
                    list.set(i, FireNewt.class);
                }
            }
        }
        return list;
    }

}
