package com.obletra.shatteredpixeldungeon.weather.model;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherEffects;
import com.obletra.shatteredpixeldungeon.weather.WeatherLifecycle;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.visual.RainGroundVisual;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The weather state of one floor.
 *
 * <p>The weather state is a <b>set of layers</b> ({@link #layers}) plus a list of transient
 * {@link #events}. Each turn {@link #tick(Level, boolean)} advances:</p>
 * <ol>
 *   <li><b>events</b> - tick timed events, expire finished ones;</li>
 *   <li><b>layers</b> - advance each layer's phase on its own independent timer; EVENT layers
 *       auto-expire on their remaining timer. While an event sets {@link #naturalSuppressed} the
 *       natural layers' timers <b>pause</b>;</li>
 *   <li><b>spawn</b> - if no natural layer remains and the calm window has elapsed, roll one (an
 *       empty layer stack IS cloudy);</li>
 *   <li><b>accumulation</b> - snow/wetness grow &amp; melt with the <i>current</i> layer mix.</li>
 * </ol>
 *
 * <p>All times are in <b>turns</b>; all randomness uses {@code Random}.</p>
 */
public class FloorWeather implements Bundlable {

    // --- serialization versions ---
    /** Bundle format version of this state (layers+events). */
    public static final int VERSION = 2;

    // --- thresholds/tunables ---
    /** Snow cover at/above which standing water starts to freeze (if deep snow has built enough). */
    public static final float FREEZE_COVER = 0.80f;
    /** Peak turns of deep snow before water actually freezes. */
    public static final float FREEZE_PEAK_TURNS = 60f;
    /**
     * Hysteresis: once frozen, stay frozen while cover stays at/above this; water thaws only when
     * cover melts below it (FREEZE_COVER - 0.20).
     */
    public static final float THAW_COVER = 0.60f;
    /** Margin above THAW_COVER at which the thaw warning fires. */
    public static final float THAW_WARN_MARGIN = 0.03f;

    /** Starting accumulation by start phase. */
    public static final float START_ACC_CALM = 0.00f;
    public static final float START_ACC_BUILDING = 0.10f;
    public static final float START_ACC_PEAK = 0.40f;

    // accumulation rates (per turn, * scaled intensity)
    public static final float SNOW_BUILD_BASE = 0.003f;
    /**
     * All rates are per turn. A _K rate is multiplied by the layer intensity and added to its
     * _BASE, so MELT_CLEAR at clear 1.0 is 0.008 per turn.
     */
    public static final float SNOW_BUILD_K = 0.007f;
    public static final float SNOW_SETTLE = 0.0015f;
    public static final float MELT_CLOUDY = 0.0015f;
    public static final float MELT_HAIL = 0.0003f;
    public static final float MELT_CLEAR_BASE = 0.004f;
    public static final float MELT_CLEAR_K = 0.004f;
    public static final float MELT_RAIN_BASE = 0.008f;
    public static final float MELT_RAIN_K = 0.006f;
    public static final float WET_BUILD_BASE = 0.004f;
    public static final float WET_BUILD_K = 0.008f;
    public static final float WET_SETTLE = 0.003f;
    public static final float DRY_CLOUDY = 0.0025f;
    public static final float DRY_COLD = 0.0015f;
    public static final float DRY_FOG = 0.0008f;
    public static final float DRY_CLEAR_BASE = 0.006f;
    public static final float DRY_CLEAR_K = 0.006f;
    /** Meltwater converted to wetness. */
    public static final float MELT_TO_WET = 2.5f;

    /** Offline catch-up cap (turns). */
    public static final float FAST_FORWARD_CAP = 1500f;

    /** {@link #updateFlooding} only re-scans when wetness moved at least this much since last scan. */
    public static final float FLOOD_STEP = 0.08f;

    // --- state ---
    /** Live layer stack. */
    public final CopyOnWriteArrayList<WeatherLayer> layers = new CopyOnWriteArrayList<>();
    /** In-flight timed events. */
    public final CopyOnWriteArrayList<WeatherEvent> events = new CopyOnWriteArrayList<>();

    public BiomeWeatherTable.Region region = BiomeWeatherTable.Region.NEUTRAL;
    /** Ground snow cover in [0,1]; the freeze precondition. */
    public float snowCover = 0f;
    /** Puddle depth; the rain-puddle & fire-extinguish source. */
    public float wetness = 0f;
    /** True while standing water is frozen into solid ice. */
    public boolean frozen = false;
    /**
     * This is the one-shot guard for the thaw warning; it is cleared on freeze, on thaw, and when
     * snow rebuilds.
     */
    public boolean thawWarned = false;

    /** Floor clock (turns) when this state was last ticked; drives offline catch-up. */
    public float lastTick = 0f;
    /** Calm turns until the next spawn (counting across the empty layer stack). */
    public float calmTurnsLeft = 200f;
    /**
     * This starts at 1 because 0 marks layers that belong to no event.
     */
    private int nextEventUid = 1;

    // --- flooded cells: cell -> original terrain ---
    private final java.util.HashMap<Integer, Integer> floodedCells = new java.util.HashMap<>();
    /**
     * A value of -1 means "never scanned" and always triggers the next flood scan.
     */
    private float lastFloodWetness = -1f;
    /** Bumps on any layer/freeze mutation and on restore. */
    public volatile int version = 0;

    // --- bundle keys ---
    private static final String VERSION_KEY = "fw_version";
    private static final String LAYERS = "layers";
    private static final String EVENTS = "events";
    private static final String REGION = "region";
    private static final String SNOW_COVER = "snow_cover";
    private static final String WETNESS = "wetness";
    private static final String FROZEN = "frozen";
    private static final String THAW_WARNED = "thaw_warned";
    private static final String LAST_TICK = "last_tick";
    private static final String CALM_LEFT = "calm_left";
    private static final String NEXT_UID = "next_uid";
    private static final String FLOODED_CELLS = "flooded_cells";
    private static final String FLOODED_TERRAINS = "flooded_terrains";

    /** Current floor clock in turns ({@code Statistics.duration + Actor.now()}). */
    public static float clockNow() {
        // The floor clock counts turns already played plus the actor clock of the current level.
        return Statistics.duration + Actor.now();
    }

    // =========================================================================
    // Construction
    // =========================================================================

    /**
     * Build a FRESH state for this floor: the start phase and weather type are rolled from the
     * region's table. A BUILDING or PEAK start pre-seeds a little snow cover / wetness.
     */
    public static FloorWeather generate(BiomeWeatherTable.Region region, float now) {
        // The returned state has lastTick = now, so an immediate catchUp replays nothing.
        FloorWeather fw = new FloorWeather();
        fw.region = region;
        fw.lastTick = now;
        BiomeWeatherTable.Entry entry = BiomeWeatherTable.get(region);
        // Regions without a natural cycle start with no layers, only a full calm window.
        if (!entry.naturalCycle) {
            fw.calmTurnsLeft = WeatherLifecycle.rollCalm(false);
            return fw;
        }
        // The start phase comes from cumulative bands. For example, startCalm 0.5 and
        // startBuilding 0.3 give CALM below 0.5, BUILDING below 0.8, and PEAK otherwise.
        float r = Random.Float();
        WeatherPhase phase = r < entry.startCalm ? WeatherPhase.CALM
                : r < entry.startCalm + entry.startBuilding ? WeatherPhase.BUILDING : WeatherPhase.PEAK;
        WeatherType type = phase == WeatherPhase.CALM ? WeatherType.CLOUDY : entry.pick(false);
        if (type == WeatherType.CLOUDY) { // start calm with a shortened calm window
            // This scales the rolled window to between 20% and 100% of its length.
            fw.calmTurnsLeft = WeatherLifecycle.rollCalm(false) * (0.2f + 0.8f * Random.Float());
            return fw;
        }
        fw.spawnNatural(type, phase, entry);
        // A PEAK start gets a head start on accumulation.
        float acc = phase == WeatherPhase.PEAK ? START_ACC_PEAK : START_ACC_BUILDING;
        if (type == WeatherType.SNOW) {
            fw.snowCover = acc;
        }
        if (type == WeatherType.RAIN) {
            fw.wetness = acc;
        }
        return fw;
    }

    /** Add a natural layer + its possible fog companion under precipitation. */
    private void spawnNatural(WeatherType type, WeatherPhase phase, BiomeWeatherTable.Entry entry) {
        if (addLayer(WeatherLifecycle.newNaturalLayer(type, phase))) {
            // A fog companion is rolled only when the main layer was actually added.
            if (WeatherRules.isPrecipitation(type) && entry.fogCompanionChance > 0
                    && Random.Float() < entry.fogCompanionChance) {
                addLayer(WeatherLifecycle.newNaturalLayer(WeatherType.FOG, phase));
            }
        }
    }

    public BiomeWeatherTable.Entry entry() {
        return BiomeWeatherTable.get(region);
    }

    // =========================================================================
    // Layer queries (queries answer from the set, NOT from dominance)
    // =========================================================================

    public WeatherLayer layerOf(WeatherType type) {
        for (WeatherLayer l : layers) {
            if (l.type == type) {
                return l;
            }
        }
        return null;
    }

    /** The (first) layer owned by a given event; null if already ended/absent. */
    public WeatherLayer layerOfEvent(int uid) {
        // Uid 0 means "no event", so it never matches the uid of unowned layers.
        if (uid == 0) {
            return null;
        }
        for (WeatherLayer l : layers) {
            if (l.eventUid == uid) {
                return l;
            }
        }
        return null;
    }

    public boolean has(WeatherType type) {
        // CLOUDY is the empty stack itself: it is true only with no layers at all, never through a
        // CLOUDY layer.
        return type == WeatherType.CLOUDY ? layers.isEmpty() : layerOf(type) != null;
    }

    public float intensityOf(WeatherType type) {
        WeatherLayer l = layerOf(type);
        // An absent layer reads as intensity 0, which the accumulation treats as off.
        return l != null ? l.intensity : 0f;
    }

    /** Highest-dominance layer's type (ties go to the higher intensity), or CLOUDY when empty. */
    public WeatherType dominantType() {
        WeatherLayer best = null;
        for (WeatherLayer l : layers) {
            if (best == null
                    || WeatherRules.dominance(l.type) > WeatherRules.dominance(best.type)
                    || (WeatherRules.dominance(l.type) == WeatherRules.dominance(best.type) && l.intensity > best.intensity)) {
                best = l;
            }
        }
        return best != null ? best.type : WeatherType.CLOUDY;
    }

    public boolean hasNaturalLayer() {
        for (WeatherLayer l : layers) {
            if (l.isNatural()) {
                return true;
            }
        }
        return false;
    }

    /** True while a natural-suppressing event is active — naturals are paused. */
    public boolean naturalSuppressed() {
        for (WeatherEvent e : events) {
            if (e.suppressesNatural()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEvent(String id) {
        for (WeatherEvent e : events) {
            if (e.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public boolean isWaterFrozen() {
        return frozen;
    }

    // =========================================================================
    // Layer mutation
    // =========================================================================

    /**
     * Add a layer, honoring coexistence. Adding the SAME type REPLACES an existing layer of that
     * type; layers of types that can't coexist with the new one are removed too.
     *
     * @return true if the layer was added
     */
    public boolean addLayer(WeatherLayer incoming) {
        // Rejected layers leave the stack and version untouched.
        if (!WeatherRules.canAdd(layers, incoming)) {
            return false;
        }
        // Replace any existing layer of the same type or a now-incompatible type.
        java.util.ArrayList<WeatherLayer> removed = new java.util.ArrayList<>();
        for (WeatherLayer l : layers) {
            if (l.type == incoming.type || !WeatherRules.canCoexist(l.type, incoming.type)) {
                removed.add(l);
            }
        }
        // Replaced layers are dropped directly, not through removeLayer, so replacing a natural
        // never rolls a new calm window.
        layers.removeAll(removed);
        layers.add(incoming);
        version++;
        return true;
    }

    /** Remove a specific layer instance; roll a fresh calm window if no natural remains. */
    public void removeLayer(WeatherLayer l) {
        if (layers.remove(l)) {
            version++;
            // A fresh calm window is rolled only when the last natural layer goes; removing an
            // event layer never resets it.
            if (l.isNatural() && !hasNaturalLayer()) {
                calmTurnsLeft = WeatherLifecycle.rollCalm(true);
            }
        }
    }

    /** Remove the layer of a type, if present. */
    public void removeLayer(WeatherType type) {
        WeatherLayer l = layerOf(type);
        if (l != null) {
            removeLayer(l);
        }
    }

    /** Remove every layer owned by an event. */
    public void removeLayersOfEvent(int uid) {
        if (uid == 0) {
            return;
        }
        for (WeatherLayer l : layers) {
            if (l.eventUid == uid) {
                removeLayer(l);
            }
        }
    }

    /** Clear all layers. */
    public void clearLayers() {
        if (!layers.isEmpty()) {
            layers.clear();
            version++;
            // Clearing always rolls a calm window, whatever kinds of layers were present.
            calmTurnsLeft = WeatherLifecycle.rollCalm(true);
        }
    }

    // =========================================================================
    // Event lifecycle
    // =========================================================================

    /**
     * Trigger a timed event. A non-stackable event of the same id REFRESHES the existing one.
     * Returns true if a NEW event instance was started.
     */
    public boolean triggerEvent(WeatherEvent ev, Level level, boolean live) {
        if (ev == null) {
            return false;
        }
        // For a non-stackable event, refresh returns false and reuses the existing uid, so callers
        // must not treat false as "nothing running".
        if (!ev.stackable()) {
            for (WeatherEvent e : events) {
                if (e.id().equals(ev.id())) {
                    e.refresh(ev);
                    return false; // refreshed in place; no new instance, onApply not re-fired
                }
            }
        }
        // Uids start at 1; 0 is reserved as "no event", which layerOfEvent and removeLayersOfEvent
        // rely on.
        ev.uid = nextEventUid++;
        // The event is added before onApply runs, so checks like naturalSuppressed and hasEvent
        // already see it during onApply.
        events.add(ev);
        ev.onApply(this, level, live);
        if (ev.isFinished()) {
            // Guard: an event that finished on apply expires immediately.
            ev.onExpire(this, level, live);
            events.remove(ev);
            return false;
        }
        return true;
    }

    /** Early-end an event by instance. */
    public void endEvent(WeatherEvent ev, Level level, boolean live) {
        if (events.remove(ev)) {
            ev.onExpire(this, level, live);
        }
    }

    // =========================================================================
    // Tick — the whole turn
    // =========================================================================

    /**
     * Advance one turn. {@code level}/{@code live} enable world effects (fire-extinguish, rare
     * terrain changes, hail effects, thaw side effects) and flooding; pass {@code null}/false for
     * the silent offline catch-up.
     */
    public void tick(Level level, boolean live) {
        // Events first (they may add layers / suppress naturals).
        for (WeatherEvent ev : events) {
            // The events list is a CopyOnWriteArrayList, so this loop walks a snapshot, and
            // endEvent removing an event inside it does not disturb the iteration. The same holds
            // for the layer loops below.
            ev.onTick(this, level, live);
            // An event with left == 1 finishes on its first tick; left == 0 at trigger time would
            // only finish through onTick or onApply.
            if (ev.left >= 0) { // negative = no timer
                ev.left -= 1f;
                if (ev.left <= 0) {
                    ev.finish();
                }
            }
            if (ev.isFinished()) {
                endEvent(ev, level, live);
            }
        }

        // This is read after events have ended, so an event that expired this turn releases the
        // naturals on this same turn.
        boolean suppress = naturalSuppressed();
        for (WeatherLayer l : layers) {
            if (l.phase == WeatherPhase.PEAK) {
                // This runs for event and natural layers alike, before the source split, so peak
                // time keeps counting while naturals are paused.
                l.peakTurns += 1f; // freeze-progress timer ticks during peak, even if suppressed
            }
            if (l.source == WeatherLayer.Source.EVENT) {
                if (l.remaining >= 0) { // event layer auto-expires on its own timer (not paused)
                    l.remaining -= 1f;
                    if (l.remaining <= 0) {
                        removeLayer(l);
                    }
                }
                // Event layers never touch phaseTurnsLeft or the lifecycle; a negative remaining
                // keeps them until their event removes them.
                continue;
            }
            if (!suppress) { // naturals paused under a natural-suppressing event
                l.phaseTurnsLeft -= 1f;
                if (l.phaseTurnsLeft <= 0 && !WeatherLifecycle.advance(l)) {
                    // removeLayer rolls a fresh calm window when this was the last natural, and
                    // the spawn step below then already counts that window down by one on the same
                    // turn.
                    removeLayer(l);
                }
            }
        }

        BiomeWeatherTable.Entry entry = entry();
        // The calm countdown runs only when there is no natural layer and no suppression; a region
        // without a natural cycle never spawns here.
        if (!suppress && entry.naturalCycle && !hasNaturalLayer()) {
            calmTurnsLeft -= 1f;
            if (calmTurnsLeft <= 0) {
                WeatherType t = entry.pick(true);
                if (t != WeatherType.CLOUDY) {
                    spawnNatural(t, WeatherPhase.BUILDING, entry);
                }
                // A CLOUDY pick, or a layer rejected by addLayer, leaves no natural, so a new calm
                // window is rolled instead of retrying next turn.
                if (!hasNaturalLayer()) {
                    calmTurnsLeft = WeatherLifecycle.rollCalm(false);
                }
            }
        }

        // The pre-accumulation cover lets updateFrozen warn only while the cover is actually
        // falling.
        float prevCover = snowCover;
        updateAccumulation();
        updateFrozen(level, live, prevCover);

        if (live && level != null) {
            applyFloorEffects(level);
            updateFlooding(level, false);
        }
    }

    /** Offline catch-up: replay {@link #tick} silently (no FX, no flood scan), capped. */
    public void fastForward(float turns) {
        // The cast truncates, so 2.9 turns replays 2, and anything past FAST_FORWARD_CAP replays
        // only 1500 turns. Negative input replays none.
        int n = (int) Math.min(Math.max(0f, turns), FAST_FORWARD_CAP);
        for (int i = 0; i < n; i++) {
            tick(null, false);
        }
    }

    /** Level-load entry: replay silently from {@link #lastTick}, then flood once. */
    public void catchUp(Level level, float now) {
        float diff = now - lastTick;
        // A gap of 1.5 turns or less is treated as no gap, and the flood scan is skipped too.
        // Larger gaps always force one flood scan after the silent replay.
        if (diff > 1.5f) {
            fastForward(diff);
            updateFlooding(level, true);
        }
        lastTick = now;
    }

    // =========================================================================
    // Accumulation (from the layer set)
    // =========================================================================

    /**
     * Grow/melt {@link #snowCover} and {@link #wetness} per turn from the current layer mix.
     * <p><b>wetness = surface water depth.</b> It builds from RAIN/snowmelt, evaporates in the dry /
     * after rain stops, and at peak rain relaxes to a moderate puddle depth instead of 1.0. A FOG can
     * top wetness up gently so dense fog still reads slightly damp; fog alone never saturates it.</p>
     */
    private void updateAccumulation() {
        float snow = intensityOf(WeatherType.SNOW);
        float rain = intensityOf(WeatherType.RAIN);
        float hail = intensityOf(WeatherType.HAIL);
        float clear = intensityOf(WeatherType.CLEAR);
        float fog = intensityOf(WeatherType.FOG);
        float dWater = 0f;

        // Snow intensity 0.5 gives a ceiling of 0.25 + 0.425 = 0.675, approached at 0.003 + 0.0035
        // = 0.0065 per turn.
        if (snow > 0) {
            // Snow builds a cover UP TO a ceiling that grows with intensity, so a shallow flurry
            // settles lower than heavy snow.
            float target = Math.min(1f, 0.25f + 0.85f * snow);
            if (snowCover < target) {
                snowCover = Math.min(target, snowCover + SNOW_BUILD_BASE + SNOW_BUILD_K * snow);
            } else {
                snowCover = Math.max(target, snowCover - SNOW_SETTLE); // settle toward a lighter layer
            }
        } else if (snowCover > 0) {
            // The later branches override the earlier ones, so rain beats clear, clear beats hail,
            // and hail beats the cloudy default. At rain 1.0, melt is 0.014 per turn, so full
            // cover is gone in about 72 turns.
            float melt = MELT_CLOUDY;
            if (hail > 0) {
                melt = MELT_HAIL;
            }
            if (clear > 0) {
                melt = MELT_CLEAR_BASE + MELT_CLEAR_K * clear;
            }
            if (rain > 0) {
                melt = MELT_RAIN_BASE + MELT_RAIN_K * rain;
            }
            float before = snowCover;
            snowCover = Math.max(0f, snowCover - melt);
            // dWater is nonzero only when snow is melting, and it is only added in the no-rain
            // branch below. Meltwater under rain is absorbed by the rain target.
            dWater = before - snowCover; // meltwater adds to surface water
        }

        if (rain > 0) {
            // Rain 0.5 holds wetness at 0.65, built at 0.004 + 0.004 = 0.008 per turn.
            float target = 0.3f + 0.7f * rain; // sustained rain holds a moderate puddle, not 1.0
            if (wetness < target) {
                wetness = Math.min(target, wetness + WET_BUILD_BASE + WET_BUILD_K * rain);
            } else {
                wetness = Math.max(target, wetness - WET_SETTLE); // relax toward the lighter held depth
            }
        } else {
            // Precedence again runs last-wins: clear over fog, fog over cold, cold over the cloudy
            // default.
            float dry = DRY_CLOUDY;
            if (snow > 0 || hail > 0) {
                dry = DRY_COLD;
            }
            if (fog > 0) {
                dry = DRY_FOG;
            }
            if (clear > 0) {
                dry = DRY_CLEAR_BASE + DRY_CLEAR_K * clear;
            }
            wetness = Math.max(0f, wetness - dry);
            // Dense fog trickles a little back so dense mist stays slightly damp; bounded, can't saturate.
            float fogFloor = 0.15f * fog;
            // The top-up adds back the amount just dried plus 0.001, so fog nets +0.001 per turn
            // up to 0.15 × fog. For example, fog 0.6 caps at 0.09. Any clear layer disables it.
            if (fog > 0 && clear <= 0 && wetness < fogFloor) {
                wetness = Math.min(fogFloor, wetness + dry + 0.001f);
            }
            // For example, 0.0015 of cloudy melt becomes 0.00375 of wetness.
            wetness += dWater * MELT_TO_WET; // snowmelt on a dry floor still builds standing water
        }
        snowCover = Math.max(0f, Math.min(1f, snowCover));
        wetness = Math.max(0f, Math.min(1f, wetness));
    }

    // =========================================================================
    // Freeze-over — progress is the SNOW layer's peakTurns
    // =========================================================================

    /** Whether water CAN be frozen right now: deep snow has built AND sat long enough. */
    private boolean canFreezeNow() {
        if (snowCover < FREEZE_COVER) {
            return false;
        }
        WeatherLayer snow = layerOf(WeatherType.SNOW);
        // Both conditions are needed: cover of at least 0.80 and at least 60 peak turns on the
        // current SNOW layer. Without a SNOW layer, water never freezes.
        return snow != null && snow.peakTurns >= FREEZE_PEAK_TURNS;
    }

    /** Freeze / thaw state machine + hysteresis + the one-shot thaw warning. */
    private void updateFrozen(Level level, boolean live, float prevCover) {
        if (!frozen) {
            if (canFreezeNow()) {
                frozen = true;
                thawWarned = false;
                version++;
                if (live && Gdx.app != null) {
                    GLog.w(Messages.get(FloorWeather.class, "frozen"));
                }
            }
            return;
        }
        // Frozen: hold while snow stays thick; warn as it thins; thaw only below a lower bar.
        if (snowCover > THAW_COVER + 0.06f) {
            thawWarned = false; // snow rebuilt; re-arm the warning for the next thinning
        }
        if (!thawWarned && snowCover < THAW_COVER + THAW_WARN_MARGIN && snowCover < prevCover) {
            thawWarned = true;
            if (live && Gdx.app != null) {
                GLog.w(Messages.get(FloorWeather.class, "thaw_warn"));
            }
        }
        if (snowCover < THAW_COVER) {
            frozen = false;
            thawWarned = false;
            version++;
            // An offline thaw flips the state without wetting anyone or repainting.
            if (live && level != null) {
                onThaw(level);
            }
        }
    }

    /**
     * On thaw: everything standing in water gets Wet (unless exempt), then the map is repainted.
     */
    private void onThaw(Level level) {
        if (Gdx.app != null) {
            GLog.w(Messages.get(FloorWeather.class, "thawed"));
        }
        for (Char ch : Actor.chars()) {
            // Flying characters and positions outside the level are skipped before indexing
            // level.water.
            if (ch.isAlive() && !ch.flying && ch.pos >= 0 && ch.pos < level.length() && level.water[ch.pos]
                    && !WeatherEffects.isExemptFromWet(ch)) {
                Buff.affect(ch, Wet.class);
            }
        }
        if (GameScene.scene != null) {
            GameScene.updateMap();
        }
    }

    // =========================================================================
    // Periodic floor effects (live-only)
    // =========================================================================

    /** Fire-snuff + rare terrain convert + hail effect. Only when {@code live} && level != null. */
    private void applyFloorEffects(Level level) {
        float rain = intensityOf(WeatherType.RAIN);
        float hail = intensityOf(WeatherType.HAIL);

        if (rain > 0 || wetness > 0.5f) {
            Blob fire = level.blobs.get(Fire.class);
            if (fire != null && fire.volume > 0 && fire.cur != null) {
                // The chance applies per burning cell per turn. For example, rain 0.5 with wetness
                // 0.6 gives 0.05 + 0.05 = 0.10; wetness above 0.5 without rain gives 0.05.
                float chance = 0.1f * rain + (wetness > 0.5f ? 0.05f : 0f);
                // The sweep never indexes past the shorter of the blob array and the level.
                int len = Math.min(fire.cur.length, level.length());
                int w = level.width(), h = level.height();
                // Bound the sweep to the blob's actual footprint when it tracks one; fall back to a
                // full-level sweep for an empty area.
                boolean bounded = fire.area != null && !fire.area.isEmpty();
                int y0 = bounded ? Math.max(0, fire.area.top) : 0;
                int y1 = bounded ? Math.min(h, fire.area.bottom) : h;
                int x0 = bounded ? Math.max(0, fire.area.left) : 0;
                int x1 = bounded ? Math.min(w, fire.area.right) : w;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int i = x + y * w;
                        if (i < len && fire.cur[i] > 0 && !Fire.isPuddleExemptFireCell(level, i)
                                && Random.Float() < chance) {
                            fire.clear(i);
                        }
                    }
                }
            }
        }
        // At most one random cell per turn is tried. Wetness 0.8 gives an 8% chance. Flooded cells
        // are excluded so their saved original terrain stays valid.
        if (wetness > 0.4f && Random.Float() < 0.1f * wetness) {
            int cell = Random.Int(level.length());
            // EMPTY -> GRASS on a free, unflooded, unburning cell
            if (level.map[cell] == Terrain.EMPTY && level.heaps.get(cell) == null && level.plants.get(cell) == null
                    && Blob.volumeAt(cell, Fire.class) == 0 && !floodedCells.containsKey(cell)) {
                Level.set(cell, Terrain.GRASS, level);
                GameScene.updateMap(cell);
            }
        }
        if (hail > 0 && Random.Float() < 0.25f * hail && level.heroFOV != null) {
            // The hail effect makes at most 10 random attempts per turn. The return ends the
            // method only after the first conversion, since this is the last effect.
            for (int tries = 0; tries < 10; tries++) {
                int cell = Random.Int(level.length());
                // HIGH_GRASS -> GRASS on a visible cell
                if (level.heroFOV[cell] && level.map[cell] == Terrain.HIGH_GRASS) {
                    Level.set(cell, Terrain.GRASS, level);
                    GameScene.updateMap(cell);
                    return;
                }
            }
        }
    }

    // =========================================================================
    // Terrain-based puddle flooding (uses the wetness noise field)
    // =========================================================================

    public void updateFlooding(Level level, boolean force) {
        if (level == null) {
            return;
        }
        boolean drained = wetness <= 0.04f;
        if (!force && Math.abs(wetness - lastFloodWetness) < FLOOD_STEP
                && (!drained || floodedCells.isEmpty())) {
            return;
        }
        // Drained with nothing flooded has nothing to restore, so only the marker is updated and
        // the full-level scan is skipped.
        if (!force && drained && floodedCells.isEmpty()) {
            lastFloodWetness = wetness;
            return;
        }
        lastFloodWetness = wetness;

        int totalCells = level.length();
        boolean[] wasFlooded = new boolean[totalCells];
        copyFloodedMask(wasFlooded, totalCells);
        HashSet<Integer> shouldBeFlooded = new HashSet<>();

        float thresh = RainGroundVisual.getPuddleThreshold(wetness);
        // A zero threshold leaves shouldBeFlooded empty, so every flooded cell is restored below.
        if (thresh > 0f) {
            float[] keys = RainGroundVisual.floodKeys(level);
            for (int cell = 0; cell < totalCells; cell++) {
                int tile = level.map[cell];
                if (level.noFloodCell(cell) || (level.plants != null && level.plants.get(cell) != null)) {
                    continue;
                }
                // Cells flooded earlier skip the terrain filter, because their current tile is no
                // longer their original one; they stay flooded only if the key test still passes.
                if (!wasFlooded[cell]) {
                    // skip WATER and existing water; only EMPTY, GRASS, EMBERS and EMPTY_DECO can flood
                    if (tile == Terrain.WATER || (level.water != null && level.water[cell])) {
                        continue;
                    }
                    boolean canFlood = tile == Terrain.EMPTY || tile == Terrain.GRASS || tile == Terrain.EMBERS
                            || tile == Terrain.EMPTY_DECO;
                    if (!canFlood) {
                        continue;
                    }
                }
                // Use the cached flood key when available, else count puddle pixels.
                boolean flood = keys != null ? keys[cell] < thresh
                        : RainGroundVisual.countPuddlePixels(level, cell, thresh) >= 224;
                if (flood) {
                    shouldBeFlooded.add(cell);
                }
            }
        }

        // Snapshot under the lock; Level.set() calls are then made OUTSIDE the lock.
        java.util.ArrayList<int[]> toRestore = new java.util.ArrayList<>();
        java.util.ArrayList<Integer> toFlood = new java.util.ArrayList<>();
        synchronized (floodedCells) {
            java.util.Iterator<java.util.Map.Entry<Integer, Integer>> it =
                    floodedCells.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<Integer, Integer> e = it.next();
                int cell = e.getKey();
                if (!shouldBeFlooded.contains(cell)) {
                    it.remove();
                    toRestore.add(new int[]{cell, e.getValue()});
                }
            }
            // No new flooding while water is frozen.
            if (!frozen) {
                for (int cell : shouldBeFlooded) {
                    if (!floodedCells.containsKey(cell)) {
                        toFlood.add(cell);
                    }
                }
            }
        }

        java.util.ArrayList<Integer> restored = new java.util.ArrayList<>(toRestore.size());
        for (int[] pair : toRestore) {
            int cell = pair[0];
            // The original terrain is written back only while the cell is still WATER. If
            // something else changed the tile meanwhile, that change is kept, but the cell still
            // leaves the flooded map.
            if (cell >= 0 && cell < level.length() && level.map[cell] == Terrain.WATER) {
                Level.set(cell, pair[1], level);
                restored.add(cell);
            }
        }
        java.util.ArrayList<int[]> newlyFlooded = new java.util.ArrayList<>();
        for (int cell : toFlood) {
            if (cell >= 0 && cell < level.length()) {
                int orig = level.map[cell];
                // A cell is recorded only when setCellToWater reports a change, so the saved
                // original terrain always matches a real conversion.
                if (level.setCellToWater(false, cell)) {
                    newlyFlooded.add(new int[]{cell, orig});
                }
            }
        }
        if (!newlyFlooded.isEmpty()) {
            synchronized (floodedCells) {
                for (int[] pair : newlyFlooded) {
                    floodedCells.put(pair[0], pair[1]);
                }
            }
        }

        if ((!restored.isEmpty() || !newlyFlooded.isEmpty())
                && GameScene.scene != null && level == Dungeon.level) {
            // Large restores redraw the whole map instead of per cell. For example, on a 32x32
            // level (1024 cells), more than 256 restored cells triggers the full redraw.
            if (restored.size() > level.length() / 4) {
                GameScene.updateMap();
            } else {
                for (int cell : restored) {
                    GameScene.updateMap(cell);
                }
                WeatherManager.onTerrainChanged(-1);
            }
        }
    }

    /** Is this cell currently puddle-flooded? */
    public boolean isCellFlooded(int cell) {
        synchronized (floodedCells) {
            return floodedCells.containsKey(cell);
        }
    }

    /** Fill {@code out[0..len)} with the flooded-cell mask. */
    public void copyFloodedMask(boolean[] out, int len) {
        if (out == null || len <= 0) {
            return;
        }
        // Only the first min(len, out.length) entries are cleared, and cells outside that range
        // are ignored.
        java.util.Arrays.fill(out, 0, Math.min(out.length, len), false);
        synchronized (floodedCells) {
            for (Integer cell : floodedCells.keySet()) {
                if (cell != null && cell >= 0 && cell < len && cell < out.length) {
                    out[cell] = true;
                }
            }
        }
    }

    public int floodedCount() {
        synchronized (floodedCells) {
            return floodedCells.size();
        }
    }

    // =========================================================================
    // Bundling
    // =========================================================================

    @Override
    public void storeInBundle(Bundle bundle) {
        // The format marker is written as a key; isCurrentFormat tests only for its presence, not
        // for its number.
        bundle.put(VERSION_KEY, VERSION);
        bundle.put(LAYERS, layers);
        bundle.put(EVENTS, events);
        bundle.put(REGION, region.name());
        bundle.put(SNOW_COVER, snowCover);
        bundle.put(WETNESS, wetness);
        bundle.put(FROZEN, frozen);
        bundle.put(THAW_WARNED, thawWarned);
        bundle.put(LAST_TICK, lastTick);
        bundle.put(CALM_LEFT, calmTurnsLeft);
        bundle.put(NEXT_UID, nextEventUid);
        synchronized (floodedCells) {
            // Flooded cells are stored as two parallel arrays of the same length and order.
            int[] cells = new int[floodedCells.size()];
            int[] terrains = new int[floodedCells.size()];
            int i = 0;
            for (java.util.Map.Entry<Integer, Integer> e : floodedCells.entrySet()) {
                cells[i] = e.getKey();
                terrains[i] = e.getValue();
                i++;
            }
            bundle.put(FLOODED_CELLS, cells);
            bundle.put(FLOODED_TERRAINS, terrains);
        }
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        layers.clear();
        events.clear();
        // Entries of any other type are dropped silently.
        if (bundle.contains(LAYERS)) {
            for (Bundlable b : bundle.getCollection(LAYERS)) {
                if (b instanceof WeatherLayer) {
                    layers.add((WeatherLayer) b);
                }
            }
        }
        if (bundle.contains(EVENTS)) {
            for (Bundlable b : bundle.getCollection(EVENTS)) {
                if (b instanceof WeatherEvent) {
                    events.add((WeatherEvent) b);
                }
            }
        }
        try {
            region = BiomeWeatherTable.Region.valueOf(bundle.getString(REGION));
        } catch (Exception e) {
            region = BiomeWeatherTable.Region.NEUTRAL;
        }
        snowCover = bundle.getFloat(SNOW_COVER);
        wetness = bundle.getFloat(WETNESS);
        frozen = bundle.getBoolean(FROZEN);
        thawWarned = bundle.getBoolean(THAW_WARNED);
        lastTick = bundle.getFloat(LAST_TICK);
        // Older bundles without a calm value get a freshly rolled window.
        calmTurnsLeft = bundle.contains(CALM_LEFT) ? bundle.getFloat(CALM_LEFT) : WeatherLifecycle.rollCalm(false);
        // The uid is kept at least 1, so restored states never hand out the reserved uid 0.
        nextEventUid = Math.max(1, bundle.getInt(NEXT_UID));
        restoreFlooded(bundle, FLOODED_CELLS, FLOODED_TERRAINS);
        // The bump lets observers of version notice the restore even when nothing else changed.
        version++;
    }

    private void restoreFlooded(Bundle bundle, String cellsKey, String terrainsKey) {
        synchronized (floodedCells) {
            floodedCells.clear();
            if (bundle.contains(cellsKey) && bundle.contains(terrainsKey)) {
                int[] cells = bundle.getIntArray(cellsKey);
                int[] terrains = bundle.getIntArray(terrainsKey);
                // Arrays of mismatched length restore no flooded cells at all.
                if (cells != null && terrains != null && cells.length == terrains.length) {
                    for (int i = 0; i < cells.length; i++) {
                        floodedCells.put(cells[i], terrains[i]);
                    }
                }
            }
        }
        // Resetting the marker to -1 forces the next updateFlooding call to rescan.
        lastFloodWetness = -1f;
    }

    /** True if the bundle is already in the current ({@code fw_version}) format. */
    public static boolean isCurrentFormat(Bundle bundle) {
        return bundle != null && bundle.contains(VERSION_KEY);
    }

    /**
     * Migrate a legacy bundle (single {@code weather_type}). Preserves the old
     * {@code (type, phase, duration, accumulation)} and the ground state, without rebuilding
     * accumulation.
     */
    public static FloorWeather migrateLegacy(Bundle old, BiomeWeatherTable.Region region, float now) {
        FloorWeather fw = new FloorWeather();
        fw.region = region;
        fw.lastTick = now;
        // A missing bundle or type yields an empty stack with a fresh calm window.
        if (old == null || !old.contains("weather_type")) {
            fw.calmTurnsLeft = WeatherLifecycle.rollCalm(false);
            return fw;
        }

        WeatherType type;
        try {
            type = WeatherType.valueOf(old.getString("weather_type"));
        } catch (Exception e) {
            type = WeatherType.CLOUDY;
        }
        WeatherPhase phase;
        try {
            phase = WeatherPhase.valueOf(old.getString("weather_phase"));
        } catch (Exception e) {
            // A missing phase becomes CALM for CLOUDY and PEAK for everything else.
            phase = type == WeatherType.CLOUDY ? WeatherPhase.CALM : WeatherPhase.PEAK;
        }
        float duration = old.contains("duration_turns") ? old.getFloat("duration_turns") : 150f;
        float acc = old.contains("accumulation") ? old.getFloat("accumulation") : 0.5f;

        // BOSS, INDOOR and CLOUDY saves get no layer; the old duration, at least 1, becomes the
        // calm budget.
        if (region == BiomeWeatherTable.Region.BOSS || region == BiomeWeatherTable.Region.INDOOR
                || type == WeatherType.CLOUDY) {
            fw.calmTurnsLeft = Math.max(1f, duration); // carry the old window as the calm budget
        } else {
            if (phase == WeatherPhase.CALM) {
                phase = WeatherPhase.PEAK; // a migrated layer never starts in CALM
            }
            // Intensity is the old accumulation with a floor of 0.1, and the phase timer is the
            // old duration with a floor of 1.
            WeatherLayer l = new WeatherLayer(type, phase, Math.max(0.1f, acc), Math.max(1f, duration));
            fw.layers.add(l);
            if (type == WeatherType.SNOW) {
                fw.snowCover = Math.min(1f, acc);
                if (phase == WeatherPhase.PEAK) {
                    // Freeze-progress restarts from now; the saved window survives.
                    l.peakTurns = 0f;
                }
            } else if (type == WeatherType.RAIN) {
                // Without a saved puddle value, wetness is half the accumulation, so the default
                // 0.5 gives 0.25.
                fw.wetness = old.contains("puddle_accumulation") ? old.getFloat("puddle_accumulation") : acc * 0.5f;
                fw.restoreFlooded(old, "flooded_cells", "flooded_terrains");
            }
        }
        fw.version++;
        return fw;
    }
}
