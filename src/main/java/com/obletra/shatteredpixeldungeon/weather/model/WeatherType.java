package com.obletra.shatteredpixeldungeon.weather.model;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public enum WeatherType {
	/**
	 * Declaration order is also WeatherRules' table index. Constant names are saved in bundles, so
	 * renaming one makes older saves restore as CLOUDY.
	 */
	CLOUDY("cloudy", "Overcast", "Still air hangs beneath overcast gloom."),
	CLEAR("clear", "Clear", "A dry breeze drifts through the halls."),
	SNOW("snow", "Snowfall", "Bitter winds carry snow across the floor."),
	RAIN("rain", "Rainfall", "Cold rain falls steadily, pooling in low ground."),
	HAIL("hail", "Hailstorm", "Fierce gusts hurl hailstones across the stone."),
	FOG("fog", "Dense Fog", "Cold white mist rolls through the corridors, obscuring distant sight.");

	private final String key;
	private final String fallbackTitle;
	private final String fallbackDesc;

	WeatherType(String key, String fallbackTitle, String fallbackDesc) {
		this.key = key;
		this.fallbackTitle = fallbackTitle;
		this.fallbackDesc = fallbackDesc;
	}

	/** Display title; falls back to an English string when no app is running */
	public String title() {
		if (Gdx.app == null) return fallbackTitle;
		// Message keys are built from the key, e.g. "rain_title" and "rain_desc".
		return Messages.get(WeatherType.class, key + "_title");
	}

	/** Flavor text; falls back to English when no app is running */
	public String desc() {
		if (Gdx.app == null) return fallbackDesc;
		return Messages.get(WeatherType.class, key + "_desc");
	}
}
