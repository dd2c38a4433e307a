package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ProceduralNoise;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Level-wide snow coverage for the current floor.
 *
 * Meshing model:
 * - `rebuildLevelMesh(...)` builds the full-level mesh synchronously.
 * - `scheduleRebuild(...)` + `stepIncrementalRebuild(...)` build a staged mesh across frames
 *   and swap it into the live buffer when complete.
 * - each tile is split into SUB_GRID x SUB_GRID subcells; runs of covered subcells with the
 *   same band type are emitted as single quads.
 */
public class SnowGroundVisual extends Visual {

    // Ground-band mesh granularity and per-pixel field sampling share the same subcell step.
    public static final int SUB_GRID = 16;
    // Width of one sampled subcell in world pixels.
    public static final float SUB_PIXEL_SIZE = 16f / SUB_GRID;
    // Floats per vertex: position, texture coordinates, colour.
    private static final int STRIDE = 8;

    private int maxQuads = 49152; // Initial capacity; grows on demand.
    private FloatBuffer vertices;
    private Vertexbuffer vbo;
    private int quadCount = 0;

    // --- Staging buffers for incremental mesh rebuild ---
    /** Back-buffer for incremental rebuild; null when no rebuild is staged. */
    private FloatBuffer stagingVertices;
    /** Current quad count in the staging buffer. */
    private int stagingQuadCount = 0;
    /** Current capacity of the staging buffer (may differ from maxQuads during staging). */
    private int stagingMaxQuads = 49152;
    /** Row-start quad indices accumulated during incremental build; swapped to
     * {@link #rowStartQuad} on completion. */
    private int[] stagingRowStart;
    /** Row-end quad indices accumulated during incremental build. */
    private int[] stagingRowEnd;
    /** Whether an incremental rebuild is currently in progress. */
    private boolean stagingInProgress = false;
    /** Next row to process in the incremental rebuild. */
    private int stagingNextRow = 0;
    /** Level being built; captured at start to detect stale builds. */
    private Level stagingLevel = null;
    /** Map dimensions captured at staging start for consistent row calculations. */
    private int stagingWidth = 0;
    private int stagingHeight = 0;
    private float stagingAccumulation = 0f;
    private float stagingBaseThreshold = 0f;
    private boolean stagingWaterFrozen = false;
    private boolean[] stagingUnderMask = null;
    // Cached raw noise from NoiseSnapshot during a build (null = compute inline).
    private float[] curNoise = null;
    private int curNoiseW = 0;
    private int curNoiseH = 0;
    /** True while vertices are being written to staging instead of live buffer. */
    private boolean writingStaging = false;
    private final BoundaryFlags sharedFlags = new BoundaryFlags();

    /** Row range boundaries in the live vertex buffer (for draw-time frustum culling). */
    private int[] rowStartQuad;
    private int[] rowEndQuad;

    @Override
    public boolean isVisible() { return visible; }

    /**
     * Immutable snapshot of the noise grid together with the offsets it was
     * built with. Held via {@link #cachedNoise}; replaced as a whole on re-seed.
     */
    private static final class NoiseSnapshot {
        final Level level;
        final int gridW, gridH;
        final long seed;
        final float offX, offY;
        final float[] data;
        NoiseSnapshot(Level level, int gridW, int gridH, long seed, float offX, float offY, float[] data) {
            this.level = level; this.gridW = gridW; this.gridH = gridH; this.seed = seed;
            this.offX = offX;   this.offY = offY;   this.data = data;
        }
    }

    /**
     * Published by {@link #ensureNoiseCache(Level)} AFTER {@link #offX}/{@link #offY}
     * are updated. Readers must see the matching offsets paired with the data
     * array via the same snapshot, so the snapshot (not the raw fields) is the
     * source of truth on the hot path.
     */
    private static volatile NoiseSnapshot cachedNoise = null;

    /**
     * Fallback noise-sample offset, derived from {@code Dungeon.seedCurDepth()}
     * for the most recently cached level.
     */
    private static volatile float offX = 0f;
    private static volatile float offY = 0f;

    /**
     * Number of quantile bins in the field and legacy CDFs.
     */
    private static final int CDF_N = 1024;

