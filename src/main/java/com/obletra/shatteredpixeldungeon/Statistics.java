package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.weather.model.BiomeWeatherTable;
import com.watabou.utils.Bundle;

import java.util.HashSet;

/**
 * The current run's statistics, saved with the run.
 */
public class Statistics {

	public static int goldCollected;
	public static int deepestFloor;
	public static int enemiesSlain;

	/** Turns passed on levels already left; the current level adds Actor.now(). */
	public static float duration;

	public static boolean amuletObtained = false;

	public static boolean qualifiedForBossChallengeBadge = false;

	/** Score earned for each boss region, in region order. */
	public static int[] bossScores = new int[5];

	/** Names of the natural regions the hero has set foot in. */
	private static final HashSet<String> visitedRegions = new HashSet<>();

	public static void reset() {
		goldCollected = 0;
		deepestFloor = 0;
		enemiesSlain = 0;
		duration = 0;
		amuletObtained = false;
		qualifiedForBossChallengeBadge = false;
		bossScores = new int[5];
		visitedRegions.clear();
	}

	/** Records the region of a floor the hero enters; boss, indoor and neutral floors count for none. */
	public static void visitRegion(BiomeWeatherTable.Region region) {
		switch (region) {
			case BOSS: case INDOOR: case NEUTRAL:
				return;
			default:
				visitedRegions.add(region.name());
		}
	}

	public static int visitedRegionCount() {
		return visitedRegions.size();
	}

	private static final String GOLD       = "score";
	private static final String DEEPEST    = "maxDepth";
	private static final String SLAIN      = "enemiesSlain";
	private static final String DURATION   = "duration";
	private static final String AMULET     = "amuletObtained";
	private static final String BOSS_CHALLENGE = "qualifiedForBossChallengeBadge";
	private static final String BOSS_SCORES = "boss_scores";
	private static final String REGIONS    = "visited_regions";

	public static void storeInBundle(Bundle bundle) {
		bundle.put(GOLD, goldCollected);
		bundle.put(DEEPEST, deepestFloor);
		bundle.put(SLAIN, enemiesSlain);
		bundle.put(DURATION, duration);
		bundle.put(AMULET, amuletObtained);
		bundle.put(BOSS_CHALLENGE, qualifiedForBossChallengeBadge);
		bundle.put(BOSS_SCORES, bossScores);
		bundle.put(REGIONS, visitedRegions.toArray(new String[0]));
	}

	public static void restoreFromBundle(Bundle bundle) {
		reset();
		goldCollected = bundle.getInt(GOLD);
		deepestFloor = bundle.getInt(DEEPEST);
		enemiesSlain = bundle.getInt(SLAIN);
		duration = bundle.getFloat(DURATION);
		amuletObtained = bundle.getBoolean(AMULET);
		qualifiedForBossChallengeBadge = bundle.getBoolean(BOSS_CHALLENGE);
		if (bundle.contains(BOSS_SCORES)) {
			int[] scores = bundle.getIntArray(BOSS_SCORES);
			System.arraycopy(scores, 0, bossScores, 0, Math.min(scores.length, bossScores.length));
		}
		if (bundle.contains(REGIONS)) {
			for (String r : bundle.getStringArray(REGIONS)) visitedRegions.add(r);
		}
	}
}
