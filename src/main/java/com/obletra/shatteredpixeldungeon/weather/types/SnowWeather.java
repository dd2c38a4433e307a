/*
 * Runs the snow weather, turning three pieces of state into six scene visuals: a target snow
 * intensity, a ground-cover amount and a frozen-water flag. onStart creates the ice, ground, trap,
 * wall, footprint and particle visuals, or reuses ones it already has, seeds them from that state
 * and adds them to their scene layers. onUpdate eases the shown intensity toward the target and
 * spreads mesh rebuilds across frames. onEnd detaches and destroys every visual. applyState can
 * run before the weather is active, in which case it only stores values for onStart to apply;
 * onTerrainChanged marks meshes dirty and bursts loose snow on visible cells.
 */
package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.SnowDisperseParticle;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherRamp;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowGroundVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowIceVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowParticleVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowTrapVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowWallVisual;
import com.watabou.utils.Random;

public class SnowWeather extends Weather {
    private SnowIceVisual iceVisual;
    private SnowGroundVisual groundVisual;
    private SnowTrapVisual trapVisual;
    private SnowWallVisual wallVisual;
    private SnowParticleVisual particleVisual;
    private SnowFootprintVisual footprintVisual;

    /**
     * Ground cover in 0..1; applyState rounds it to multiples of COVER_STEP, while setAccumulation
     * only clamps it.
     */
    private float accumulation = 0f;
    /**
     * Target snow intensity clamped to 0..1; shownIntensity is the ramped value the particles
     * display and getIntensity reports.
     */
    private float snowIntensity = 0f;
    private float shownIntensity = 0f;
    private final WeatherRamp ramp = new WeatherRamp();
    /**
     * When true the ice visual is set to full strength (1), otherwise to 0, with nothing in
     * between.
     */
    private boolean frozen = false;

    /**
     * Set by setAccumulation and consumed by onUpdate so trap and wall meshes rebuild later rather
     * than inside the call; onEnd clears them.
     */
    private boolean pendingTrapRebuild = false;
    private boolean pendingWallRebuild = false;

    /**
     * Cover granularity: 0.05 gives 21 possible levels from 0 to 1.
     */
    public static final float COVER_STEP = 0.05f;

    public SnowWeather() {
        super(WeatherType.SNOW);
    }

    @Override
    public void onStart(GameScene scene) {
        // With no scene nothing is created and active stays false, so later applyState calls only
        // store values.
        if (scene == null) return;
        if (iceVisual == null) iceVisual = new SnowIceVisual();
        iceVisual.setAccumulation(frozen ? 1f : 0f);
        GameScene.addWeatherGroundVisual(iceVisual);

        if (groundVisual == null) groundVisual = new SnowGroundVisual();
        // Ground, trap and wall meshes are rebuilt at once here, so the first frame already shows
        // the current cover instead of waiting for the incremental path in onUpdate.
        groundVisual.targetAccumulation = accumulation;
        groundVisual.rebuildLevelMesh(accumulation);
        GameScene.addWeatherGroundVisual(groundVisual);

        if (trapVisual == null) trapVisual = new SnowTrapVisual();
        trapVisual.targetAccumulation = accumulation;
        trapVisual.rebuildLevelMesh(accumulation);
        GameScene.addTerrainOverlayVisual(trapVisual);

        if (wallVisual == null) wallVisual = new SnowWallVisual();
        wallVisual.targetAccumulation = accumulation;
        wallVisual.rebuildLevelMesh(accumulation);
        GameScene.addWallVisual(wallVisual);

        if (footprintVisual == null) footprintVisual = new SnowFootprintVisual();
        GameScene.addTerrainOverlayVisual(footprintVisual);

        if (particleVisual == null) particleVisual = new SnowParticleVisual();
        // The ramp starts from entryStart toward the stored target, and the particles are seeded
        // with its first value so they do not jump straight to full snowfall.
        ramp.begin(snowIntensity, entryStart);
        shownIntensity = ramp.value();
        particleVisual.setIntensity(shownIntensity);
        GameScene.addOverFogVisual(particleVisual);

        // Set last; applyState reads it to decide whether to touch visuals or only store state.
        active = true;
    }

