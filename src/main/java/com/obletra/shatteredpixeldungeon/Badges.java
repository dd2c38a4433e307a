package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.services.sync.Sync;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Achievements. Badges earned in the current run are kept with the run; every badge ever
 * earned is kept in the global badge file.
 */
public class Badges {

	public enum Badge {
		GOLD_COLLECTED_1,
		GOLD_COLLECTED_2,
		GOLD_COLLECTED_3,
		GOLD_COLLECTED_4,
		STRENGTH_ATTAINED_1,
		STRENGTH_ATTAINED_2,
		STRENGTH_ATTAINED_3,
		STRENGTH_ATTAINED_4,
		BOSS_SLAIN_1,
		BOSS_SLAIN_2,
		BOSS_SLAIN_3,
		BOSS_SLAIN_4,
		BOSS_SLAIN_5,
		BOSS_CHALLENGE_1,
		BOSS_CHALLENGE_2,
		BOSS_CHALLENGE_3,
		BOSS_CHALLENGE_4,
		BOSS_CHALLENGE_5,
		DEATH_FROM_GAS,
		DEATH_FROM_GRIM_TRAP,
		DEATH_FROM_FRIENDLY_MAGIC,
		UNLOCK_DUELIST;

		/** Index of this badge's picture on the badge sheet. */
		public final int image;

		Badge() {
			image = ordinal();
		}

		public String title() {
			return Messages.get(this, name());
		}

		public String desc() {
			return Messages.get(this, name() + ".desc");
		}
	}

	private static final int[] GOLD_THRESHOLDS = {100, 500, 2500, 7500};
	private static final int[] STR_THRESHOLDS = {13, 15, 17, 19};
	/** Strength a hero must reach for the duelist to be unlocked. */
	private static final int DUELIST_STR = 15;

	private static HashSet<Badge> global;
	private static HashSet<Badge> local = new HashSet<>();

	private static boolean saveNeeded = false;

	public static void reset() {
		local.clear();
		loadGlobal();
	}

	public static final String BADGES_FILE = "badges.dat";
	private static final String BADGES = "badges";

	public static HashSet<Badge> restore(Bundle bundle) {
		HashSet<Badge> badges = new HashSet<>();
		if (bundle == null || !bundle.contains(BADGES)) return badges;
		for (String name : bundle.getStringArray(BADGES)) {
			try {
				badges.add(Badge.valueOf(name));
			} catch (IllegalArgumentException e) {
				//a badge of another build: skipped
			}
		}
		return badges;
	}

	public static void store(Bundle bundle, Collection<Badge> badges) {
		String[] names = new String[badges.size()];
		int i = 0;
		for (Badge b : badges) {
			names[i++] = b.name();
		}
		bundle.put(BADGES, names);
	}

	public static void loadLocal(Bundle bundle) {
		local = restore(bundle);
	}

	public static void saveLocal(Bundle bundle) {
		store(bundle, local);
	}

	public static void loadGlobal() {
		if (global == null) {
			FileHandle file = Gdx.files.local(BADGES_FILE);
			if (file.exists()) {
				try (InputStream in = file.read()) {
					global = restore(Bundle.read(in));
				} catch (IOException e) {
					global = new HashSet<>();
				}
			} else {
				global = new HashSet<>();
			}
		}
	}

	public static void saveGlobal() {
		if (saveNeeded) {
			Bundle bundle = new Bundle();
			store(bundle, global);
			try (OutputStream out = Gdx.files.local(BADGES_FILE).write(false)) {
				Bundle.write(bundle, out);
				saveNeeded = false;
			} catch (IOException e) {
				ObleTraDungeon.reportException(e);
			}
		}
	}

	public static HashSet<Badge> allUnlocked() {
		loadGlobal();
		return new LinkedHashSet<>(global);
	}

	public static boolean isUnlocked(Badge badge) {
		loadGlobal();
		return global.contains(badge);
	}

