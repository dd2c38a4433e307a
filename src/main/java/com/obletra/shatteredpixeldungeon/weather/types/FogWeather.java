/*
 * Drives fog by moving a current intensity toward a clamped target through a WeatherRamp and
 * feeding it to three visuals: a ground layer built as a level mesh, plus particle and cloud
 * layers added to the atmosphere. onStart begins the ramp, builds the ground mesh at the quantized
 * target and registers all three visuals. Each onUpdate advances the ramp and, only when the value
 * moved, pushes it to the visuals and recomputes the ground fade. onEnd detaches and destroys the
 * visuals, and isFadedOut needs intensity near zero plus both particle and cloud layers drained.
 */
package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherRamp;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.FogCloudVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.FogGroundVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.FogParticleVisual;

public class FogWeather extends Weather {

	private FogGroundVisual groundVisual;
	private FogParticleVisual particleVisual;
	private FogCloudVisual cloudVisual;

	private float targetIntensity = 0.5f;
	private float currentIntensity = 0f;
	private final WeatherRamp ramp = new WeatherRamp();

	/**
	 * Quantized level the ground mesh was built or retargeted at; it is -1 before onStart, so
	 * groundFade falls back to its 0.10 floor.
	 */
	private float meshIntensity = -1f;

	public FogWeather() {
		super(WeatherType.FOG);
	}

	@Override
	public void onStart(GameScene scene) {
		if (scene == null) return;

		ramp.begin(targetIntensity, entryStart);
		currentIntensity = ramp.value();

		if (groundVisual == null)
			groundVisual = new FogGroundVisual();

		// The mesh is built for the quantized target, not the ramp's starting value; the fade
		// computed next scales it down while intensity is still rising.
		meshIntensity = quantize(targetIntensity);
		groundVisual.targetIntensity = meshIntensity;
		groundVisual.rebuildLevelMesh(meshIntensity);

		groundVisual.fade = groundFade();
		GameScene.addWeatherGroundVisual(groundVisual);

		if (particleVisual == null)
			particleVisual = new FogParticleVisual();
		particleVisual.setIntensity(currentIntensity);
		GameScene.addAtmosphereVisual(particleVisual);

		if (cloudVisual == null)
			cloudVisual = new FogCloudVisual();
		cloudVisual.setIntensity(currentIntensity);
		GameScene.addAtmosphereVisual(cloudVisual);

		active = true;
	}

	@Override
	public void onUpdate(float elapsed) {
		ramp.setTarget(targetIntensity);
		float prev = currentIntensity;
		currentIntensity = ramp.update(elapsed);

		if (currentIntensity != prev) {
			updateVisuals(currentIntensity);
		}
	}

	private void updateVisuals(float i) {
		if (particleVisual != null)
			particleVisual.setIntensity(i);
		if (cloudVisual != null)
			cloudVisual.setIntensity(i);

		if (groundVisual != null) {
			// While the target is near zero the mesh keeps its last level, and only the fade below
			// shrinks the ground as intensity drops.
			if (targetIntensity > 0.01f) {
				float q = quantize(targetIntensity);
				if (Math.abs(q - meshIntensity) > 0.001f) {
					meshIntensity = q;
					groundVisual.targetIntensity = q;
				}
			}
			groundVisual.fade = groundFade();
		}
	}

	/**
	 * Clamps to 0..1 and snaps to the nearest 0.05, so 0.37 is 7.4 steps, rounded to 7, giving
	 * 0.35; small target changes then leave the mesh alone.
	 */
	private static float quantize(float v) {
		v = Math.max(0f, Math.min(1f, v));
		return Math.round(v / 0.05f) * 0.05f;
	}

	/**
	 * Ground opacity is current over mesh intensity, with the divisor floored at 0.10 and the
	 * result clamped to 0..1: mesh 0.5 and current 0.25 give 0.5.
	 */
	private float groundFade() {
		float denom = Math.max(0.10f, meshIntensity);
		return Math.max(0f, Math.min(1f, currentIntensity / denom));
	}

	@Override
	public boolean isFadedOut() {
		return currentIntensity <= 0.001f
				&& (particleVisual == null || particleVisual.isDrained())
				&& (cloudVisual == null || cloudVisual.isDrained());
	}

	@Override
	public void onEnd(GameScene scene) {
		if (groundVisual != null) {
			if (groundVisual.parent != null)
				groundVisual.parent.remove(groundVisual);
			groundVisual.destroy();
			groundVisual = null;
		}

		if (particleVisual != null) {
			if (particleVisual.parent != null)
				particleVisual.parent.remove(particleVisual);
			particleVisual.destroy();
			particleVisual = null;
		}

		if (cloudVisual != null) {
			if (cloudVisual.parent != null)
				cloudVisual.parent.remove(cloudVisual);
			cloudVisual.destroy();
			cloudVisual = null;
		}

		active = false;
	}

	@Override
	public void setIntensity(float intensity) {
		targetIntensity = Math.max(0f, Math.min(1f, intensity));
	}

	@Override
	public float getIntensity() {
		return currentIntensity;
	}

	@Override
	public float getTargetIntensity() {
		return targetIntensity;
	}

	@Override
	public void onTerrainChanged(int cell) {
		// Only -1, the whole-level signal, marks the ground dirty; a change to a single cell is
		// ignored.
		if (cell == -1) {
			if (groundVisual != null)
				groundVisual.markDirty();
		}
	}
}
