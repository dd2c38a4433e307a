package com.obletra.shatteredpixeldungeon.weather.surface;

/** A level decoration under which some cells count as open ground for the weather. */
public interface WeatherSurface {

	boolean weatherGroundUnder( int cell );
}