	/** Adds a badge to the global set without any display. */
	public static void addGlobal(Badge badge) {
		loadGlobal();
		if (global.add(badge)) {
			saveNeeded = true;
		}
	}

	/** A badge earned on another device: added and saved, with no banner. */
	public static void unlockViaSync(Badge badge) {
		addGlobal(badge);
	}

	/** Earns a badge in this run; a badge new to the global set is announced and saved. */
	private static void validate(Badge badge) {
		if (badge == null) return;
		local.add(badge);
		loadGlobal();
		if (!global.contains(badge)) {
			global.add(badge);
			//a sync service that is connected unlocks its achievement at once
			Sync.unlockNewAchievement(badge.name());
			saveNeeded = true;
			GLog.h(Messages.get(Badges.class, "new", badge.title()));
			PixelScene.showBadge(badge);
			saveGlobal();
		}
	}

	/** Earns every tier of a tiered badge whose threshold the value has reached. */
	private static void validateTiers(int value, int[] thresholds, Badge first) {
		for (int i = 0; i < thresholds.length; i++) {
			if (value >= thresholds[i]) {
				validate(Badge.values()[first.ordinal() + i]);
			}
		}
	}

	public static void validateGoldCollected() {
		validateTiers(Statistics.goldCollected, GOLD_THRESHOLDS, Badge.GOLD_COLLECTED_1);
	}

	public static void validateStrengthAttained() {
		if (Dungeon.hero == null) return;
		validateTiers(Dungeon.hero.STR, STR_THRESHOLDS, Badge.STRENGTH_ATTAINED_1);
	}

	public static void validateDuelistUnlock() {
		if (Dungeon.hero != null && Dungeon.hero.STR >= DUELIST_STR) {
			validate(Badge.UNLOCK_DUELIST);
		}
	}

	/** The boss badge of the current depth: one per five floors, clamped to the five tiers. */
	private static int bossTier() {
		return Math.max(0, Math.min(4, Dungeon.depth / 5 - 1));
	}

	public static void validateBossSlain() {
		validate(Badge.values()[Badge.BOSS_SLAIN_1.ordinal() + bossTier()]);
	}

	public static void validateBossChallengeCompleted() {
		validate(Badge.values()[Badge.BOSS_CHALLENGE_1.ordinal() + bossTier()]);
	}

	public static void validateDeathFromGas() {
		validate(Badge.DEATH_FROM_GAS);
	}

	public static void validateDeathFromGrimOrDisintTrap() {
		validate(Badge.DEATH_FROM_GRIM_TRAP);
	}

	public static void validateDeathFromFriendlyMagic() {
		validate(Badge.DEATH_FROM_FRIENDLY_MAGIC);
	}

	/** For tiered badges, the progress towards the next tier as a line of text; else null. */
	public static String showCompletionProgress(Badge badge) {
		int value;
		int[] thresholds;
		Badge first;
		switch (badge) {
			case GOLD_COLLECTED_1: case GOLD_COLLECTED_2: case GOLD_COLLECTED_3: case GOLD_COLLECTED_4:
				if (Dungeon.hero == null) return null;
				value = Statistics.goldCollected;
				thresholds = GOLD_THRESHOLDS;
				first = Badge.GOLD_COLLECTED_1;
				break;
			case STRENGTH_ATTAINED_1: case STRENGTH_ATTAINED_2: case STRENGTH_ATTAINED_3: case STRENGTH_ATTAINED_4:
				if (Dungeon.hero == null) return null;
				value = Dungeon.hero.STR;
				thresholds = STR_THRESHOLDS;
				first = Badge.STRENGTH_ATTAINED_1;
				break;
			default:
				return null;
		}
		int target = thresholds[badge.ordinal() - first.ordinal()];
		if (value >= target) return null;
		return "\n\n" + Messages.get(Badges.class, "progress", value, target);
	}
}