    @Override
    public void onUpdate(float elapsed) {
        // The target is re-set every frame so intensity changes from applyState take effect
        // without restarting the ramp.
        ramp.setTarget(snowIntensity);
        float prev = shownIntensity;
        shownIntensity = ramp.update(elapsed);
        // Particles are updated only when the ramped value actually moved.
        if (shownIntensity != prev && particleVisual != null) {
            particleVisual.setIntensity(shownIntensity);
        }

        if (groundVisual != null) {
            // Dirty marks come from freeze changes and terrain changes; they restart the ground
            // rebuild at the current cover.
            if (groundVisual.consumeDirty()) {
                groundVisual.targetAccumulation = accumulation;
                groundVisual.scheduleRebuild(accumulation);
            }
            // Advances any ground rebuild in progress each frame by a fixed step budget.
            groundVisual.stepIncrementalRebuild(2_000_000L);
        }

        // Trap and wall meshes are rebuilt one per frame, only once the ground rebuild has finished
        if (groundVisual == null || !groundVisual.isRebuildingIncrementally()) {
            // The else-if lets at most one of the two rebuild per frame, trap first; if both are
            // pending the wall waits a frame.
            if (pendingTrapRebuild && trapVisual != null) {
                pendingTrapRebuild = false;
                trapVisual.targetAccumulation = accumulation;
                trapVisual.rebuildLevelMesh(accumulation);
            } else if (pendingWallRebuild && wallVisual != null) {
                pendingWallRebuild = false;
                wallVisual.targetAccumulation = accumulation;
                wallVisual.rebuildLevelMesh(accumulation);
            }
        }
    }

    @Override
    public boolean isFadedOut() {
        // The small tolerance covers a ramp that stops just above zero; falling particles must
        // also have drained before the weather counts as gone.
        return shownIntensity <= 0.001f
                && (particleVisual == null || particleVisual.isDrained());
    }

    @Override
    public void onEnd(GameScene scene) {
        // Each visual is detached from its parent before being destroyed, and its field is nulled
        // so a later onStart builds a fresh one; cover, intensity and frozen state are kept.
        if (iceVisual != null) {
            if (iceVisual.parent != null) iceVisual.parent.remove(iceVisual);
            iceVisual.destroy(); iceVisual = null;
        }
        if (groundVisual != null) {
            if (groundVisual.parent != null) groundVisual.parent.remove(groundVisual);
            groundVisual.destroy(); groundVisual = null;
        }
        if (trapVisual != null) {
            if (trapVisual.parent != null) trapVisual.parent.remove(trapVisual);
            trapVisual.destroy(); trapVisual = null;
        }
        if (wallVisual != null) {
            if (wallVisual.parent != null) wallVisual.parent.remove(wallVisual);
            wallVisual.destroy(); wallVisual = null;
        }
        if (footprintVisual != null) {
            if (footprintVisual.parent != null) footprintVisual.parent.remove(footprintVisual);
            footprintVisual.destroy(); footprintVisual = null;
        }
        if (particleVisual != null) {
            if (particleVisual.parent != null) particleVisual.parent.remove(particleVisual);
            particleVisual.destroy(); particleVisual = null;
        }
        // Cleared because the meshes they refer to no longer exist.
        pendingTrapRebuild = false;
        pendingWallRebuild = false;
        active = false;
    }

