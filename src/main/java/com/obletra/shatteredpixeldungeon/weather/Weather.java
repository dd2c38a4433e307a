/*
 * Base class for one weather effect tied to a WeatherType, with start, update and end hooks that
 * subclasses implement. Here intensity is fixed at 0.5 and setIntensity does nothing, so a
 * subclass that fades has to override both.
 */
package com.obletra.shatteredpixeldungeon.weather;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;

public abstract class Weather {

    protected final WeatherType type;

    protected boolean active = false;

    protected boolean entryStart = false;

    public Weather(WeatherType type) {
        this.type = type;
    }

    public WeatherType getType() {
        return type;
    }

    public String getName() {
        return type.title();
    }

    public boolean isActive() {
        return active;
    }

    public float getIntensity() {
        return 0.5f;
    }

    public void setIntensity(float val) {
    }

    public float getTargetIntensity() {
        return getIntensity();
    }

    public void setEntryStart(boolean entry) {
        this.entryStart = entry;
    }

    public boolean isFadedOut() {
        // The threshold of 0.001 instead of 0 lets a float fade count as finished.
        return getIntensity() <= 0.001f;
    }

    public abstract void onStart(GameScene scene);

    public abstract void onUpdate(float delta);

    public abstract void onEnd(GameScene scene);

    /**
     * 地形变更回调。
     * 默认无操作。
     */
    public void onTerrainChanged(int cell) {
    }
}