    /**
     * Number of bins in the combined raw-field-to-legacy LUT, so
     * {@link #computeRawSnowNoise} maps a raw field sample with one bin lookup
     * plus linear interpolation instead of two CDF lookups.
     */
    private static final int RAW_LUT_N = 2048;
    /**
     * Lower endpoint of the raw-to-legacy LUT in field-space.
     */
    private static final float RAW_MIN;
    private static final float RAW_INV_SPAN;
    private static final float[] FIELD_Q = new float[CDF_N + 1];
    private static final float[] LEGACY_Q = new float[CDF_N + 1];
    private static final float[] RAW_TO_LEGACY = new float[RAW_LUT_N + 1];
    static {
        // Calibrate quantiles against the field distribution at zero offset.
        final int side = 192;
        // 192 x 192 = 36,864 samples spaced 9.37 pixels apart cover a square about 1,799 pixels
        // wide. The calibration runs once, at class load, with nine perlin2D calls per sample.
        final float stride = 9.37f;
        final float[] fieldSamples = new float[side * side];
        final float[] legacySamples = new float[side * side];
        int k = 0;
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                float px = i * stride;
                float py = j * stride;
                fieldSamples[k] = fieldRaw(px, py, 0f, 0f);
                legacySamples[k] = legacyRaw(px, py);
                k++;
            }
        }
        Arrays.sort(fieldSamples);
        Arrays.sort(legacySamples);
        int last = fieldSamples.length - 1;
        for (int q = 0; q <= CDF_N; q++) {
            // Quantile q takes the sorted sample at fraction q/1024 of the array. With 36,864
            // samples, last is 36,863 and q = 512 gives round(18,431.5) = 18,432.
            int idx = Math.round(q / (float) CDF_N * last);
            FIELD_Q[q] = fieldSamples[idx];
            LEGACY_Q[q] = legacySamples[idx];
        }
        RAW_MIN = FIELD_Q[0];
        // The 1e-6 floor keeps RAW_INV_SPAN finite if every calibration sample were equal.
        float rawSpan = Math.max(1e-6f, FIELD_Q[CDF_N] - RAW_MIN);
        RAW_INV_SPAN = RAW_LUT_N / rawSpan;
        // Now composite the extra stages: field → CDF → coverage q → LEGACY_Q.
        for (int i = 0; i <= RAW_LUT_N; i++) {
            // Each LUT entry maps an evenly spaced raw value to its quantile in the field
            // distribution and then to the legacy sample at that quantile. The warped field
            // therefore keeps the legacy distribution, and legacy thresholds keep their coverage
            // meaning.
            float v = RAW_MIN + rawSpan * (i / (float) RAW_LUT_N);
            float u = fieldToUniform(v);
            RAW_TO_LEGACY[i] = uniformToLegacy(u);
        }
    }

    /** Domain-warped layered Perlin in [0, 1] before coverage remapping. */
    private static float fieldRaw(float px, float py, float seedOffX, float seedOffY) {
        // Domain warp using low-frequency perlin to bend shapes.
        float X = px + seedOffX;
        float Y = py + seedOffY;
        // Low-frequency warp at 0.02 cycles per pixel, scaled by 6, bends the sample position by a
        // few pixels before the octaves are read.
        float wx = ProceduralNoise.perlin2D(X * 0.02f + 31.7f, Y * 0.02f) * 6.0f;
        float wy = ProceduralNoise.perlin2D(X * 0.02f, Y * 0.02f + 57.3f) * 6.0f;
        float sx = X + wx;
        float sy = Y + wy;
        float n0 = (ProceduralNoise.perlin2D(sx * 0.012f, sy * 0.012f) + 1f) * 0.5f; // macro body mask
        float n1 = (ProceduralNoise.perlin2D(sx * 0.040f, sy * 0.040f) + 1f) * 0.5f;
        float n2 = (ProceduralNoise.perlin2D(sx * 0.110f, sy * 0.110f) + 1f) * 0.5f;
        float n3 = (ProceduralNoise.perlin2D(sx * 0.280f, sy * 0.280f) + 1f) * 0.5f;
        // The octave weights sum to 1.0, so the result stays in [0, 1] whenever each octave does.
        return n0 * 0.45f + n1 * 0.30f + n2 * 0.17f + n3 * 0.08f;
    }

    /** Legacy three-octave noise in [0, 1]; no warp, no seed offset. */
    private static float legacyRaw(float px, float py) {
        float n1 = (ProceduralNoise.perlin2D(px * 0.040f, py * 0.040f) + 1f) * 0.5f;
        float n2 = (ProceduralNoise.perlin2D(px * 0.110f, py * 0.110f) + 1f) * 0.5f;
        float n3 = (ProceduralNoise.perlin2D(px * 0.280f, py * 0.280f) + 1f) * 0.5f;
        // The weights 0.68 + 0.24 + 0.08 sum to 1.0.
        return n1 * 0.68f + n2 * 0.24f + n3 * 0.08f;
    }

    private static float fieldToUniform(float v) {
        if (v <= FIELD_Q[0]) return 0f;
        if (v >= FIELD_Q[CDF_N]) return 1f;
        int lo = 0, hi = CDF_N;
        // Invariant: FIELD_Q[lo] <= v < FIELD_Q[hi]. The guards above keep v strictly inside, and
        // the sorted tables make the search valid.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (FIELD_Q[mid] <= v) lo = mid;
            else hi = mid;
        }
        float span = FIELD_Q[hi] - FIELD_Q[lo];
        // Runs of equal quantiles have zero span, so t falls back to 0 instead of dividing by
        // zero.
        float t = span > 1e-6f ? (v - FIELD_Q[lo]) / span : 0f;
        return (lo + t) / CDF_N;
    }

    private static float uniformToLegacy(float u) {
        if (u <= 0f) return LEGACY_Q[0];
        if (u >= 1f) return LEGACY_Q[CDF_N];
        // For u strictly inside (0, 1), i is at most 1023, so i + 1 stays within the 1025-entry
        // table.
        float f = u * CDF_N;
        int i = (int) f;
        float t = f - i;
        return LEGACY_Q[i] + (LEGACY_Q[i + 1] - LEGACY_Q[i]) * t;
    }

    /**
     * Convert a coverage fraction in [0, 1] into a legacy-noise threshold:
     * samples at or above the threshold cover roughly that fraction.
     */
    public static float coverageThreshold(float coverage) {
        // Coverage c maps to the (1 - c) legacy quantile. For example, 0.65 gives the
        // 35th-percentile value, which about 65% of samples meet or exceed.
        return uniformToLegacy(1f - Math.max(0f, Math.min(1f, coverage)));
    }

    /**
     * Inverse of {@link #uniformFraction(float)}: given a desired LOW-REGION
     * FRACTION in [0, 1] (fraction of samples expected to fall at or below the
     * threshold), return the legacy-noise threshold that achieves it.
     */
    public static float lowFractionThreshold(float fraction) {
        // Fraction = fraction of samples expected to be BELOW the threshold.
        return uniformToLegacy(Math.max(0f, Math.min(1f, fraction)));
    }

    /**
     * Given a legacy-noise threshold, return the fraction of samples expected
     * at or below it.
     */
    public static float uniformFraction(float threshold) {
        // Inverse of lowFractionThreshold, against the legacy CDF.
        if (threshold <= LEGACY_Q[0]) return 0f;
        if (threshold >= LEGACY_Q[CDF_N]) return 1f;
        int lo = 0, hi = CDF_N;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (LEGACY_Q[mid] <= threshold) lo = mid;
            else hi = mid;
        }
        float span = LEGACY_Q[hi] - LEGACY_Q[lo];
        // A zero span between equal quantiles returns the lower bin edge instead of dividing by
        // zero.
        float t = span > 0f ? (threshold - LEGACY_Q[lo]) / span : 0f;
        return (lo + t) / CDF_N;
    }

    /** Per-seed x offset used by the noise sampler. */
    public static float offsetX() {
        NoiseSnapshot snap = cachedNoise;
        // Falls back to the last published offset when the snapshot belongs to another level.
        return snap != null && snap.level == Dungeon.level ? snap.offX : offX;
    }

    /** Per-seed y offset used by the noise sampler. */
    public static float offsetY() {
        NoiseSnapshot snap = cachedNoise;
        return snap != null && snap.level == Dungeon.level ? snap.offY : offY;
    }

    /** Derive a deterministic per-seed offset from a 64-bit level seed. */
    private static float seedOffsetX(long seed) {
        // Hash to a 14-bit integer and scale into a wide domain so different
        // seeds sample different Perlin regions.
        long h = seed * 0x9E3779B97F4A7C15L;
        h ^= (h >>> 31);
        // The low 14 bits give 0 to 16,383, and scaling by 1.3 spreads offsets over 0 to about
        // 21,298 pixels.
        return (int) (h & 0x3FFF) * 1.3f;
    }

    private static float seedOffsetY(long seed) {
        long h = seed * 0x9E3779B97F4A7C15L;
        h ^= (h >>> 31);
        // Bits 20 to 33 of the same hash do not overlap the 14 bits used for X, so the two axes
        // vary independently.
        return (int) ((h >>> 20) & 0x3FFF) * 1.3f;
    }

    /**
     * Compute per-seed-warped snow coverage noise at a grid coordinate, mapped
     * onto the legacy noise distribution through {@link #RAW_TO_LEGACY}. Uses
     * the cached {@link NoiseSnapshot#offX} / {@link NoiseSnapshot#offY} when a
     * snapshot for the current level is active so the offsets match the data array.
     */
    public static float computeRawSnowNoise(float px, float py) {
        NoiseSnapshot snap = cachedNoise;
        // Offsets come from the same snapshot as the cached data, so inline samples line up with
        // the cached grid; the fallback fields are used only when no snapshot matches the current
        // level.
        float ox = snap != null && snap.level == Dungeon.level ? snap.offX : offX;
        float oy = snap != null && snap.level == Dungeon.level ? snap.offY : offY;
        return computeRawSnowNoise(px, py, ox, oy);
    }

    private static float computeRawSnowNoise(float px, float py, float seedOffX, float seedOffY) {
        float v = fieldRaw(px, py, seedOffX, seedOffY);
        // Direct bin lookup into the evenly spaced LUT.
        if (v <= RAW_MIN) return RAW_TO_LEGACY[0];
        // f runs from 0 to 2048 across the calibrated range. The checks on either side clamp
        // values outside it to the end entries, so idx + 1 never exceeds 2048.
        float f = (v - RAW_MIN) * RAW_INV_SPAN;
        if (f >= RAW_LUT_N) return RAW_TO_LEGACY[RAW_LUT_N];
        int idx = (int) f;
        float frac = f - idx;
        return RAW_TO_LEGACY[idx] + (RAW_TO_LEGACY[idx + 1] - RAW_TO_LEGACY[idx]) * frac;
    }

    /** Build the noise grid for the given level if not already cached. */
    public static void ensureNoiseCache(Level level) {
        if (level == null) return;
        // One cached sample per world pixel. For example, a 32 x 32-tile level gives a 512 x 512
        // grid of 262,144 floats.
        int gw = level.width()  * SUB_GRID;
        int gh = level.height() * SUB_GRID;
        long seed = Dungeon.seedCurDepth();
        NoiseSnapshot snap = cachedNoise;
        // Lock-free fast path. The cache key is the level object, the grid size and the depth
        // seed, so the same Level object under a different seed still rebuilds.
        if (snap != null && snap.level == level && snap.gridW == gw && snap.gridH == gh && snap.seed == seed) return;

        synchronized (SnowGroundVisual.class) {
            // Re-read under the lock so two threads that both missed the fast path build the grid
            // only once.
            snap = cachedNoise;   // another thread may have built while we waited
            if (snap != null && snap.level == level && snap.gridW == gw && snap.gridH == gh && snap.seed == seed) {
                return;
            }
            // Compute offsets + noise into LOCALS first, then publish offsets
            // and snapshot. Readers see either the old snapshot (with its
            // correct offsets) or the new one; they can never pair the new
            // data array with stale offsets.
            final float ox = seedOffsetX(seed);
            final float oy = seedOffsetY(seed);
            int total = gw * gh;
            float[] fresh = new float[total];
            for (int y = 0; y < gh; y++) {
                int rowOff = y * gw;
                for (int x = 0; x < gw; x++) {
                    fresh[rowOff + x] = computeRawSnowNoise(x, y, ox, oy);
                }
            }
            // Publish offsets FIRST via the fallback fields, then swap the
            // snapshot reference. Any reader that observes the new snapshot is
            // guaranteed to also observe the correct ox/oy.
            offX = ox;
            offY = oy;
            cachedNoise = new NoiseSnapshot(level, gw, gh, seed, ox, oy, fresh);
        }
    }

    /** Cached noise grid for the given level, or null if the cache belongs to another level. */
    static float[] noiseCacheRef(Level level) {
        NoiseSnapshot snap = cachedNoise;
        return snap != null && snap.level == level ? snap.data : null;
    }

    /** Sample snow noise, using the current level's cached grid when in range. */
    public static float sampleSnowNoise(float px, float py) {
        Level curLevel = Dungeon.level;
        NoiseSnapshot snap = cachedNoise;

        // Builds the cache lazily the first time a new level is sampled.
        if (curLevel != null && (snap == null || snap.level != curLevel)) {
            ensureNoiseCache(curLevel);
            snap = cachedNoise;
        }

        if (snap != null && snap.level == curLevel) {
            // Casting truncates toward zero, so coordinates in (-1, 0) read row or column 0;
            // anything further outside the grid is computed inline.
            int ix = (int) px;
            int iy = (int) py;
            if (ix >= 0 && ix < snap.gridW && iy >= 0 && iy < snap.gridH) {
                return snap.data[iy * snap.gridW + ix];
            } else {
                return computeRawSnowNoise(px, py, snap.offX, snap.offY);
            }
        }
        // With no snapshot for the current level, this uses the last published offsets.
        return computeRawSnowNoise(px, py, offX, offY);
    }

    public static class BoundaryFlags {
        public boolean repelLeft;
        public boolean repelRight;
        public boolean repelUp;
        public boolean repelDown;
        public boolean repelUpLeft;
        public boolean repelUpRight;
        public boolean repelDownLeft;
        public boolean repelDownRight;
        public boolean hasRepel;
        public boolean obstLeft;
        public boolean obstRight;
        public boolean obstUp;
        public boolean obstDown;
        public boolean obstUpLeft;
        public boolean obstUpRight;
        public boolean obstDownLeft;
        public boolean obstDownRight;
        public boolean hasObstacle;

        public void init(Level level, int cell, int x, int y, int mapW, int mapH) {
            init(level, cell, x, y, mapW, mapH, WeatherManager.isWaterFrozen());
        }

        public void init(Level level, int cell, int x, int y, int mapW, int mapH, boolean waterFrozen) {
            // Each bounds test short-circuits before the index, so cell - 1 at x == 0 never wraps
            // onto the previous row's last cell.
            repelLeft      = x > 0        && isNonSnowBoundary(level, cell - 1,        waterFrozen);
            repelRight     = x < mapW - 1 && isNonSnowBoundary(level, cell + 1,        waterFrozen);
            repelUp        = y > 0        && isNonSnowBoundary(level, cell - mapW,     waterFrozen);
            repelDown      = y < mapH - 1 && isNonSnowBoundary(level, cell + mapW,     waterFrozen);
            repelUpLeft    = x > 0        && y > 0        && isNonSnowBoundary(level, cell - 1 - mapW, waterFrozen);
            repelUpRight   = x < mapW - 1 && y > 0        && isNonSnowBoundary(level, cell + 1 - mapW, waterFrozen);
            repelDownLeft  = x > 0        && y < mapH - 1 && isNonSnowBoundary(level, cell - 1 + mapW, waterFrozen);
            repelDownRight = x < mapW - 1 && y < mapH - 1 && isNonSnowBoundary(level, cell + 1 + mapW, waterFrozen);
            hasRepel = repelLeft || repelRight || repelUp || repelDown
                || repelUpLeft || repelUpRight || repelDownLeft || repelDownRight;

            // Solid obstacle flags (stitchable walls and solid tiles)
            obstLeft      = x > 0        && isSolidObstacle(level.map[cell - 1]);
            obstRight     = x < mapW - 1 && isSolidObstacle(level.map[cell + 1]);
            obstUp        = y > 0        && isSolidObstacle(level.map[cell - mapW]);
            obstDown      = y < mapH - 1 && isSolidObstacle(level.map[cell + mapW]);
            obstUpLeft    = x > 0        && y > 0        && isSolidObstacle(level.map[cell - 1 - mapW]);
            obstUpRight   = x < mapW - 1 && y > 0        && isSolidObstacle(level.map[cell + 1 - mapW]);
            obstDownLeft  = x > 0        && y < mapH - 1 && isSolidObstacle(level.map[cell - 1 + mapW]);
            obstDownRight = x < mapW - 1 && y < mapH - 1 && isSolidObstacle(level.map[cell + 1 + mapW]);
            hasObstacle = obstLeft || obstRight || obstUp || obstDown
                || obstUpLeft || obstUpRight || obstDownLeft || obstDownRight;
        }

        public float computePenalty(int gx, int gy, float px, float py) {
            float repelPenalty = 0f;
            if (hasRepel) {
                float minDist = 16.0f;
                if (repelLeft)      minDist = Math.min(minDist, gx + 0.5f);
                // The literal 15 is SUB_GRID - 1, so these distances assume SUB_GRID is 16. They
                // measure from the subcell centre: gx 0 is 0.5 from the left edge and gx 15 is 0.5
                // from the right.
                if (repelRight)     minDist = Math.min(minDist, (15 - gx) + 0.5f);
                if (repelUp)        minDist = Math.min(minDist, gy + 0.5f);
                if (repelDown)      minDist = Math.min(minDist, (15 - gy) + 0.5f);
                // A diagonal neighbour counts only when neither side sharing that corner is
                // flagged; otherwise the straight-edge distance is already shorter.
                if (repelUpLeft  && !repelLeft  && !repelUp)
                    minDist = Math.min(minDist, (float) Math.hypot(gx + 0.5f, gy + 0.5f));
                if (repelUpRight && !repelRight && !repelUp)
                    minDist = Math.min(minDist, (float) Math.hypot((15 - gx) + 0.5f, gy + 0.5f));
                if (repelDownLeft  && !repelLeft  && !repelDown)
                    minDist = Math.min(minDist, (float) Math.hypot(gx + 0.5f, (15 - gy) + 0.5f));
                if (repelDownRight && !repelRight && !repelDown)
                    minDist = Math.min(minDist, (float) Math.hypot((15 - gx) + 0.5f, (15 - gy) + 0.5f));
                // Concave interior corners: blend the radial corner distance with
                // the axis-aligned distance.
                if (repelLeft && repelUp) {
                    float rCorner = (float) Math.hypot(gx + 0.5f, gy + 0.5f);
                    minDist = Math.min(minDist, rCorner * 0.7f + Math.min(gx + 0.5f, gy + 0.5f) * 0.3f);
                }
                if (repelRight && repelUp) {
                    float rCorner = (float) Math.hypot((15 - gx) + 0.5f, gy + 0.5f);
                    minDist = Math.min(minDist, rCorner * 0.7f + Math.min((15 - gx) + 0.5f, gy + 0.5f) * 0.3f);
                }
                if (repelLeft && repelDown) {
                    float rCorner = (float) Math.hypot(gx + 0.5f, (15 - gy) + 0.5f);
                    minDist = Math.min(minDist, rCorner * 0.7f + Math.min(gx + 0.5f, (15 - gy) + 0.5f) * 0.3f);
                }
                if (repelRight && repelDown) {
                    float rCorner = (float) Math.hypot((15 - gx) + 0.5f, (15 - gy) + 0.5f);
                    minDist = Math.min(minDist, rCorner * 0.7f + Math.min((15 - gx) + 0.5f, (15 - gy) + 0.5f) * 0.3f);
                }
                // Noise jitters the distance by up to 1.8 either way, and the penalty rises
                // linearly as it drops below 5. For example, an effective distance of 2.5 adds
                // 0.35 to the threshold and 0 adds 0.70.
                if (minDist < 6.0f) {
                    float edgeNoise = ProceduralNoise.perlin2D(
                        (px + offsetX()) * 0.22f, (py + offsetY()) * 0.22f);
                    float effectiveDist = minDist + edgeNoise * 1.8f;
                    if (effectiveDist < 5.0f) {
                        float factor = (5.0f - effectiveDist) / 5.0f;
                        repelPenalty = factor * 0.70f;
                    }
                }
            }

            // --- Solid obstacle edge damping (tighter, noisier) ---
            float obstPenalty = 0f;
            if (hasObstacle) {
                float minObstDist = 16.0f;
                if (obstLeft)      minObstDist = Math.min(minObstDist, gx + 0.5f);
                if (obstRight)     minObstDist = Math.min(minObstDist, (15 - gx) + 0.5f);
                if (obstUp)        minObstDist = Math.min(minObstDist, gy + 0.5f);
                if (obstDown)      minObstDist = Math.min(minObstDist, (15 - gy) + 0.5f);
                if (obstUpLeft  && !obstLeft  && !obstUp)
                    minObstDist = Math.min(minObstDist, (float) Math.hypot(gx + 0.5f, gy + 0.5f));
                if (obstUpRight && !obstRight && !obstUp)
                    minObstDist = Math.min(minObstDist, (float) Math.hypot((15 - gx) + 0.5f, gy + 0.5f));
                if (obstDownLeft  && !obstLeft  && !obstDown)
                    minObstDist = Math.min(minObstDist, (float) Math.hypot(gx + 0.5f, (15 - gy) + 0.5f));
                if (obstDownRight && !obstRight && !obstDown)
                    minObstDist = Math.min(minObstDist, (float) Math.hypot((15 - gx) + 0.5f, (15 - gy) + 0.5f));
                if (obstLeft && obstUp) {
                    float rCorner = (float) Math.hypot(gx + 0.5f, gy + 0.5f);
                    minObstDist = Math.min(minObstDist, rCorner * 0.7f + Math.min(gx + 0.5f, gy + 0.5f) * 0.3f);
                }
                if (obstRight && obstUp) {
                    float rCorner = (float) Math.hypot((15 - gx) + 0.5f, gy + 0.5f);
                    minObstDist = Math.min(minObstDist, rCorner * 0.7f + Math.min((15 - gx) + 0.5f, gy + 0.5f) * 0.3f);
                }
                if (obstLeft && obstDown) {
                    float rCorner = (float) Math.hypot(gx + 0.5f, (15 - gy) + 0.5f);
                    minObstDist = Math.min(minObstDist, rCorner * 0.7f + Math.min(gx + 0.5f, (15 - gy) + 0.5f) * 0.3f);
                }
                if (obstRight && obstDown) {
                    float rCorner = (float) Math.hypot((15 - gx) + 0.5f, (15 - gy) + 0.5f);
                    minObstDist = Math.min(minObstDist, rCorner * 0.7f + Math.min((15 - gx) + 0.5f, (15 - gy) + 0.5f) * 0.3f);
                }
                // The obstacle band is narrower, at 4.2 with a 0.65 maximum, and its noise is
                // sampled at a higher frequency than the repel band.
                if (minObstDist < 5.0f) {
                    float obstNoise = ProceduralNoise.perlin2D(
                        (px + offsetX()) * 0.28f, (py + offsetY()) * 0.28f);
                    float effDist = minObstDist + obstNoise * 1.8f;
                    if (effDist < 4.2f) {
                        float factor = (4.2f - effDist) / 4.2f;
                        obstPenalty = factor * 0.65f;
                    }
                }
            }

            // The two penalties do not stack; the stronger one wins.
            return Math.max(repelPenalty, obstPenalty);
        }
    }

    private float sampleNoiseFast(int ix, int iy) {
        // Neighbour lookups one pixel outside the grid at map edges fall back to sampleSnowNoise,
        // which computes them inline.
        if (curNoise != null && ix >= 0 && ix < curNoiseW && iy >= 0 && iy < curNoiseH) {
            return curNoise[iy * curNoiseW + ix];
        }
        return sampleSnowNoise(ix, iy);
    }

    private static final float SNOW_EDGE_FEATHER_THRESHOLD = 0.52f;

    public static boolean isNonSnowBoundary(int tile) {
        // This variant sees only the tile id and ignores level.water flags; the Level overloads
        // check both.
        if (tile == Terrain.WATER) return !WeatherManager.isWaterFrozen();
        return tile == Terrain.CHASM
            || tile == Terrain.EMBERS
            || tile == Terrain.DOOR
            || tile == Terrain.OPEN_DOOR
            || tile == Terrain.LOCKED_DOOR
            || tile == Terrain.CRYSTAL_DOOR;
    }

    public static boolean isNonSnowBoundary(Level level, int cell) {
        return isNonSnowBoundary(level, cell, WeatherManager.isWaterFrozen());
    }

    public static boolean isNonSnowBoundary(Level level, int cell, boolean waterFrozen) {
        // A null level or an out-of-range cell counts as no boundary.
        if (level == null || cell < 0 || cell >= level.length()) return false;
        int tile = level.map[cell];
        boolean water = tile == Terrain.WATER || (level.water != null && level.water[cell]);
        if (water) return !waterFrozen;
        return tile == Terrain.CHASM
            || tile == Terrain.EMBERS
            || tile == Terrain.DOOR
            || tile == Terrain.OPEN_DOOR
            || tile == Terrain.LOCKED_DOOR
            || tile == Terrain.CRYSTAL_DOOR;
    }

    /**
     * True if `(x, y)` is water on the map — either the water tile id in
     * `map[]` OR a cell flagged in `level.water`.
     */
    public static boolean isWaterTile(Level level, int x, int y, int mapW, int mapH) {
        if (level == null || x < 0 || x >= mapW || y < 0 || y >= mapH) return false;
        int c = y * mapW + x;
        return level.map[c] == Terrain.WATER
            || (level.water != null && level.water[c]);
    }

    /**
     * True if `(x, y)` is in-bounds, not CHASM and not water (neither the
     * water tile id nor flagged in `level.water`). Used to find shore cells
     * next to frozen water.
     */
    public static boolean isNonWaterShore(Level level, int x, int y, int mapW, int mapH) {
        if (level == null || x < 0 || x >= mapW || y < 0 || y >= mapH) return false;
        int c = y * mapW + x;
        int tile = level.map[c];
        // CHASM never counts as a shore, so it does not start a fade-in on frozen water.
        if (tile == Terrain.CHASM) return false;
        return tile != Terrain.WATER && (level.water == null || !level.water[c]);
    }

    public static boolean isSolidObstacle(int tile) {
        return DungeonTileSheet.wallStitcheable(tile)
            || tile == Terrain.WALL
            || tile == Terrain.WALL_DECO
            || tile == Terrain.CUSTOM_DECO
            || tile == 36;
    }

    /**
     * Rebuild the level mesh immediately for the given accumulation target.
     */
    public void rebuildLevelMesh(float accumulation) {
        if (Dungeon.level == null) return;
        // Sync rebuild supersedes any in-progress incremental staging.
        stagingInProgress = false;
        dirty = false;
        targetAccumulation = accumulation;

        Level level = Dungeon.level;
        ensureNoiseCache(level);

        int mapW = level.width();
        int mapH = level.height();
        int tileSize = SUB_GRID;

        x = 0;
        y = 0;
        width = mapW * tileSize;
        height = mapH * tileSize;
        builtWidth = mapW;
        builtHeight = mapH;
        builtAccumulation = accumulation;
        builtLevel = level;

        vertices.clear();
        quadCount = 0;

        if (accumulation <= 0.01f) {
            vertices.position(0);
            return;
        }

        float baseThreshold = coverageThreshold(accumulation);
        boolean waterFrozen = WeatherManager.isWaterFrozen();
        boolean[] underMask = WeatherSurfaces.groundUnderMask(level);
        // Cache noise reference for fast inline sampling (avoids cache checks per access).
        curNoise = noiseCacheRef(level);
        curNoiseW = mapW * SUB_GRID;
        curNoiseH = mapH * SUB_GRID;

        // Allocate row-tracking arrays (reused across rebuilds)
        if (rowStartQuad == null || rowStartQuad.length < mapH) {
            rowStartQuad = new int[mapH];
            rowEndQuad = new int[mapH];
        }

        writingStaging = false;
        for (int y = 0; y < mapH; y++) {
            rowStartQuad[y] = quadCount;
            buildRow(level, y, mapW, mapH, accumulation, baseThreshold, waterFrozen, underMask, sharedFlags);
            rowEndQuad[y] = quadCount;
        }

        // Clearing the grid reference makes any later sampleNoiseFast call outside a build use the
        // checked path.
        curNoise = null;

        // The limit bounds the upload to the floats written this build: 32 per quad.
        vertices.limit(quadCount * 4 * 8);
        vertices.position(0);
        // The GL buffer is created lazily in draw(), so before the first draw only the client
        // buffer is filled.
        if (vbo != null && quadCount > 0) vbo.updateVertices(vertices);
    }

    // Churn control for incremental rebuilds
    private volatile boolean dirty = false;
    public void markDirty() { dirty = true; }
    /**
     * Returns true at most once for each markDirty before the flag is cleared again.
     */
    public boolean consumeDirty() { if (dirty) { dirty = false; return true; } return false; }

    public SnowGroundVisual() {
        super(0, 0, 0, 0);
        // Capacity in bytes is quads x 4 vertices x 8 floats x 4 bytes, 6 MiB for the initial
        // 49,152 quads. The buffer is direct and in native byte order for upload.
        ByteBuffer vbb = ByteBuffer.allocateDirect(maxQuads * 4 * 8 * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertices = vbb.asFloatBuffer();
    }

    private void ensureCapacity(int additionalQuads) {
        // When writing to staging, use the staging buffer capacity.
        if (writingStaging) {
            if (stagingVertices == null) {
                // Staging starts at least as large as the live buffer, so the first staged build
                // rarely has to grow.
                stagingMaxQuads = Math.max(49152, maxQuads);
                ByteBuffer vbb = ByteBuffer.allocateDirect(stagingMaxQuads * 4 * 8 * 4);
                vbb.order(ByteOrder.nativeOrder());
                stagingVertices = vbb.asFloatBuffer();
            }
            if (stagingQuadCount + additionalQuads <= stagingMaxQuads) return;
            // Capacity at least doubles. For example, a full 49,152-quad buffer grows to 98,304.
            stagingMaxQuads = Math.max(stagingMaxQuads * 2, stagingQuadCount + additionalQuads + 4096);
            ByteBuffer vbb = ByteBuffer.allocateDirect(stagingMaxQuads * 4 * 8 * 4);
            vbb.order(ByteOrder.nativeOrder());
            FloatBuffer newVertices = vbb.asFloatBuffer();
            // Only the written floats are copied, and put leaves the new buffer's position at
            // their end, so later quads append after them.
            stagingVertices.position(0);
            stagingVertices.limit(stagingQuadCount * 4 * 8);
            newVertices.put(stagingVertices);
            stagingVertices = newVertices;
            return;
        }
        // Normal (live buffer) path.
        if (quadCount + additionalQuads <= maxQuads) return;
        maxQuads = Math.max(maxQuads * 2, quadCount + additionalQuads + 4096);
        ByteBuffer vbb = ByteBuffer.allocateDirect(maxQuads * 4 * 8 * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer newVertices = vbb.asFloatBuffer();
        if (vertices != null) {
            vertices.position(0);
            vertices.limit(quadCount * 4 * 8);
            newVertices.put(vertices);
        }
        vertices = newVertices;
    }

    /**
     * Process one row of tiles, appending run quads of covered subcells to the
     * active vertex buffer.
     */
    private void buildRow(Level level, int y, int mapW, int mapH, float accumulation,
                          float baseThreshold, boolean waterFrozen, boolean[] underMask,
                          BoundaryFlags flags) {
        int tileSize = SUB_GRID;
        final float SUB = SUB_PIXEL_SIZE; // one noise sample = one world pixel
        for (int x = 0; x < mapW; x++) {
            int cell = x + y * mapW;

            // Door tiles get no snow. Props (statues, barrels, bookshelves,
            // alchemy pot, wells, pedestal) and stairs mask out their silhouette;
            // frozen water fades in from its shores; other floor tiles use the
            // boundary/obstacle penalty solver.
            int tile = level.map[cell];
            // Door tiles are skipped before any flags are computed, so they never emit quads.
            boolean isDoor = (tile == Terrain.DOOR
                || tile == Terrain.OPEN_DOOR
                || tile == Terrain.LOCKED_DOOR
                || tile == Terrain.CRYSTAL_DOOR);
            if (isDoor) continue;

            boolean isTrap = (tile == Terrain.TRAP || tile == Terrain.INACTIVE_TRAP || tile == Terrain.SECRET_TRAP);
            boolean isStatue = (tile == Terrain.STATUE || tile == Terrain.STATUE_SP);
            boolean isBarrel = (tile == Terrain.REGION_DECO || tile == Terrain.REGION_DECO_ALT
                || tile == Terrain.BARRICADE);
            boolean isBookshelf = (tile == Terrain.BOOKSHELF
                || tile == 99 || tile == 100);
            boolean isAlchemy = (tile == Terrain.ALCHEMY);
            boolean isWell = (tile == Terrain.WELL || tile == Terrain.EMPTY_WELL);
            boolean isPedestal = (tile == Terrain.PEDESTAL);
            boolean isCustomDeco = (tile == 23);
            boolean isEntrance = (tile == Terrain.ENTRANCE || tile == Terrain.ENTRANCE_SP);
            boolean isExit = (tile == Terrain.EXIT || tile == Terrain.UNLOCKED_EXIT
                || tile == Terrain.LOCKED_EXIT);
            boolean isStairs = isEntrance || isExit;
            // The under mask marks a cell as a prop so it can take snow, but only the named prop
            // types below get a silhouette cut out.
            boolean isPropObstacle = isStatue || isBarrel || isBookshelf || isAlchemy
                || isWell || isPedestal || isCustomDeco
                || (underMask != null && cell < underMask.length && underMask[cell]);
            boolean isWater = tile == Terrain.WATER
                || (level.water != null && level.water[cell]);
            boolean isFrozenWater = isWater && waterFrozen;
            // && binds tighter than ||, so the length check guards only the Terrain.flags lookup.
            // Props, traps, stairs and frozen water count as floor regardless of flag bit 0.
            boolean isFloor = (tile < Terrain.flags.length && (Terrain.flags[tile] & Terrain.PASSABLE) != 0
                || isTrap || isPropObstacle || isStairs || isFrozenWater);
            // Tile-level exclusion for non-snowable terrain types.
            if (tile == Terrain.CHASM) isFloor = false;
            if (isWater && !isFrozenWater) isFloor = false;
            if (tile == Terrain.EMBERS) isFloor = false;
            if (!isFloor) continue;

            // Neighbour flags for boundary penalties and frozen-water shore distances.
            flags.init(level, cell, x, y, mapW, mapH, waterFrozen);
            // Shore flags stay false unless this cell is frozen water, which skips the
            // shore-distance work for every other tile.
            boolean shoreLeft = isFrozenWater && isNonWaterShore(level, x - 1, y, mapW, mapH);
            boolean shoreRight = isFrozenWater && isNonWaterShore(level, x + 1, y, mapW, mapH);
            boolean shoreUp = isFrozenWater && isNonWaterShore(level, x, y - 1, mapW, mapH);
            boolean shoreDown = isFrozenWater && isNonWaterShore(level, x, y + 1, mapW, mapH);
            boolean shoreUpLeft = isFrozenWater && isNonWaterShore(level, x - 1, y - 1, mapW, mapH);
            boolean shoreUpRight = isFrozenWater && isNonWaterShore(level, x + 1, y - 1, mapW, mapH);
            boolean shoreDownLeft = isFrozenWater && isNonWaterShore(level, x - 1, y + 1, mapW, mapH);
            boolean shoreDownRight = isFrozenWater && isNonWaterShore(level, x + 1, y + 1, mapW, mapH);
            boolean hasShore = shoreLeft || shoreRight || shoreUp || shoreDown
                || shoreUpLeft || shoreUpRight || shoreDownLeft || shoreDownRight;

            int basePx = x * tileSize;
            int basePy = y * tileSize;
            float tileOriginX = basePx;
            float tileOriginY = basePy;

            for (int gy = 0; gy < SUB_GRID; gy++) {
                int pyi = basePy + gy;
                float py = tileOriginY + gy * SUB;
                // Run state resets for each subcell row of each tile, so a quad never spans two
                // tiles or two rows.
                int runStart = -1;
                int runType = 0;

                for (int gx = 0; gx < SUB_GRID; gx++) {
                    int pxi = basePx + gx;
                    float px = tileOriginX + gx * SUB;

                    float n = sampleNoiseFast(pxi, pyi);
                    if (isBarrel) {
                        // Barrel silhouette: tapered body with a curved bottom rim
                        // and a noisy edge.
                        float dx = Math.abs(gx - 7.5f);
                        // The body is about 9.2 subcells wide at gy 4.5 and narrows 0.12 per row
                        // away from it. The bottom rim reaches row 9.8 at the centre and row 8.52
                        // at dx 4.
                        float barrelHalfW = 4.6f - Math.abs(gy - 4.5f) * 0.12f;
                        float bottomRimY = 9.8f - dx * dx * 0.08f;
                        float edgeNoise = (n - 0.5f) * 1.2f;
                        if (gy < bottomRimY + edgeNoise && dx < barrelHalfW + edgeNoise) {
                            // A masked subcell closes the open run first, so a quad never covers
                            // the silhouette.
                            if (runStart != -1) { emitRunQuad(tileOriginX, py, runStart, gx, runType, accumulation); runStart = -1; }
                            continue;
                        }
                    } else if (isStatue) {
                        // Statue silhouette: a smooth curved lower profile
                        // plus a small perimeter noise wobble.
                        float sDx = Math.abs(gx - 7.5f);
                        // The lower edge reaches row 10.5 at the centre and rises with the square
                        // of the distance from it.
                        float statueBottomY = 10.5f - sDx * sDx * 0.08f;
                        float statueHalfW = 4.8f;
                        float edgeNoise = (n - 0.5f) * 1.2f;
                        if (gy < statueBottomY + edgeNoise && sDx < statueHalfW + edgeNoise) {
                            if (runStart != -1) { emitRunQuad(tileOriginX, py, runStart, gx, runType, accumulation); runStart = -1; }
                            continue;
                        }
                    } else if (isBookshelf) {
                        // Bookshelf silhouette: mask the upper band with a noisy edge.
                        float effShelf = gy + (n - 0.5f) * 1.2f;
                        if (effShelf < 7.5f) {
                            if (runStart != -1) { emitRunQuad(tileOriginX, py, runStart, gx, runType, accumulation); runStart = -1; }
                            continue;
                        }
                    } else if (isAlchemy) {
                        // Pot silhouette
                        float aDx = Math.abs(gx - 7.5f);
                        float potBottomY = 10.2f - aDx * aDx * 0.09f;
                        float potHalfW = 4.8f;
                        float edgeNoise = (n - 0.5f) * 1.2f;
                        if (gy < potBottomY + edgeNoise && aDx < potHalfW + edgeNoise) {
                            if (runStart != -1) { emitRunQuad(tileOriginX, py, runStart, gx, runType, accumulation); runStart = -1; }
                            continue;
                        }
                    } else if (isWell) {
                        // Well silhouette
                        float wDist = (float)Math.hypot(gx - 7.5f, gy - 7.5f);
                        float edgeNoise = (n - 0.5f) * 1.2f;
                        // The disc has a radius of 5.2 subcells around the tile centre, roughly 10
                        // subcells across before noise.
                        if (wDist < 5.2f + edgeNoise) {
                            if (runStart != -1) { emitRunQuad(tileOriginX, py, runStart, gx, runType, accumulation); runStart = -1; }
                            continue;
                        }
                    } else if (isPedestal) {
                        // Pedestal silhouette: a compact square prop.
                        float pDx = Math.abs(gx - 7.5f);
                        float pDy = Math.abs(gy - 7.5f);
                        float edgeNoise = (n - 0.5f) * 1.2f;
                        // A square about 8.4 subcells on a side around the tile centre.
                        if (pDx < 4.2f + edgeNoise && pDy < 4.2f + edgeNoise) {
                            if (runStart != -1) { emitRunQuad(tileOriginX, py, runStart, gx, runType, accumulation); runStart = -1; }
                            continue;
                        }
                    }

                    // Stairs: clear centre, pixel-blocky hashed ring around it.
                    float stairsDist = -1.0f;
                    if (isStairs) {
                        float sDx = gx - 7.5f;
                        float sDy = gy - 7.5f;
                        float sDist = (float)Math.hypot(sDx, sDy);
                        float edgeNoise = (n - 0.5f) * 1.4f;
                        stairsDist = sDist + edgeNoise;

                        // Subcells within 3.2 of the centre are always bare. Between 3.2 and 5.6,
                        // about half are dropped by the hash below, and survivors get band type 5.
                        if (stairsDist < 3.2f) {
                            if (runStart != -1) { emitRunQuad(tileOriginX, py, runStart, gx, runType, accumulation); runStart = -1; }
                            continue;
                        } else if (stairsDist < 5.6f) {
                            int h = (int) ((long) (px * 1664525f + py * 1013904223f + (x * 47 + y * 67)) ^ 0x5deece66dL);
                            // Masking the sign bit keeps h non-negative, so the remainder below
                            // cannot be negative.
                            h = ((h ^ (h >>> 16)) * 0x45d9f3b) & 0x7fffffff;
                            // Since 100 is even, (h % 100) % 2 is just the parity of h.
                            if ((h % 100) % 2 == 0) {
                                if (runStart != -1) { emitRunQuad(tileOriginX, py, runStart, gx, runType, accumulation); runStart = -1; }
                                continue;
                            }
                        }
                    }

                    float pixelThreshold;
                    if (isFrozenWater) {
                        float minShoreDist = 16.0f;
                        if (hasShore) {
                            if (shoreLeft) minShoreDist = Math.min(minShoreDist, gx + 0.5f);
                            if (shoreRight) minShoreDist = Math.min(minShoreDist, (15 - gx) + 0.5f);
                            if (shoreUp) minShoreDist = Math.min(minShoreDist, gy + 0.5f);
                            if (shoreDown) minShoreDist = Math.min(minShoreDist, (15 - gy) + 0.5f);
                            if (shoreUpLeft && !shoreUp && !shoreLeft)
                                minShoreDist = Math.min(minShoreDist, (float) Math.hypot(gx + 0.5f, gy + 0.5f));
                            if (shoreUpRight && !shoreUp && !shoreRight)
                                minShoreDist = Math.min(minShoreDist, (float) Math.hypot((15 - gx) + 0.5f, gy + 0.5f));
                            if (shoreDownLeft && !shoreDown && !shoreLeft)
                                minShoreDist = Math.min(minShoreDist, (float) Math.hypot(gx + 0.5f, (15 - gy) + 0.5f));
                            if (shoreDownRight && !shoreDown && !shoreRight)
                                minShoreDist = Math.min(minShoreDist, (float) Math.hypot((15 - gx) + 0.5f, (15 - gy) + 0.5f));
                            if (shoreLeft && shoreUp) {
                                float rCorner = (float) Math.hypot(gx + 0.5f, gy + 0.5f);
                                minShoreDist = Math.min(minShoreDist, rCorner * 0.7f + Math.min(gx + 0.5f, gy + 0.5f) * 0.3f);
                            }
                            if (shoreRight && shoreUp) {
                                float rCorner = (float) Math.hypot((15 - gx) + 0.5f, gy + 0.5f);
                                minShoreDist = Math.min(minShoreDist, rCorner * 0.7f + Math.min((15 - gx) + 0.5f, gy + 0.5f) * 0.3f);
                            }
                            if (shoreLeft && shoreDown) {
                                float rCorner = (float) Math.hypot(gx + 0.5f, (15 - gy) + 0.5f);
                                minShoreDist = Math.min(minShoreDist, rCorner * 0.7f + Math.min(gx + 0.5f, (15 - gy) + 0.5f) * 0.3f);
                            }
                            if (shoreRight && shoreDown) {
                                float rCorner = (float) Math.hypot((15 - gx) + 0.5f, (15 - gy) + 0.5f);
                                minShoreDist = Math.min(minShoreDist, rCorner * 0.7f + Math.min((15 - gx) + 0.5f, (15 - gy) + 0.5f) * 0.3f);
                            }
                        }
                        float edgeNoise = (n - 0.5f) * 1.8f;
                        float effShoreDist = minShoreDist + edgeNoise;
                        // Snow is full on the shore edge and thins toward open ice. For example,
                        // an effective distance of 2.5 gives t 0.5 and a threshold of 0.26.
                        if (effShoreDist <= 1.2f) {
                            pixelThreshold = 0f;
                        } else if (effShoreDist <= 3.8f) {
                            float t = (effShoreDist - 1.2f) / 2.6f;
                            pixelThreshold = t * SNOW_EDGE_FEATHER_THRESHOLD;
                        } else {
                            // Frozen-water thresholds ignore accumulation and baseThreshold; only
                            // shore distance and noise set them.
                            pixelThreshold = SNOW_EDGE_FEATHER_THRESHOLD;
                        }
                    } else {
                        float penalty = flags.computePenalty(gx, gy, px, py);
                        // A penalty raises the threshold near boundaries, so fewer subcells pass
                        // there.
                        pixelThreshold = baseThreshold + penalty;
                    }
                    if (n >= pixelThreshold) {
                        // Depth is the sample's excess over the threshold, normalised to the
                        // remaining range; the 0.01 floor avoids dividing by zero when the
                        // threshold reaches 1.
                        float depth = (n - pixelThreshold) / Math.max(0.01f, 1f - pixelThreshold);
                        // Neighbours may lie in adjacent tiles but are compared against this
                        // subcell's threshold, not their own.
                        float nAbove = sampleNoiseFast(pxi, pyi - 1);
                        float nBelow = sampleNoiseFast(pxi, pyi + 1);
                        float nLeft = sampleNoiseFast(pxi - 1, pyi);
                        float nRight = sampleNoiseFast(pxi + 1, pyi);

                        boolean edgeUp = nAbove < pixelThreshold;
                        boolean edgeDown = nBelow < pixelThreshold;
                        boolean edgeLeft = nLeft < pixelThreshold;
                        boolean edgeRight = nRight < pixelThreshold;

                        int type; // 1=upper/left edge, 2=core, 3=shallow feather, 4=lower/right shadow, 5=stairs ring
                        // The stairs ring takes precedence over edge and depth classification.
                        if (isStairs && stairsDist >= 0 && stairsDist < 5.6f) {
                            type = 5;
                        } else if (edgeUp || (edgeLeft && !edgeDown)) {
                            type = 1;
                        } else if (edgeDown || (edgeRight && !edgeUp)) {
                            type = 4;
                        } else if (depth < 0.16f) {
                            type = 3;
                        } else {
                            type = 2;
                        }

                        // Covered subcells extend the open run while the band type holds; a type
                        // change flushes the run and starts a new one.
                        if (runStart == -1 || runType != type) {
                            if (runStart != -1) emitRunQuad(tileOriginX, py, runStart, gx, runType, accumulation);
                            runStart = gx;
                            runType = type;
                        }
                    } else {
                        if (runStart != -1) {
                            emitRunQuad(tileOriginX, py, runStart, gx, runType, accumulation);
                            runStart = -1;
                        }
                    }
                }

                // The end index is exclusive, so a run still open at the tile edge closes at
                // SUB_GRID.
                if (runStart != -1) emitRunQuad(tileOriginX, py, runStart, SUB_GRID, runType, accumulation);
            }
        }
    }

    private void emitRunQuad(float tileOriginX, float py, int startGx, int endGx, int type, float accumulation) {
        float px = tileOriginX + startGx * SUB_PIXEL_SIZE;
        // With one-pixel subcells, a run from gx 3 to 7 gives a quad 4 pixels wide and 1 pixel
        // tall.
        float w = (endGx - startGx) * SUB_PIXEL_SIZE;
        float h = SUB_PIXEL_SIZE;
        // Accumulation 0.65 gives an alpha of 0.797; the 0.90 cap is reached near accumulation
        // 0.92.
        float baseAlpha = Math.min(0.90f, 0.55f + accumulation * 0.38f);
        float r, g, b, a;
        switch (type) {
            case 1: r = 1.0f; g = 1.0f; b = 1.0f; a = Math.min(0.96f, baseAlpha + 0.06f); break;
            case 2: r = 0.96f; g = 0.98f; b = 1.0f; a = baseAlpha; break;
            case 3: r = 0.92f; g = 0.95f; b = 0.98f; a = baseAlpha * 0.80f; break;
            case 4: r = 0.72f; g = 0.82f; b = 0.90f; a = baseAlpha * 0.45f; break;
            // The stairs ring uses its own faint alpha, about 0.31 at accumulation 0.65 and never
            // above 0.38.
            case 5: r = 0.96f; g = 0.98f; b = 1.0f; a = Math.min(0.38f, 0.18f + accumulation * 0.20f); break;
            default: r = 0.96f; g = 0.98f; b = 1.0f; a = baseAlpha; break;
        }
        addQuad(px, py, w, h, r, g, b, a);
    }

    private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
        // ensureCapacity may replace the live or staging buffer, so the target must be read after
        // it; fetching the buffer first would write into the discarded one.
        ensureCapacity(1);
        float x0 = x,         y0 = y;
        float x1 = x + w,     y1 = y;
        float x2 = x + w,     y2 = y + h;
        float x3 = x,         y3 = y + h;
        float u0 = 0, v0 = 0, u1 = 1, v1 = 1;
        FloatBuffer target = writingStaging ? stagingVertices : vertices;
        target.put(x0).put(y0).put(u0).put(v0).put(r).put(g).put(b).put(a);
        target.put(x1).put(y1).put(u1).put(v0).put(r).put(g).put(b).put(a);
        target.put(x2).put(y2).put(u1).put(v1).put(r).put(g).put(b).put(a);
        target.put(x3).put(y3).put(u0).put(v1).put(r).put(g).put(b).put(a);
        // Only the counter for the buffer actually written advances.
        if (writingStaging) stagingQuadCount++;
        else quadCount++;
    }

    public float targetAccumulation = 0.65f;
    private float builtAccumulation = -1f;
    private int builtWidth = 0, builtHeight = 0;
    private Level builtLevel = null;

    /**
     * Schedule a full mesh rebuild using incremental staging. The build is
     * spread across frames by budget-limited {@link #stepIncrementalRebuild}
     * calls. The live vertex buffer is not touched until the staged build
     * completes (except for a negligible accumulation, which clears it at once);
     * on cancellation it retains the previous snapshot.
     */
    public void scheduleRebuild(float accumulation) {
        Level level = Dungeon.level;
        if (level == null) return;

        dirty = false;
        targetAccumulation = accumulation;

        // Negligible accumulation clears the live mesh at once instead of staging an empty build.
        if (accumulation <= 0.01f) {
            // No snow needed — clear live buffer and update metadata directly.
            stagingInProgress = false;
            builtLevel = level;
            builtWidth = level.width();
            builtHeight = level.height();
            builtAccumulation = accumulation;
            vertices.clear();
            vertices.position(0);
            quadCount = 0;
            return;
        }

        ensureNoiseCache(level);

        int mapW = level.width();
        int mapH = level.height();

        // Prepare staging buffer.
        if (stagingVertices == null) {
            stagingMaxQuads = Math.max(49152, maxQuads);
            ByteBuffer vbb = ByteBuffer.allocateDirect(stagingMaxQuads * 4 * 8 * 4);
            vbb.order(ByteOrder.nativeOrder());
            stagingVertices = vbb.asFloatBuffer();
        }
        stagingVertices.clear();
        stagingQuadCount = 0;

        // Ensure row-tracking arrays are sized to the level.
        if (stagingRowStart == null || stagingRowStart.length < mapH) {
            stagingRowStart = new int[mapH];
            stagingRowEnd = new int[mapH];
        }

        // Capture build parameters for consistent rows across frames.
        stagingLevel = level;
        stagingWidth = mapW;
        stagingHeight = mapH;
        stagingAccumulation = accumulation;
        stagingBaseThreshold = coverageThreshold(accumulation);
        stagingWaterFrozen = WeatherManager.isWaterFrozen();
        stagingUnderMask = WeatherSurfaces.groundUnderMask(level);
        // The grid reference is captured once and reused across frames; the level check in
        // stepIncrementalRebuild ensures it still belongs to the level being built.
        curNoise = noiseCacheRef(level);
        curNoiseW = mapW * SUB_GRID;
        curNoiseH = mapH * SUB_GRID;

        stagingNextRow = 0;
        stagingInProgress = true;
    }

    /**
     * Process rows of the staged rebuild within the given nanosecond budget.
     * When all rows are done, staging is swapped into the live buffer.
     * Remaining rows are processed on the next call. Always processes at
     * least 2 rows per call to ensure forward progress.
     */
    public void stepIncrementalRebuild(long budgetNanos) {
        if (!stagingInProgress) return;

        Level level = Dungeon.level;
        // On cancellation the live buffer and the built* fields are left untouched, so the
        // previous mesh keeps drawing.
        if (level == null || level != stagingLevel
            || level.width() != stagingWidth || level.height() != stagingHeight) {
            // Level changed or size mismatch — cancel rebuild.
            stagingInProgress = false;
            return;
        }

        writingStaging = true;
        long start = System.nanoTime();
        int rowsDone = 0;
        try {
            while (stagingNextRow < stagingHeight) {
                int y = stagingNextRow;
                // Rows are built in ascending order and only ever append, so each row's quads form
                // one contiguous index range and the ranges rise with y; draw() relies on this to
                // cull with a single slice.
                stagingRowStart[y] = stagingQuadCount;
                buildRow(level, y, stagingWidth, stagingHeight,
                    stagingAccumulation, stagingBaseThreshold, stagingWaterFrozen,
                    stagingUnderMask, sharedFlags);
                stagingRowEnd[y] = stagingQuadCount;
                stagingNextRow++;

                // Process at least 2 rows per call to ensure progress.
                rowsDone++;
                // The budget is checked only after a row has finished, so one call can overrun by
                // up to a row's build time. Two rows are always done, so the build finishes even
                // when the budget is 0.
                if (rowsDone >= 2 && (System.nanoTime() - start) >= budgetNanos) break;
            }
        } finally {
            // Resetting in finally keeps addQuad from writing to staging if a row throws.
            writingStaging = false;
        }

        if (stagingNextRow >= stagingHeight) {
            // All rows complete; finalize by swapping live <-> staging.
            stagingVertices.limit(stagingQuadCount * 4 * 8);
            stagingVertices.position(0);

            // Swap vertex data buffers
            FloatBuffer tmpBuf = vertices;
            vertices = stagingVertices;
            stagingVertices = tmpBuf;

            // Swap capacity so the old buffer is reused for staging
            int tmpMax = maxQuads;
            maxQuads = stagingMaxQuads;
            stagingMaxQuads = tmpMax;

            // Swap row-boundary arrays
            int[] tmpStart = rowStartQuad;
            rowStartQuad = stagingRowStart;
            stagingRowStart = tmpStart;
            int[] tmpEnd = rowEndQuad;
            rowEndQuad = stagingRowEnd;
            stagingRowEnd = tmpEnd;

            quadCount = stagingQuadCount;
            builtLevel = stagingLevel;
            builtWidth = stagingWidth;
            builtHeight = stagingHeight;
            builtAccumulation = stagingAccumulation;

            x = 0;
            y = 0;
            width = stagingWidth * SUB_GRID;
            height = stagingHeight * SUB_GRID;

            stagingInProgress = false;
            stagingUnderMask = null;
            curNoise = null;
            // Uploads to an existing GL buffer; otherwise draw() creates one from the new live
            // buffer.
            if (vbo != null && quadCount > 0) vbo.updateVertices(vertices);
        }
    }

    /** True if an incremental rebuild is in progress (live mesh is still the
     * stale snapshot). */
    public boolean isRebuildingIncrementally() { return stagingInProgress; }

    @Override
    public void draw() {
        if (!visible) return;
        int curW = (Dungeon.level != null) ? Dungeon.level.width() : 0;
        int curH = (Dungeon.level != null) ? Dungeon.level.height() : 0;

        // On a level change or resize the stale mesh would not match the map, so this rebuilds
        // synchronously rather than across frames; the call also cancels any staged build.
        boolean needRebuild = (builtLevel != Dungeon.level || builtWidth != curW || builtHeight != curH);
        if (needRebuild) {
            dirty = false;
            // Level swap / resize — the live buffer must match the new map.
            // Use the full synchronous rebuild.
            rebuildLevelMesh(targetAccumulation);
        } else if (dirty || builtAccumulation != targetAccumulation) {
            // dirty is left set while a build runs, so the next draw after the swap sees it, or a
            // changed target, and schedules one more rebuild.
            if (stagingInProgress) {
                // A rebuild is already in progress; let it finish rather than
                // restart it.
            } else {
                dirty = false;

                scheduleRebuild(targetAccumulation);
            }
        }

        // An empty mesh creates no GL buffer and draws nothing.
        if (quadCount <= 0) return;
        // The GL buffer is created from whichever client buffer is live when draw first finds
        // quads to show.
        if (vbo == null) vbo = new Vertexbuffer(vertices);
        Camera cam = (Camera.main != null) ? Camera.main : camera();
        if (cam == null) return;
        // One row of quads is one tile row, 16 world pixels tall, with one row of margin each
        // side. For example, scroll.y 100 and height 180 give minRow floor(6.25) - 1 = 5 and
        // maxRow ceil(17.5) + 1 = 19, capped at builtHeight - 1.
        int minRow = Math.max(0, (int) Math.floor(cam.scroll.y / SUB_GRID) - 1);
        int maxRow = Math.min(builtHeight - 1, (int) Math.ceil((cam.scroll.y + cam.height) / SUB_GRID) + 1);
        // The row arrays stay null until the first build that reaches row tracking.
        if (minRow > maxRow || rowStartQuad == null) return;
        // One contiguous slice from the first visible row's start to the last visible row's end is
        // valid only because quads are stored in row order. Whole rows are drawn, with no culling
        // by column.
        int firstQuad = rowStartQuad[minRow];
        int visibleQuads = rowEndQuad[maxRow] - firstQuad;
        if (visibleQuads <= 0) return;

        SnowScript script = SnowScript.get();
        script.camera(cam);
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        script.lighting(rm, gm, bm, am, 0f, 0f, 0f, 0f);
        Blending.enable();
        Blending.setNormalMode();
        script.drawQuadSet(vbo, visibleQuads, firstQuad);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Deletes the GL buffer before dropping the references; any staged build stops with them.
        if (vbo != null) { vbo.delete(); vbo = null; }
        vertices = null;
        quadCount = 0;
        stagingInProgress = false;
        stagingVertices = null;
        stagingQuadCount = 0;
    }
}
