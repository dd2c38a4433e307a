package com.obletra.shatteredpixeldungeon.weather.model;

/** The stages a weather layer goes through: quiet, rising, at full strength, dying down. */
public enum WeatherPhase {
	CALM,
	BUILDING,
	PEAK,
	SUBSIDING
}
