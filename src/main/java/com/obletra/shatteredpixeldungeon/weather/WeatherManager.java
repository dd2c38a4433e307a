/*
 * Answers weather questions for the current floor by reading the FloorWeather held by
 * Dungeon.level, and keeps one visual Weather instance per wanted WeatherType on the game scene.
 * Query helpers fall back to CLOUDY or zero when no level is loaded, and derive puddle, deep-snow
 * and elemental multipliers from layer intensities, snow cover and wetness. Scene hooks tear down
 * and rebuild visuals, while update runs syncVisuals every frame, ticks the active visuals and
 * feeds snow footprints the actor time that has passed. The static fields visualLevel,
 * lastActorTime and entrySync are shared by the lifecycle hooks, update and syncVisuals.
 */
package com.obletra.shatteredpixeldungeon.weather;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.event.ForcedWeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.model.BiomeWeatherTable;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.obletra.shatteredpixeldungeon.weather.types.FogWeather;
import com.obletra.shatteredpixeldungeon.weather.types.HailWeather;
import com.obletra.shatteredpixeldungeon.weather.types.RainWeather;
import com.obletra.shatteredpixeldungeon.weather.types.SnowWeather;
import com.obletra.shatteredpixeldungeon.weather.types.SunWeather;
import com.obletra.shatteredpixeldungeon.weather.visual.RainGroundVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintManager;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowGroundVisual;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class WeatherManager {

    /**
     * Holds at most one visual per type; EnumMap iterates in enum declaration order.
     */
    private static final EnumMap<WeatherType, Weather> visuals = new EnumMap<>(WeatherType.class);

    /**
     * Level whose visuals are currently built; when Dungeon.level differs, syncVisuals tears
     * everything down and starts over.
     */
    private static Level visualLevel = null;
    /**
     * Negative means no baseline yet, so the next update only records the actor time instead of
     * ticking footprints.
     */
    private static float lastActorTime = -1f;
    /**
     * True only while onSceneCreated runs its sync, so visuals built then are flagged as entry
     * starts.
     */
    private static boolean entrySync = false;

    /**
     * Scratch collections cleared and refilled on each sync rather than allocated per frame.
     */
    private static final ArrayList<WeatherType> toEnd = new ArrayList<>();
    private static final EnumSet<WeatherType> wanted = EnumSet.noneOf(WeatherType.class);

    private static Bundle legacyGlobalWeather = null;

    //=== 查询 ===

    public static FloorWeather floor() {
        // Null when no level is loaded; every query below treats that as no weather.
        return Dungeon.level != null ? Dungeon.level.weather() : null;
    }

    public static WeatherType getCurrentType() {
        FloorWeather fw = floor();
        return fw != null ? fw.dominantType() : WeatherType.CLOUDY;
    }

    public static boolean has(WeatherType type) {
        FloorWeather fw = floor();
        // With no floor, CLOUDY is the only type reported as present.
        if (fw == null) return type == WeatherType.CLOUDY;
        return fw.has(type);
    }

    public static float intensityOf(WeatherType type) {
        FloorWeather fw = floor();
        return fw != null ? fw.intensityOf(type) : 0f;
    }

    //=== 降雨 ===

    public static final float RAINING_THRESHOLD = 0.2f;

    public static float rainIntensity() {
        return intensityOf(WeatherType.RAIN);
    }

    public static boolean isRaining() {
        return rainIntensity() > RAINING_THRESHOLD;
    }

    /**
     * 降雨量 -> "雨越大越明显"的综合因子, 0..1
     * 范围 [0.2, 0.8] -> [0, 1], 之后恒为 1
     */
    public static float rainFactor() {
        float r = rainIntensity();
        if (r <= RAINING_THRESHOLD) return 0f;
        // Linear ramp: r = 0.5 gives (0.5 - 0.2) / 0.6 = 0.5, r = 0.8 gives 1, and anything above
        // is clamped to 1.
        return Math.min(1f, (r - RAINING_THRESHOLD) / (0.8f - RAINING_THRESHOLD));
    }

    public static boolean isWaterFrozen() {
        FloorWeather fw = floor();
        return fw != null && fw.isWaterFrozen();
    }

    //=== 雪层查询 ===

    public static float snowCover() {
        FloorWeather fw = floor();
        return fw != null ? fw.snowCover : 0f;
    }

    public static float wetness() {
        FloorWeather fw = floor();
        return fw != null ? fw.wetness : 0f;
    }

    public static final float RESIDUAL_VISUAL_THRESHOLD = 0.05f;

    public static boolean hasSnowCover() {
        return snowCover() >= RESIDUAL_VISUAL_THRESHOLD;
    }

    //=== 逻辑接口 ===

    public static boolean isCellFlooded(int cell) {
        FloorWeather fw = floor();
        return fw != null && fw.isCellFlooded(cell);
    }

    /**
     * 判断 cell 是否有"放得下 puddle 上层"的水洼位置
     * (地图 water[] 硬水 || 洪水 || 雨水洼)
     */
    public static boolean hasPuddle(int cell) {
        Level level = Dungeon.level;
        // Out-of-range cells and a missing level are never puddles.
        if (level == null || cell < 0 || cell >= level.length()) return false;
        // Level 硬水
        if (level.water != null && level.water[cell]) return true;
        // 洪水
        if (isCellFlooded(cell)) return true;
        // 雨地水洼: 按 sampleSnowNoise 多采样
        float wet = wetness();
        // Rain puddles need wetness of at least 0.10, although the rain visual already lingers
        // from 0.05.
        if (wet < 0.10f) return false;
        if (!RainGroundVisual.isPuddleGround(level, cell)) return false;
        float thresh = RainGroundVisual.getPuddleThreshold(wet);
        // A negative threshold means this wetness yields no puddles at all.
        if (thresh < 0f) return false;
        int mapW = level.width();
        // Pixel origin of the cell; for example, cell 45 on a 32-wide map is column 13, row 1.
        // Three noise samples along the diagonal are taken, and any one below the threshold counts
        // as a puddle.
        float ox = (cell % mapW) * DungeonTilemap.SIZE;
        float oy = (cell / mapW) * DungeonTilemap.SIZE;
        return SnowGroundVisual.sampleSnowNoise(
                ox + 8f, oy + 8f) < thresh
            || SnowGroundVisual.sampleSnowNoise(
                ox + 4f, oy + 4f) < thresh
            || SnowGroundVisual.sampleSnowNoise(
                ox + 12f, oy + 12f) < thresh;
    }

    /**
     * 判断 cell 是否处于"已视觉可见深雪"上层 (cover >= 0.45 && 非边界 tile && sampleSnowNoise >= coverageThreshold).
     * 无积雪时返回 false.
     */
    public static boolean hasDeepSnow(int cell) {
        Level level = Dungeon.level;
        if (level == null || cell < 0 || cell >= level.length()) return false;
        float snow = snowCover();
        // Below 0.45 cover, no cell is deep snow, whatever the noise says.
        if (snow < 0.45f) return false;
        int tile = level.map[cell];
        if (SnowGroundVisual.isNonSnowBoundary(tile)) return false;
        int mapW = level.width();
        float ox = (cell % mapW) * DungeonTilemap.SIZE;
        float oy = (cell / mapW) * DungeonTilemap.SIZE;
        // Only the cell centre is sampled here, unlike the three samples in hasPuddle.
        float noise = SnowGroundVisual.sampleSnowNoise(ox + 8f, oy + 8f);
        return noise >= SnowGroundVisual.coverageThreshold(snow);
    }

    /**
     * 元素伤害乘数 (天气感知)
     * 按雨/雪/冰雹/晴/雾各层强度判定, 最低 0.1.
     */
    public static float getElementalDamageMultiplier(String element) {
        // Unrecognised element strings fall through to the default case and keep the multiplier at
        // 1.
        if (element == null) return 1f;
        float mult = 1f;
        FloorWeather fw = floor();
        if (fw == null) return mult;
        float rain = fw.intensityOf(WeatherType.RAIN);
        float snow = fw.intensityOf(WeatherType.SNOW);
        float hail = fw.intensityOf(WeatherType.HAIL);
        float sun  = fw.intensityOf(WeatherType.CLEAR);
        float fog  = fw.intensityOf(WeatherType.FOG);
        // Snow and hail are merged into a single cold value by taking the stronger of the two.
        float cold = Math.max(snow, hail);

        switch (element) {
            case "ICE_ELEMENT":
                // Example: cold 0.5 adds 0.35, and sun 0.4 then subtracts 0.30, leaving 1.05.
                if (cold > 0.1f) mult += 0.20f + 0.30f * cold;
                if (sun > 0.1f)  mult -= 0.20f + 0.25f * sun;
                break;
            case "CORROSION_ELEMENT":
                if (fog > 0.15f) mult += 0.15f + 0.20f * fog;
                break;
            case "ELECTRICITY_ELEMENT":
                if (rain > RAINING_THRESHOLD) mult += 0.20f + 0.30f * rainFactor();
                break;
            case "FIRE_ELEMENT":
                // Example: sun 0.6 adds 0.43, and rain 0.5 (rainFactor 0.5) subtracts 0.325,
                // giving 1.105; cold is only used when rain is below the threshold.
                if (sun > 0.1f) mult += 0.25f + 0.30f * sun;
                // 雨/雪/冰雹都会压住火: 有雨时按雨算, 否则按雪/冰雹中较强者算
                if (rain > RAINING_THRESHOLD) {
                    mult -= 0.20f + 0.25f * rainFactor();
                } else if (cold > 0.1f) {
                    mult -= 0.18f + 0.20f * cold;
                }
                break;
            case "DARK_ELEMENT":
                if (fog > 0.2f) mult += 0.10f + 0.15f * fog;
                break;
            case "LIGHT_ELEMENT":
                if (fog > 0.3f) mult -= 0.10f + 0.15f * fog;
                break;
            default: break;
        }
        // However many penalties stack, the result never drops below 0.1.
        return Math.max(0.1f, mult);
    }

    /**
     * 元素 BlobLayer 强度乘数 (天气感知)
     */
    public static float getElementalLayerMultiplier(String element) {
        if (element == null) return 1f;
        FloorWeather fw = floor();
        if (fw == null) return 1f;
        float rain = fw.intensityOf(WeatherType.RAIN);
        float cold = Math.max(fw.intensityOf(WeatherType.SNOW), fw.intensityOf(WeatherType.HAIL));
        float sun  = fw.intensityOf(WeatherType.CLEAR);
        float fog  = fw.intensityOf(WeatherType.FOG);

        switch (element) {
            case "ICE_ELEMENT":
                // Each case returns on its first match, so for fire a sun boost wins over any rain
                // or cold halving.
                if (cold > 0.1f) return 1f + 0.6f * cold;
                break;
            case "ELECTRICITY_ELEMENT":
                // Example: rain 0.5 gives rainFactor 0.5, so the layer multiplier is 1.4.
                if (rain > RAINING_THRESHOLD) return 1f + 0.8f * rainFactor();
                break;
            case "FIRE_ELEMENT":
                if (sun > 0.1f) return 1f + 0.8f * sun;
                // 雨/雪/冰雹都压火, 层强度减半
                if (rain > RAINING_THRESHOLD || cold > 0.2f) {
                    return 0.5f;
                }
                break;
            case "CORROSION_ELEMENT":
                if (fog > 0.15f) return 1f + 0.5f * fog;
                break;
            default: break;
        }
        return 1f;
    }

    //=== 视觉获取 ===

    public static Weather getCurrentWeather() {
        // Can be null, for example when the dominant type is CLOUDY, because createVisual builds
        // nothing for it.
        return visuals.get(getCurrentType());
    }

    public static Weather getVisual(WeatherType type) {
        return visuals.get(type);
    }

    //=== 区域相关 ===

    public static BiomeWeatherTable.Region currentRegion() {
        return BiomeWeatherTable.regionFor(Dungeon.depth, Dungeon.branch, Dungeon.bossLevel());
    }

    public static void generateWeatherForLevel(Level level) {
        if (level == null) return;
        // Generation draws from a generator seeded by one Long, so the main random stream advances
        // by exactly one value however many draws generation makes; the finally block pops the
        // generator even if generation throws.
        Random.pushGenerator(Random.Long());
        try {
            level.setWeather(FloorWeather.generate(currentRegion(), FloorWeather.clockNow()));
        } finally {
            Random.popGenerator();
        }
    }

    //=== 公共 API ===

    public static boolean triggerEvent(WeatherEvent event) {
        FloorWeather fw = floor();
        if (fw == null) return false;
        return fw.triggerEvent(event, Dungeon.level, true);
    }

    public static void setWeather(WeatherType type) {
        FloorWeather fw = floor();
        if (fw == null) return;
        for (WeatherEvent e : fw.events) {
            fw.endEvent(e, Dungeon.level, true);
        }
        // With every layer cleared and no event triggered, CLOUDY remains as the empty state.
        fw.clearLayers();
        if (type != WeatherType.CLOUDY) {
            // Forced weather always uses a fixed intensity of 0.75 here, whereas debugToggle
            // passes the caller's intensity.
            fw.triggerEvent(new ForcedWeatherEvent(type, 0.75f, -1f, true, false),
                    Dungeon.level, true);
        }
    }

    // Debug 按钮: 只切目标 type (保留其他层), 不存在则加, 存在则移除
    public static void debugToggle(WeatherType type, float intensity) {
        FloorWeather fw = floor();
        if (fw == null) return;
        if (type == WeatherType.CLOUDY) {
            // CLOUDY 是容器态, toggle 直接清所有层回到 CLOUDY
            setWeather(WeatherType.CLOUDY);
            return;
        }
        // Toggle: an existing layer of this type is removed outright, otherwise one is created
        // through a forced event at the given intensity.
        WeatherLayer l = fw.layerOf(type);
        if (l != null) {
            fw.removeLayer(l);
        } else {
            fw.triggerEvent(new ForcedWeatherEvent(type, intensity, -1f, false, false),
                    Dungeon.level, true);
        }
    }

    // Debug 滑条用: 只调指定 type 的层强度, 不动其他层
    public static void debugSetIntensity(WeatherType type, float intensity) {
        FloorWeather fw = floor();
        if (fw == null) return;
        WeatherLayer l = fw.layerOf(type);
        // Does nothing when no layer of this type exists; it never creates a layer.
        if (l != null) l.setIntensity(intensity);
    }

    //=== Scene 生命周期 ===

    public static void onSceneCreated(GameScene scene) {
        // Clearing the baseline makes the first update after entering record the time instead of
        // ticking footprints across the level change.
        lastActorTime = -1f;
        endAllVisuals(scene);
        visualLevel = Dungeon.level;
        entrySync = true;
        try {
            // Visuals created during this sync see entrySync as true; the finally block resets the
            // flag even if the sync throws.
            syncVisuals(scene);
        } finally {
            entrySync = false;
        }
    }

    public static void onSceneDestroy() {
        // Calls onEnd on every visual before dropping them, and clearing visualLevel forces a full
        // rebuild on the next sync.
        endAllVisuals(GameScene.scene);
        visualLevel = null;
    }

    private static void endAllVisuals(GameScene scene) {
        for (Weather w : visuals.values()) {
            w.onEnd(scene);
        }
        visuals.clear();
    }

    public static void update(float elapsed) {
        GameScene scene = GameScene.scene;
        // Syncing first means new visuals tick in the same frame, and removed ones have already
        // received onEnd.
        syncVisuals(scene);
        for (Weather w : visuals.values()) {
            if (w.isActive()) w.onUpdate(elapsed);
        }
        if (Dungeon.level != null) {
            float curTime = Actor.now();
            if (lastActorTime < 0f) {
                lastActorTime = curTime;
            } else {
                float diff = curTime - lastActorTime;
                // Example: actor time moving from 10.0 to 11.5 passes 1.5 turns to the footprint
                // manager.
                if (diff > 0f) {
                    SnowFootprintManager
                            .tickTurn(Dungeon.level, diff);
                    lastActorTime = curTime;
                } else if (diff < -0.5f) {
                    lastActorTime = curTime;
                }
            }
        }
    }

    //=== 视觉层同步 ===

    // 建一个 WeatherType 对应的视觉实例, 未登记的类型返回 null
    private static Weather createVisual(WeatherType type) {
        // Only these five types get a visual; CLOUDY and any other type return null and are
        // skipped by syncVisuals.
        switch (type) {
            case SNOW: return new SnowWeather();
            case RAIN: return new RainWeather();
            case HAIL: return new HailWeather();
            case FOG:  return new FogWeather();
            case CLEAR: return new SunWeather();
            default:   return null;
        }
    }

    // 按 FloorWeather.layers + snowCover 调节视觉实例列表
    //   - wanted = layers 内所有 type + (snowCover>=阈值 或 frozen -> SNOW) + (wetness>=阈值 -> RAIN)
    //   - 不在 wanted 的视觉: 淡出 -> 淡完后 onEnd -> remove
    //   - 在 wanted 缺视觉: new + add + onStart
    //   - 在 wanted 已有: pushState 同步强度
    private static void syncVisuals(GameScene scene) {
        FloorWeather fw = floor();
        if (fw == null || scene == null) return;
        // Copied to a local, so a floor change can mark this sync as an entry without touching the
        // static flag.
        boolean entry = entrySync;
        // 层变化(楼层切换) -> 清上一层视觉
        if (Dungeon.level != visualLevel) {
            endAllVisuals(scene);
            visualLevel = Dungeon.level;
            entry = true;
        }

        // 1. 算 wanted (layers + snowCover 扫尾 + wetness 扫尾)
        wanted.clear();
        for (WeatherLayer l : fw.layers) {
            if (l.type != WeatherType.CLOUDY) wanted.add(l.type);
        }
        // Snow stays wanted for leftover cover or frozen water even after the snow layer is gone,
        // and rain likewise for leftover wetness.
        if (fw.snowCover >= RESIDUAL_VISUAL_THRESHOLD || fw.frozen) {
            wanted.add(WeatherType.SNOW);
        }
        if (fw.wetness >= RESIDUAL_VISUAL_THRESHOLD) {
            wanted.add(WeatherType.RAIN);
        }

        // 2. 不在 wanted 的视觉: 强度推 0 让 weather 走淡出
        //    然后查 isActive / isFadedOut 决定是否 onEnd 拆掉
        toEnd.clear();
        // Keys are collected into toEnd and removed afterwards, so the map is never modified while
        // it is being iterated.
        for (Map.Entry<WeatherType, Weather> e : visuals.entrySet()) {
            if (wanted.contains(e.getKey())) continue;
            Weather w = e.getValue();
            pushFadeOut(e.getKey(), w, fw);
            // Removal waits until the visual is inactive or fully faded; until then it stays in
            // the map and keeps being updated.
            if (!w.isActive() || w.isFadedOut()) {
                // 完全淡没了, 现在 onEnd
                toEnd.add(e.getKey());
            }
            // 还在淡出中: 这一帧不 onEnd, 让 onUpdate 自然推完
        }
        for (int i = 0; i < toEnd.size(); i++) {
            Weather w = visuals.remove(toEnd.get(i));
            if (w != null) w.onEnd(scene);
        }

        // 3. wanted 里: 没视觉就 new + start, 有就 pushState
        for (WeatherType t : wanted) {
            Weather w = visuals.get(t);
            if (w == null) {
                w = createVisual(t);
                if (w == null) continue;
                // State is pushed and the entry flag set before onStart, so the visual starts with
                // the current intensity and knows whether it was present on entry.
                pushState(t, w, fw);
                visuals.put(t, w);
                w.setEntryStart(entry);
                w.onStart(scene);
            } else {
                pushState(t, w, fw);
            }
        }
    }

    // 淡出阶段: layerIntensity 取 0, snowCover/wetness 用当前值
    private static void pushFadeOut(WeatherType type, Weather w, FloorWeather fw) {
        switch (type) {
            // The casts depend on createVisual mapping SNOW to SnowWeather and RAIN to
            // RainWeather. Snow and rain fade their falling layer to 0 but keep drawing the
            // current cover or wetness.
            case SNOW: ((SnowWeather) w).applyState(0f, fw.snowCover, fw.frozen); break;
            case RAIN: ((RainWeather) w).applyState(0f, fw.wetness); break;
            default:
                // Intensity is set only while the target is still positive, so the fade is not
                // restarted on every frame.
                if (w.getTargetIntensity() > 0f) w.setIntensity(0f);
                break;
        }
    }

    // 同步层强度与当前 snowCover/wetness 到视觉实例
    private static void pushState(WeatherType type, Weather w, FloorWeather fw) {
        float layerIntensity = fw.intensityOf(type);
        switch (type) {
            case SNOW:
                ((SnowWeather) w).applyState(layerIntensity, fw.snowCover, fw.frozen);
                break;
            case RAIN:
                ((RainWeather) w).applyState(layerIntensity, fw.wetness);
                break;
            default:
                // A tolerance of 0.01 skips retargeting for tiny intensity changes.
                if (Math.abs(w.getTargetIntensity() - layerIntensity) > 0.01f) {
                    w.setIntensity(layerIntensity);
                }
                break;
        }
    }

    /**
     * Drops all visuals without calling onEnd on them, unlike endAllVisuals, and also discards any
     * pending legacy bundle.
     */
    public static void reset() {
        lastActorTime = -1f;
        visuals.clear();
        visualLevel = null;
        legacyGlobalWeather = null;
    }

    public static void onTerrainChanged(int cell) {
        // Surface caches are invalidated before visuals react, so active visuals see the changed
        // terrain.
        WeatherSurfaces.invalidate();
        for (Weather w : visuals.values()) {
            if (w.isActive()) w.onTerrainChanged(cell);
        }
    }

    // Bundle 装载/卸载对接老档
    public static void setLegacyGlobalWeather(Bundle b) { legacyGlobalWeather = b; }
    /**
     * Hands the stored bundle out once; any later call returns null until it is set again.
     */
    public static Bundle consumeLegacyGlobalWeather() {
        Bundle b = legacyGlobalWeather;
        legacyGlobalWeather = null;
        return b;
    }
}
