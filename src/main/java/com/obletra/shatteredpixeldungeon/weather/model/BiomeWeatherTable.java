package com.obletra.shatteredpixeldungeon.weather.model;

import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.watabou.utils.Random;

import java.util.EnumMap;
import java.util.Map;

/**
 * Data-driven weather tuning per region, keyed from depth + branch:
 * type weights, starting phase distribution, companion fog odds, and
 * whether the natural cycle runs at all.
 */
public final class BiomeWeatherTable {

	private BiomeWeatherTable() {}

	public enum Region {
		SEWERS, PRISON, CAVES, CITY, HALLS, FOREST, JUNGLE, MINES,
		INDOOR,  //sub-branches — no natural cycle
		BOSS,    //boss floors — no natural cycle
		NEUTRAL  //any other floor: overcast-only table
	}

	/** Per-region weather parameters. */
	public static final class Entry {
		/** Allowed types and their relative odds for natural regime rolls.
		 *  Includes {@link WeatherType#CLOUDY} so regimes can be overcast. */
		public final EnumMap<WeatherType, Float> weights = new EnumMap<>(WeatherType.class);

		/** Chance of a companion fog layer. */
		public float fogCompanionChance = 0f;

		/** Phase distribution of the starting regime: P(calm), P(building). */
		public float startCalm = 0.45f;
		/**
		 * With the defaults, the share of the starting distribution left outside calm and building
		 * is 0.25.
		 */
		public float startBuilding = 0.30f;

		/** Whether random regime rolls happen at all. */
		public boolean naturalCycle = true;

		Entry w(WeatherType t, float weight) {
			weights.put(t, weight);
			return this;
		}

		Entry fog(float chance) {
			fogCompanionChance = chance;
			return this;
		}

		public WeatherType pick() {
			return pick(true);
		}

		/** Weighted random type; {@code includeCloudy=false} excludes
		 *  {@link WeatherType#CLOUDY} from the roll. */
		public WeatherType pick(boolean includeCloudy) {
			float total = 0;
			// EnumMap walks keys in declaration order (CLOUDY, CLEAR, SNOW, RAIN, HAIL, FOG), not
			// insertion order, so the cumulative bands follow that order.
			for (Map.Entry<WeatherType, Float> e : weights.entrySet()) {
				if (!includeCloudy && e.getKey() == WeatherType.CLOUDY) continue;
				total += e.getValue();
			}
			// Covers tables whose only weight is CLOUDY when includeCloudy is false, such as BOSS,
			// INDOOR and NEUTRAL.
			if (total <= 0) return WeatherType.CLOUDY;
			// E.g. SEWERS without CLOUDY: total 65, r in [0, 65). r = 3 lands in CLEAR (0..5), r =
			// 30 in RAIN (5..45), r = 50 in FOG (45..65).
			float r = Random.Float() * total;
			for (Map.Entry<WeatherType, Float> e : weights.entrySet()) {
				if (!includeCloudy && e.getKey() == WeatherType.CLOUDY) continue;
				r -= e.getValue();
				if (r < 0) return e.getKey();
			}
			// Reached only if float rounding leaves r at or above zero after the last band.
			return WeatherType.CLOUDY;
		}
	}

	private static final EnumMap<Region, Entry> TABLE = new EnumMap<>(Region.class);

