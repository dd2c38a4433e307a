package com.obletra.shatteredpixeldungeon.weather.model;

import java.util.List;

/**
 * Compatibility + replacement rules for the weather layer stack. Kept
 * pure (no Bundlable, no Bundle).
 */
public final class WeatherRules {

	private WeatherRules() {}

	//symmetric coexistence table: FOG coexists with CLEAR, SNOW, RAIN and HAIL;
	//no other pair coexists, and CLOUDY coexists with nothing
	private static final boolean[][] COEXIST = {
		// cols: CLOUDY  CLEAR   SNOW    RAIN    HAIL    FOG
		/*CLOUDY*/ {false, false, false, false, false, false},
		/*CLEAR*/  {false, false, false, false, false, true},
		/*SNOW*/   {false, false, false, false, false, true},
		/*RAIN*/   {false, false, false, false, false, true},
		/*HAIL*/   {false, false, false, false, false, true},
		/*FOG*/    {false, true,  true,  true,  true,  false}
	};

	public static boolean canCoexist(WeatherType a, WeatherType b) {
		// Indexed by ordinal, so rows and columns must follow WeatherType's declaration order; a
		// new type needs a new row and column.
		return COEXIST[a.ordinal()][b.ordinal()];
	}

	/** true for the ground precipitation types. */
	public static boolean isPrecipitation(WeatherType t) {
		return t == WeatherType.RAIN || t == WeatherType.SNOW || t == WeatherType.HAIL;
	}

	/**
	 * Can {@code incoming} be stacked over {@code existing}? Checks type
	 * coexistence and replace rules. Cap bookkeeping is the caller's job.
	 */
	public static boolean canAdd(List<WeatherLayer> existing, WeatherLayer incoming) {
		//overcast is the absence of particles: nothing stacks with it
		if (incoming.type == WeatherType.CLOUDY) return false;

		for (WeatherLayer l : existing) {
			// A layer of the same type never counts as coexisting, so it always goes through the
			// replace check.
			if (l.type != incoming.type && canCoexist(l.type, incoming.type)) continue;
			//otherwise the incoming layer must be allowed to replace this one
			if (!canReplace(l, incoming)) return false;
		}
		// An empty stack accepts any non-CLOUDY layer.
		return true;
	}

	/**
	 * EVENT layers may replace any layer; natural layers may only replace
	 * natural ones.
	 */
	public static boolean canReplace(WeatherLayer existing, WeatherLayer incoming) {
		// A natural layer can never displace an event layer.
		if (incoming.source == WeatherLayer.Source.EVENT) return true;
		return existing.source == WeatherLayer.Source.NATURAL;
	}

	/** Dominance rank (higher = more important to keep). */
	public static int dominance(WeatherType t) {
		// CLOUDY and any type not listed rank 0.
		switch (t) {
			case SNOW:
			case RAIN:
			case HAIL: return 3;
			case FOG:  return 2;
			case CLEAR: return 1;
			default:   return 0;
		}
	}
}
