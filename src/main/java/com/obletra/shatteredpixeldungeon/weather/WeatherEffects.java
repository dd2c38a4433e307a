/*
 * An actor that runs once per tick. It advances the current level's FloorWeather, records the
 * clock time, may start a steam fog event, and then rolls weather buffs on the characters. Rain
 * can apply or extend Wet, and snow or hail (whichever is stronger) can apply FrostStiff to
 * non-hero characters. The static exemption checks exclude characters with certain properties or
 * immunities.
 */
package com.obletra.shatteredpixeldungeon.weather;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostStiff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.weather.event.SteamFogEvent;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.utils.Random;

public class WeatherEffects extends Actor {

    public static final float WET_CHANCE_BASE = 0.20f;
    public static final float WET_CHANCE_K = 0.35f;
    public static final float WET_LAYER_K = 0.10f;
    public static final float FROST_CHANCE_BASE = 0.04f;
    public static final float FROST_CHANCE_K = 0.08f;

    public WeatherEffects() {
        // This priority decides its order among actors scheduled for the same moment.
        actPriority = -31;
    }

    @Override
    protected boolean act() {
        Level level = Dungeon.level;
        // With no level loaded, it only waits one tick so that it stays scheduled.
        if (level == null) {
            spend(TICK);
            return true;
        }

        FloorWeather fw = level.weather();
        fw.tick(level, true);
        fw.lastTick = FloorWeather.clockNow();

        // The fog check runs after the tick, so it sees the weather as just updated.
        if (SteamFogEvent.shouldTrigger(fw, level)) {
            fw.triggerEvent(new SteamFogEvent(), level, true);
        }
        applyToChars(fw, level);

        spend(TICK);
        return true;
    }

    private static void applyToChars(FloorWeather fw, Level level) {
        float rain = fw.intensityOf(WeatherType.RAIN);
        float cold = Math.max(fw.intensityOf(WeatherType.SNOW),
                              fw.intensityOf(WeatherType.HAIL));
        // When there is neither rain nor cold, the per-character loop is skipped entirely.
        if (rain <= 0f && cold <= 0f) return;

        for (Char ch : Actor.chars()) {
            // Dead characters and those with positions off the map are skipped.
            if (!ch.isAlive() || ch.pos < 0 || ch.pos >= level.length()) continue;

            if (rain > 0.2f && !isExemptFromWet(ch)) {
                // Only rain above 0.2 has any effect. The chance is 0.20 + 0.35 × rain, so rain at
                // 0.6 gives 0.41.
                if (Random.Float() < WET_CHANCE_BASE + WET_CHANCE_K * rain) {
                    Wet wet = ch.buff(Wet.class);
                    if (wet == null) {
                        Buff.affect(ch, Wet.class);
                    } else {
                        // This refreshes the duration to at least 20 and never shortens it.
                        wet.left = Math.max(wet.left, 20f);
                        // An extra layer is added only to a character that is already wet, with
                        // chance 0.10 × rain, which is 0.06 at rain 0.6.
                        if (Random.Float() < WET_LAYER_K * rain) {
                            wet.addLayer();
                        }
                    }
                }
            }

            // 冰霜——寒冷环境中每回合对无 FrostStiff 的非英雄单位判定。
            if (cold > 0f && !(ch instanceof Hero) && !isExemptFromFrost(ch)) {
                if (ch.buff(FrostStiff.class) == null) {
                    // The chance is 0.04 + 0.08 × cold, so cold at 0.5 gives 0.08.
                    if (Random.Float() < FROST_CHANCE_BASE + FROST_CHANCE_K * cold) {
                        Buff.affect(ch, FrostStiff.class);
                    }
                }
            }
        }
    }

    /**
     * Aquatic, fiery and inorganic characters never get wet, and neither do those immune to Wet.
     */
    public static boolean isExemptFromWet(Char ch) {
        return Char.hasProp(ch, Char.Property.AQUATIC)
                || Char.hasProp(ch, Char.Property.FIERY)
                || Char.hasProp(ch, Char.Property.INORGANIC)
                || ch.isImmune(Wet.class);
    }

    /**
     * Frost has the same exemptions as wet, plus icy characters and those immune to FrostStiff.
     */
    public static boolean isExemptFromFrost(Char ch) {
        return Char.hasProp(ch, Char.Property.AQUATIC)
                || Char.hasProp(ch, Char.Property.FIERY)
                || Char.hasProp(ch, Char.Property.INORGANIC)
                || Char.hasProp(ch, Char.Property.ICY)
                || ch.isImmune(FrostStiff.class);
    }
}