	static {
		// sewers: wet, foggy; beware of the rain
		TABLE.put(Region.SEWERS, new Entry()
				.w(WeatherType.CLOUDY, 35f)
				.w(WeatherType.RAIN, 40f)
				.w(WeatherType.FOG, 20f)
				.w(WeatherType.CLEAR, 5f)
				.fog(0.25f));

		// prison: stuffy; rain already leaking through the cracks
		TABLE.put(Region.PRISON, new Entry()
				.w(WeatherType.CLOUDY, 35f)
				.w(WeatherType.FOG, 35f)
				.w(WeatherType.RAIN, 25f)
				.w(WeatherType.CLEAR, 5f)
				.fog(0.20f));

		// caves: cold; snowstorms and hail
		TABLE.put(Region.CAVES, new Entry()
				.w(WeatherType.CLOUDY, 30f)
				.w(WeatherType.SNOW, 40f)
				.w(WeatherType.HAIL, 25f)
				.w(WeatherType.CLEAR, 5f)
				.fog(0.15f));

		// city: mostly clear, occasionally fog
		TABLE.put(Region.CITY, new Entry()
				.w(WeatherType.CLOUDY, 30f)
				.w(WeatherType.CLEAR, 50f)
				.w(WeatherType.FOG, 20f));

		// halls: mostly dry
		TABLE.put(Region.HALLS, new Entry()
				.w(WeatherType.CLOUDY, 30f)
				.w(WeatherType.CLEAR, 70f));

		// forest: rainy, the occasional clear day
		TABLE.put(Region.FOREST, new Entry()
				.w(WeatherType.CLOUDY, 25f)
				.w(WeatherType.RAIN, 40f)
				.w(WeatherType.CLEAR, 25f)
				.w(WeatherType.SNOW, 10f)
				.fog(0.30f));

		// jungle: tropical downpour season
		TABLE.put(Region.JUNGLE, new Entry()
				.w(WeatherType.CLOUDY, 20f)
				.w(WeatherType.RAIN, 45f)
				.w(WeatherType.FOG, 25f)
				.w(WeatherType.CLEAR, 10f)
				.fog(0.40f));

		// mines: foggy, often clear
		TABLE.put(Region.MINES, new Entry()
				.w(WeatherType.CLOUDY, 30f)
				.w(WeatherType.FOG, 40f)
				.w(WeatherType.CLEAR, 30f));

		// boss floors: no natural cycle
		Entry boss = new Entry().w(WeatherType.CLOUDY, 1f);
		boss.naturalCycle = false;
		boss.startCalm = 1f;
		TABLE.put(Region.BOSS, boss);

		// indoor sub-branches: no natural cycle
		Entry indoor = new Entry().w(WeatherType.CLOUDY, 1f);
		indoor.naturalCycle = false;
		indoor.startCalm = 1f;
		TABLE.put(Region.INDOOR, indoor);

		// neutral fallback: overcast only
		Entry neutral = new Entry().w(WeatherType.CLOUDY, 1f);
		// NEUTRAL keeps naturalCycle on, but its only weight is CLOUDY, so every roll comes out
		// overcast.
		neutral.startCalm = 1f;
		TABLE.put(Region.NEUTRAL, neutral);
	}

	public static Entry get(Region region) {
		Entry e = TABLE.get(region);
		// Any region missing from the table falls back to NEUTRAL, so callers never get null.
		return e != null ? e : TABLE.get(Region.NEUTRAL);
	}

	/**
	 * Region lookup from raw position data.
	 */
	public static Region regionFor(int depth, int branch, boolean bossLevel) {
		// Order matters: sub-branches and branch 11 win over the boss flag, and the boss flag wins
		// over depth.
		if (SubFloors.isSubBranch(branch) || branch == 11) return Region.INDOOR;
		if (bossLevel) return Region.BOSS;
		// Checked before the branch tests, so a branch 2 floor at depth 101 is NEUTRAL too.
		if (depth > 100) return Region.NEUTRAL; //custom depths: unknown biome, neutral table
		if (branch == 2 && depth >= 6 && depth <= 9)   return Region.JUNGLE;
		if (branch == 2 && depth >= 11 && depth <= 14) return Region.CITY;
		// Branch 2 outside 6..9 and 11..14 is FOREST, including depths such as 5 or 10.
		if (branch == 2) return Region.FOREST;
		if (branch == 1) return Region.MINES;

		// In other branches depths 5, 10, 15 and 20 match no range. Unless flagged as boss they
		// fall through to NEUTRAL, as do depths of 0 or below.
		if (depth >= 1 && depth <= 4) return Region.SEWERS;
		if (depth >= 6 && depth <= 9) return Region.PRISON;
		if (depth >= 11 && depth <= 14) return Region.CAVES;
		if (depth >= 16 && depth <= 19) return Region.CITY;
		if (depth >= 21) return Region.HALLS;
		return Region.NEUTRAL; //unknown depth
	}
}
