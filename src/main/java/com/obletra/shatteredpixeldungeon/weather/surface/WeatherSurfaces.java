package com.obletra.shatteredpixeldungeon.weather.surface;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/** Which cells of a level count as weather ground, as reported by the
 *  level's {@link WeatherSurface} decorations.
 *
 *  The result is cached per level and rebuilt when invalidated, when the
 *  level or its size changes, or when the decoration list sizes change. */
public final class WeatherSurfaces {

    /** The cached per-cell mask and what it was built for. The mask is
     *  published in one assignment once fully built. */
    private static Level cachedLevel;
    private static boolean[] mask;
    /**
     * -1 never equals a real count, so the first query always rebuilds.
     */
    private static int cachedObjects = -1;

    /** Set by {@link #invalidate()}; forces a rebuild on the next query even
     *  when the decoration counts are unchanged. */
    private static boolean dirty = true;

    private WeatherSurfaces() {}

    /** Forces a rebuild of the mask on the next query. */
    public static synchronized void invalidate() {
        dirty = true;
    }

    /** Whether `cell` is weather ground on `level`. */
    public static synchronized boolean groundUnder(Level level, int cell) {
        // Out-of-range cells return false without building the mask.
        if (level == null || cell < 0 || cell >= level.length()) return false;
        boolean[] m = ensureMask(level);
        return m != null && m[cell];
    }

    /** The whole mask, rebuilt if out of date; null for a null level. */
    public static synchronized boolean[] groundUnderMask(Level level) {
        // Returns the cached array itself. A later rebuild at the same size refills it in place.
        return level == null ? null : ensureMask(level);
    }

    /** Brings the cached mask up to date against the level's current contents. */
    private static boolean[] ensureMask(Level level) {
        // A change in the decoration counts triggers a rebuild; other edits
        // need an explicit invalidate().
        int objects = count(level.customTiles) + count(level.customWalls);
        if (dirty || level != cachedLevel || mask == null
                || mask.length != level.length() || objects != cachedObjects) {
            rebuild(level);
            cachedObjects = objects;
        }
        return mask;
    }

    private static int count(Collection<?> list) {
        return list == null ? 0 : list.size();
    }

    private static void rebuild(Level level) {
        boolean[] m = mask;
        if (m == null || m.length != level.length()) {
            m = new boolean[level.length()];
        } else {
            // Same size: reuse the array.
            Arrays.fill(m, false);
        }
        collect(level, level.customTiles, m);
        collect(level, level.customWalls, m);

        mask = m; // one assignment: never half-built
        cachedLevel = level;
        dirty = false;
    }

    private static void collect(Level level, Collection<CustomTilemap> src, boolean[] m) {
        if (src == null || src.isEmpty()) return;

        // Scan a copy, in case the list is edited elsewhere meanwhile.
        Object[] all;
        try {
            // A concurrent change during copying shows up as a RuntimeException. That list's cells
            // stay false, and since dirty is still cleared, nothing retries until the counts
            // change or invalidate() is called.
            all = new ArrayList<>(src).toArray();
        } catch (RuntimeException e) {
            // The list changed while copying; skip it this time.
            return;
        }

        for (Object o : all) {
            if (!(o instanceof WeatherSurface)) continue;
            // The lists hold CustomTilemap, so every WeatherSurface found here is one.
            CustomTilemap ct = (CustomTilemap) o;

            int w = level.width();
            // The decoration's area plus a 2-cell margin, clamped to the level.
            int x0 = Math.max(0, ct.tileX - 2);
            // Example: tileX 5, tileW 3 gives columns 3..10. A zero or negative width counts as 1.
            int x1 = Math.min(w - 1, ct.tileX + Math.max(1, ct.tileW) + 2);
            int y0 = Math.max(0, ct.tileY - 2);
            int y1 = Math.min(level.height() - 1, ct.tileY + Math.max(1, ct.tileH) + 2);

            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    int c = x + y * w;
                    // Cells already set skip the weatherGroundUnder call.
                    if (!m[c] && ((WeatherSurface) ct).weatherGroundUnder(c)) {
                        m[c] = true;
                    }
                }
            }
        }
    }
}