    public void applyState(float snowIntensity, float cover, boolean frozen) {
        this.snowIntensity = Math.max(0f, Math.min(1f, snowIntensity));
        // Cover is quantized to COVER_STEP increments
        float q = Math.round(Math.max(0f, Math.min(1f, cover)) / COVER_STEP) * COVER_STEP;
        // Differences under 0.001 are ignored so float noise from the rounding does not start
        // needless rebuilds.
        if (Math.abs(q - accumulation) > 0.001f) {
            // While active, setAccumulation schedules the mesh rebuilds; while inactive only the
            // field changes and onStart uses it later.
            if (active) setAccumulation(q);
            else accumulation = q;
        }
        if (frozen != this.frozen) {
            this.frozen = frozen;
            if (active) {
                if (iceVisual == null) {
                    iceVisual = new SnowIceVisual();
                    GameScene.addWeatherGroundVisual(iceVisual);
                }
                iceVisual.setAccumulation(frozen ? 1f : 0f);
                // Ground and trap are marked dirty so they redraw for the new frozen state; the
                // ground picks this up through consumeDirty in onUpdate.
                if (groundVisual != null) groundVisual.markDirty();
                if (trapVisual != null) trapVisual.markDirty();
            }
        }
    }

    /**
     * Clamps but does not round, so callers that bypass applyState can set any value in 0..1; the
     * ground rebuild is incremental, and trap and wall are only flagged.
     */
    public void setAccumulation(float acc) {
        accumulation = Math.max(0f, Math.min(1f, acc));
        if (groundVisual != null) {
            groundVisual.targetAccumulation = accumulation;
            groundVisual.scheduleRebuild(accumulation);
        }
        if (trapVisual != null) pendingTrapRebuild = true;
        if (wallVisual != null) pendingWallRebuild = true;
    }

    public float getAccumulation() { return accumulation; }
    @Override public float getIntensity() { return shownIntensity; }
    @Override public float getTargetIntensity() { return snowIntensity; }
    /**
     * Keeps the current cover and frozen flag; the cover is rounded again, which changes nothing
     * when it is already a multiple of COVER_STEP.
     */
    @Override public void setIntensity(float val) { applyState(val, accumulation, frozen); }
    /**
     * False whenever the weather is inactive, even if the stored flag is true.
     */
    public boolean isWaterFrozen() { return active && frozen; }

    @Override
    public void onTerrainChanged(int cell) {
        if (Dungeon.level == null) return;
        // -1 means the whole level changed
        if (cell == -1) {
            if (iceVisual != null) iceVisual.markDirty();
            if (groundVisual != null) groundVisual.markDirty();
            if (trapVisual != null) trapVisual.markDirty();
            if (wallVisual != null) wallVisual.markDirty();
            return;
        }
        // Cells outside the level map are ignored.
        if (cell < 0 || cell >= Dungeon.level.length()) return;
        int tile = Dungeon.level.map[cell];
        // Door tiles neither burst snow nor mark the wall mesh dirty.
        if (tile == Terrain.DOOR || tile == Terrain.OPEN_DOOR || tile == Terrain.LOCKED_DOOR || tile == Terrain.CRYSTAL_DOOR) return;

        if (Dungeon.level.heroFOV[cell]) {
            // Cell to pixel centre: with width 32, cell 70 gives cx 6 and cy 2, so px is 6.5 tiles
            // and py 2.5 tiles in pixels.
            int cx = cell % Dungeon.level.width();
            int cy = cell / Dungeon.level.width();
            float px = (cx + 0.5f) * DungeonTilemap.SIZE;
            float py = (cy + 0.5f) * DungeonTilemap.SIZE;
            float n = SnowGroundVisual.sampleSnowNoise(px, py);
            float threshold = SnowGroundVisual.coverageThreshold(accumulation);
            // Snow bursts only where the noise at the cell centre reaches 85% of the coverage
            // threshold for the current cover, giving a burst of Random.Int(4, 7) particles.
            if (n >= threshold * 0.85f) {
                CellEmitter.get(cell).burst(SnowDisperseParticle.FACTORY, Random.Int(4, 7));
            }
        }

        // The wall mesh is marked dirty only when the changed cell is now furrowed grass, empty
        // floor or embers.
        if (wallVisual != null && (tile == Terrain.FURROWED_GRASS || tile == Terrain.EMPTY || tile == Terrain.EMBERS)) {
            wallVisual.markDirty();
        }
    }
}
