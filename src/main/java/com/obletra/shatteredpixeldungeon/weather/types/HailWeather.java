/*
 * Drives hail with a ramped intensity that feeds a ground mesh, an impact overlay on the terrain
 * layer and particles drawn over fog. Changing the target through setIntensity schedules a ground
 * rebuild at once whenever the quantized level moves, and onUpdate applies dirty marks from
 * onTerrainChanged and advances any scheduled rebuild each frame. While intensity is at least
 * 0.70, onUpdate also runs a three-state lightning cycle: a flash with sound, two short holds,
 * then a second flash. onEnd detaches and destroys the visuals and resets the cycle.
 */
package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherRamp;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.HailGroundVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.HailImpactVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.HailParticleVisual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

public class HailWeather extends Weather {

	private HailGroundVisual groundVisual;
	private HailImpactVisual impactVisual;
	private HailParticleVisual particleVisual;

	private float targetIntensity = 0.5f;
	private float intensity = 0f;
	private final WeatherRamp ramp = new WeatherRamp();

	/**
	 * Level the ground mesh is built for; once set it is at least 0.10, because every assignment
	 * quantizes max(0.10, target).
	 */
	private float meshIntensity = -1f;

	private float lightningTimer = 0f;
	private float nextLightningInterval = 18f;
	/**
	 * 0 waits for the interval, 1 holds after the first flash, and 2 holds before the second
	 * flash; stateTimer counts down the hold in states 1 and 2.
	 */
	private int lightningState = 0;
	private float stateTimer = 0f;

	public HailWeather() {
		super(WeatherType.HAIL);
	}

	@Override
	public void onStart(GameScene scene) {
		if (scene == null) return;

		ramp.begin(targetIntensity, entryStart);
		intensity = ramp.value();

		if (groundVisual == null)
			groundVisual = new HailGroundVisual();

		// The 0.10 floor keeps some mesh even for a faint target, so a target of 0.02 still builds
		// at 0.10.
		meshIntensity = quantize(Math.max(0.10f, targetIntensity));
		groundVisual.targetIntensity = meshIntensity;
		groundVisual.rebuildLevelMesh(meshIntensity);

		groundVisual.fade = groundFade();
		GameScene.addWeatherGroundVisual(groundVisual);

		if (impactVisual == null)
			impactVisual = new HailImpactVisual();
		impactVisual.setIntensity(intensity);
		GameScene.addTerrainOverlayVisual(impactVisual);

		if (particleVisual == null)
			particleVisual = new HailParticleVisual();
		particleVisual.setIntensity(intensity);
		GameScene.addOverFogVisual(particleVisual);

		lightningTimer = 0f;
		nextLightningInterval = Random.Float(14f, 24f);
		lightningState = 0;

		active = true;
	}

	@Override
	public void onUpdate(float elapsed) {
		ramp.setTarget(targetIntensity);
		float prev = intensity;
		intensity = ramp.update(elapsed);

		if (intensity != prev) {
			if (particleVisual != null) particleVisual.setIntensity(intensity);
			if (impactVisual != null) impactVisual.setIntensity(intensity);
		}

		if (groundVisual != null) {
			// Recomputed every frame rather than only on change, because setIntensity can move
			// meshIntensity between frames.
			groundVisual.fade = groundFade();

			if (groundVisual.consumeDirty()) {
				// A dirty mark rebuilds at the current mesh level; the fallback is used only while
				// meshIntensity is still at its initial -1.
				groundVisual.scheduleRebuild((meshIntensity > 0f) ? meshIntensity : quantize(Math.max(0.10f, targetIntensity)));
			}
			// Advances any scheduled rebuild a step at a time each frame, with the fixed argument
			// 2_000_000L, rather than rebuilding in one call.
			groundVisual.stepIncrementalRebuild(2_000_000L);
		}

		// Below 0.70 the cycle is held as it is, including its timer and any unfinished state, and
		// it resumes when intensity climbs back.
		if (intensity >= 0.70f) {
			if (lightningState == 0) {
				lightningTimer += elapsed;
				if (lightningTimer >= nextLightningInterval) {
					GameScene.flash(0xE0D8E8FF, true);
					Sample.INSTANCE.play("sounds/lightning.mp3", 0.95f);

					lightningState = 1;
					// After the first flash the cycle waits 0.07s in state 1 and 0.06s in state 2
					// before the fainter second flash.
					stateTimer = 0.07f;
				}
			} else if (lightningState == 1) {
				stateTimer -= elapsed;
				if (stateTimer <= 0f) {
					lightningState = 2;
					stateTimer = 0.06f;
				}
			} else if (lightningState == 2) {
				stateTimer -= elapsed;
				if (stateTimer <= 0f) {
					GameScene.flash(0x80D8E8FF, true);
					lightningState = 0;
					lightningTimer = 0f;
					// Later intervals are drawn from 16–28s, compared with 14–24s for the first
					// strike after onStart.
					nextLightningInterval = Random.Float(16f, 28f);
				}
			}
		}
	}

	@Override
	public void onEnd(GameScene scene) {
		if (groundVisual != null) {
			if (groundVisual.parent != null)
				groundVisual.parent.remove(groundVisual);
			groundVisual.destroy();
			groundVisual = null;
		}

		if (impactVisual != null) {
			if (impactVisual.parent != null)
				impactVisual.parent.remove(impactVisual);
			impactVisual.destroy();
			impactVisual = null;
		}

		if (particleVisual != null) {
			if (particleVisual.parent != null)
				particleVisual.parent.remove(particleVisual);
			particleVisual.destroy();
			particleVisual = null;
		}

		lightningState = 0;
		active = false;
	}

	@Override
	public void setIntensity(float intensity) {
		targetIntensity = Math.max(0f, Math.min(1f, intensity));

		// A target at or below 0.01 leaves the mesh at its last level while fading out; otherwise
		// 0.51 and 0.52 both quantize to 0.5, so moving between them schedules no rebuild.
		if (groundVisual != null && targetIntensity > 0.01f) {
			float q = quantize(Math.max(0.10f, targetIntensity));
			if (Math.abs(q - meshIntensity) > 0.001f) {
				meshIntensity = q;
				groundVisual.scheduleRebuild(q);
			}
		}
	}

	private static float quantize(float v) {
		v = Math.max(0f, Math.min(1f, v));
		return Math.round(v / 0.05f) * 0.05f;
	}

	private float groundFade() {
		float denom = Math.max(0.10f, meshIntensity);
		return Math.max(0f, Math.min(1f, intensity / denom));
	}

	@Override
	public float getIntensity() {
		return intensity;
	}

	@Override
	public float getTargetIntensity() {
		return targetIntensity;
	}

	@Override
	public boolean isFadedOut() {
		// Only the particle layer must drain; the impact overlay is not checked.
		return intensity <= 0.001f && (particleVisual == null || particleVisual.isDrained());
	}

	@Override
	public void onTerrainChanged(int cell) {
		if (cell == -1) {
			if (groundVisual != null)
				groundVisual.markDirty();
		}
	}
}
