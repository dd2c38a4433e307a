package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;

/**
 * Overcast weather. It only marks itself active and has no visuals
 * or intensity of its own.
 */
public class OvercastWeather extends Weather {

	public OvercastWeather() {
		super(WeatherType.CLOUDY);
	}

	@Override
	public void onStart(GameScene scene) {
		// Ignores the scene, so a null scene is accepted.
		active = true;
	}

	@Override
	public void onUpdate(float elapsed) {
		// no-op
	}

	@Override
	public void onEnd(GameScene scene) {
		active = false;
	}

	@Override
	public float getIntensity() {
		return 0f;
	}

	/**
	 * Intentionally ignores the value; getIntensity always reports 0.
	 */
	@Override
	public void setIntensity(float intensity) {

	}
}
