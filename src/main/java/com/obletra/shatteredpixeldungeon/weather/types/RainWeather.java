/*
 * Drives rain with two separate levels: a ramped fall intensity, pushed every frame to particles
 * drawn over fog and to a ripple overlay, and a puddle level for the ground mesh, set only through
 * applyState. onStart builds the ground mesh at the current puddle level and records it as the
 * last rebuilt level. onUpdate schedules a rebuild when puddles move a full step, dry out, or the
 * ground was marked dirty, then advances the rebuild incrementally. Rain at 0.75 or above runs a
 * flash–pause–flash lightning cycle. isFadedOut waits for both the rain and the puddles to
 * subside.
 */
package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherRamp;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.RainGroundVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.RainParticleVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.RainRippleVisual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

public class RainWeather extends Weather {

	private RainGroundVisual groundVisual;
	private RainRippleVisual rippleVisual;
	private RainParticleVisual particleVisual;

	private float targetIntensity = 0.5f;
	private float currentIntensity = 0f;
	private final WeatherRamp ramp = new WeatherRamp();

	/**
	 * Ground wetness, independent of rain intensity; it stays 0 until applyState sets it, so a
	 * fresh instance builds a dry ground mesh.
	 */
	private float puddleIntensity = 0f;
	/**
	 * Puddle level of the last ground build or scheduled rebuild; onUpdate compares
	 * puddleIntensity against it to limit how often rebuilds happen.
	 */
	private float lastRebuiltPuddle = -1f;
	public static final float PUDDLE_STEP = 0.05f;

	private float lightningTimer = 0f;
	private float nextLightningInterval = 20f;
	private int lightningState = 0;
	private float stateTimer = 0f;

	public RainWeather() {
		super(WeatherType.RAIN);
	}

	@Override
	public void onStart(GameScene scene) {
		if (scene == null) return;

		ramp.begin(targetIntensity, entryStart);
		currentIntensity = ramp.value();

		if (groundVisual == null)
			groundVisual = new RainGroundVisual();
		groundVisual.targetIntensity = puddleIntensity;
		groundVisual.rebuildLevelMesh(puddleIntensity);
		// Recording the built level here stops the first onUpdate from scheduling an identical
		// rebuild.
		lastRebuiltPuddle = puddleIntensity;
		GameScene.addWeatherGroundVisual(groundVisual);

		if (rippleVisual == null)
			rippleVisual = new RainRippleVisual();
		rippleVisual.setIntensity(currentIntensity);
		GameScene.addTerrainOverlayVisual(rippleVisual);

		if (particleVisual == null)
			particleVisual = new RainParticleVisual();
		particleVisual.setIntensity(currentIntensity);
		GameScene.addOverFogVisual(particleVisual);

		lightningTimer = 0f;
		nextLightningInterval = Random.Float(16f, 26f);
		lightningState = 0;

		active = true;
	}

	@Override
	public void onUpdate(float elapsed) {
		ramp.setTarget(targetIntensity);
		currentIntensity = ramp.update(elapsed);

		// These visuals receive the value every frame, whether or not it changed.
		if (particleVisual != null)
			particleVisual.setIntensity(currentIntensity);

		if (rippleVisual != null)
			rippleVisual.setIntensity(currentIntensity);

		// consumeDirty is called up front, so the dirty mark is cleared even when the step branch
		// below performs the rebuild.
		boolean dirtyGround = (groundVisual != null && groundVisual.consumeDirty());

		// Rebuilds on a full 0.05 step, or when puddles fall to 0.04 or below from above it: a
		// change from 0.06 to 0.03 is only 0.03 but still rebuilds, so the ground dries out.
		if (Math.abs(puddleIntensity - lastRebuiltPuddle) >= PUDDLE_STEP
				|| ((puddleIntensity <= 0.04f) && (lastRebuiltPuddle > 0.04f))) {

			lastRebuiltPuddle = puddleIntensity;
			if (groundVisual != null) {
				groundVisual.targetIntensity = puddleIntensity;
				groundVisual.scheduleRebuild(puddleIntensity);
			}

		} else if (dirtyGround) {
			// A terrain change rebuilds at the unchanged puddle level; groundVisual is non-null
			// here because dirtyGround required it.
			groundVisual.targetIntensity = puddleIntensity;
			groundVisual.scheduleRebuild(puddleIntensity);
		}

		if (groundVisual != null)
			groundVisual.stepIncrementalRebuild(2_000_000L);

		// The cycle starts at 0.75, holds 0.08s and then 0.07s between flashes, and draws its
		// interval from 16–26s at first and 18–32s afterwards.
		if (currentIntensity >= 0.75f) {
			if (lightningState == 0) {
				lightningTimer += elapsed;
				if (lightningTimer >= nextLightningInterval) {
					GameScene.flash(0xD0FFFFFF, true);
					Sample.INSTANCE.play("sounds/lightning.mp3", 0.90f);
					lightningState = 1;
					stateTimer = 0.08f;
				}
			} else if (lightningState == 1) {
				stateTimer -= elapsed;
				if (stateTimer <= 0f) {
					lightningState = 2;
					stateTimer = 0.07f;
				}
			} else if (lightningState == 2) {
				stateTimer -= elapsed;
				if (stateTimer <= 0f) {
					GameScene.flash(0x70FFFFFF, true);
					lightningState = 0;
					lightningTimer = 0f;
					nextLightningInterval = Random.Float(18f, 32f);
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

		if (rippleVisual != null) {
			if (rippleVisual.parent != null)
				rippleVisual.parent.remove(rippleVisual);
			rippleVisual.destroy();
			rippleVisual = null;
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
	public boolean isFadedOut() {
		// Puddles at 0.04 or below count as dry, matching the dry-out threshold in onUpdate.
		return currentIntensity <= 0.001f
				&& (particleVisual == null || particleVisual.isDrained())
				&& puddleIntensity <= 0.04f;
	}

	public float getPuddleIntensity() {
		return puddleIntensity;
	}

	/**
	 * Both values are clamped to 0..1; rain intensity goes through the ramp, while wetness takes
	 * effect directly and reaches the mesh on the next onUpdate.
	 */
	public void applyState(float rainIntensity, float wetness) {
		setIntensity(rainIntensity);
		puddleIntensity = Math.max(0f, Math.min(1f, wetness));
	}

	public boolean isCellFlooded(int cell) {
		return WeatherManager.isCellFlooded(cell);
	}

	@Override
	public void onTerrainChanged(int cell) {
		// Without a ground visual there is nothing to rebuild, so the level and water checks are
		// skipped.
		if (groundVisual == null) return;

		if (cell == -1) {
			groundVisual.markDirty();
			return;
		}

		Level level = Dungeon.level;
		if (level == null) return;

		// Cells outside the level and cells without water are ignored; only a change on a water
		// cell marks the puddle mesh dirty.
		if (cell >= 0 && cell < level.length()) {
			if (level.water != null && level.water[cell]) {
				groundVisual.markDirty();
			}
		}
	}
}
