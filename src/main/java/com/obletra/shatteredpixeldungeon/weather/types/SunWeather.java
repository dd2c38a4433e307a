/*
 * Runs clear daylight as three visuals sharing one intensity: glints are added to the terrain
 * layer, while sunbeams and dust go to the atmosphere layer. onStart begins a ramp from entryStart
 * toward the target intensity and seeds every visual with its first value. onUpdate advances the
 * ramp and pushes each change to all three visuals. setIntensity only moves the target, and onEnd
 * detaches and destroys the visuals.
 */
package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherRamp;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.SunDustVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SunGlintVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SunbeamVisual;

/** Clear daylight: terrain glints, sunbeams and floating dust. */
public class SunWeather extends Weather {

    private SunGlintVisual glintVisual;
    private SunDustVisual  dustVisual;
    private SunbeamVisual  beamVisual;

    private float currentIntensity = 0f;
    /**
     * Default target of 0.5, used until setIntensity changes it.
     */
    private float targetIntensity  = 0.5f;
    private final WeatherRamp ramp = new WeatherRamp();

    public SunWeather() {
        super(WeatherType.CLEAR);
    }

    @Override
    public void onStart(GameScene scene) {
        // With no scene no visuals are created and active stays false.
        if (scene == null) return;
        ramp.begin(targetIntensity, entryStart);
        currentIntensity = ramp.value();

        if (glintVisual == null) glintVisual = new SunGlintVisual();
        glintVisual.setIntensity(currentIntensity);
        GameScene.addTerrainVisual(glintVisual);

        if (beamVisual == null) beamVisual = new SunbeamVisual();
        beamVisual.setIntensity(currentIntensity);
        GameScene.addAtmosphereVisual(beamVisual);

        if (dustVisual == null) dustVisual = new SunDustVisual();
        dustVisual.setIntensity(currentIntensity);
        GameScene.addAtmosphereVisual(dustVisual);

        active = true;
    }

    @Override
    public void onUpdate(float elapsed) {
        // The target is re-read every frame so setIntensity calls made mid-ramp are followed.
        ramp.setTarget(targetIntensity);
        float prev = currentIntensity;
        currentIntensity = ramp.update(elapsed);
        // Visuals are only updated when the ramped value changed since the last frame.
        if (currentIntensity != prev) setVisualIntensity(currentIntensity);
    }

    @Override
    public boolean isFadedOut() {
        // The 0.001 tolerance allows for a ramp that stops just above zero; each visual must also
        // report itself drained.
        return currentIntensity <= 0.001f
                && (glintVisual == null || glintVisual.isDrained())
                && (dustVisual == null || dustVisual.isDrained())
                && (beamVisual == null || beamVisual.isDrained());
    }

    /**
     * Visuals that are null are skipped.
     */
    private void setVisualIntensity(float val) {
        if (glintVisual != null) glintVisual.setIntensity(val);
        if (dustVisual != null)  dustVisual.setIntensity(val);
        if (beamVisual != null)  beamVisual.setIntensity(val);
    }

    @Override
    public void onEnd(GameScene scene) {
        // Fields are nulled after destroy so a later onStart creates new visuals.
        if (glintVisual != null) {
            if (glintVisual.parent != null) glintVisual.parent.remove(glintVisual);
            glintVisual.destroy(); glintVisual = null;
        }
        if (dustVisual != null) {
            if (dustVisual.parent != null) dustVisual.parent.remove(dustVisual);
            dustVisual.destroy(); dustVisual = null;
        }
        if (beamVisual != null) {
            if (beamVisual.parent != null) beamVisual.parent.remove(beamVisual);
            beamVisual.destroy(); beamVisual = null;
        }
        active = false;
    }

    /**
     * Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0; the shown intensity then follows
     * through the ramp in onUpdate.
     */
    @Override public void  setIntensity(float val)       { targetIntensity = Math.max(0f, Math.min(1f, val)); }
    @Override public float getIntensity()                { return currentIntensity; }
    @Override public float getTargetIntensity()          { return targetIntensity; }
}
