/*
 * Each constant is a category holding an insertion-ordered map from creature class to encounter
 * count; a class counts as seen once it is a key. categoryOf picks a class's category from its
 * package name. Each static query or update first loads the global journal, and any change sets
 * Journal.saveNeeded. store flattens every category into parallel arrays of classes, seen flags
 * and counts. restore clears all maps and rebuilds them, working out each class's category again.
 */
package com.obletra.shatteredpixeldungeon.journal;

import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The bestiary: which creatures the player has ever seen and how many times each was met.
 * Entries fall into categories by the package of their class. Kept in the global journal.
 */
public enum Bestiary {

	NPCS("actors.mobs.npcs."),
	/**
	 * The catch-all category. categoryOf never tests its empty prefix and returns it when no other
	 * category matches.
	 */
	MONSTERS("");

	/**
	 * Joined with a category prefix for matching, so NPCS matches names starting with this package
	 * followed by actors.mobs.npcs.
	 */
	private static final String PACKAGE = "com.obletra.shatteredpixeldungeon.";

	private final String prefix;

	//class -> encounter count; a class is seen once it is a key
	private final LinkedHashMap<Class<?>, Integer> seen = new LinkedHashMap<>();

	Bestiary(String prefix) {
		this.prefix = prefix;
	}

	public Collection<Class<?>> entities() {
		// Returns a copy, so callers cannot change the map through it.
		return new ArrayList<>(seen.keySet());
	}

	public int totalSeen() {
		return seen.size();
	}

	/**
	 * A class under the npcs package maps to NPCS; every other class, including one outside this
	 * package, maps to MONSTERS.
	 */
	private static Bestiary categoryOf(Class<?> cls) {
		String name = cls.getName();
		for (Bestiary cat : values()) {
			if (cat != MONSTERS && name.startsWith(PACKAGE + cat.prefix)) return cat;
		}
		return MONSTERS;
	}

	public static void setSeen(Class<?> cls) {
		Journal.loadGlobal();
		Bestiary cat = categoryOf(cls);
		// A class already seen keeps its count and does not flag a save.
		if (!cat.seen.containsKey(cls)) {
			cat.seen.put(cls, 0);
			Journal.saveNeeded = true;
		}
	}

	public static int encounterCount(Class<?> cls) {
		Journal.loadGlobal();
		Integer count = categoryOf(cls).seen.get(cls);
		// An unseen class reports 0.
		return count == null ? 0 : count;
	}

	public static void countEncounters(Class<?> cls, int encounters) {
		Journal.loadGlobal();
		// Adds to the current count, so an unseen class becomes seen with the given number as its
		// count.
		categoryOf(cls).seen.put(cls, encounterCount(cls) + encounters);
		// Flags a save even when encounters is 0.
		Journal.saveNeeded = true;
	}

	private static final String BESTIARY_CLASSES    = "bestiary_classes";
	private static final String BESTIARY_SEEN       = "bestiary_seen";
	private static final String BESTIARY_ENCOUNTERS = "bestiary_encounters";

	public static void store(Bundle bundle) {
		ArrayList<Class<?>> classes = new ArrayList<>();
		ArrayList<Integer> counts = new ArrayList<>();
		for (Bestiary cat : values()) {
			for (Class<?> cls : cat.seen.keySet()) {
				classes.add(cls);
				counts.add(cat.seen.get(cls));
			}
		}
		boolean[] seenArr = new boolean[classes.size()];
		int[] countArr = new int[classes.size()];
		for (int i = 0; i < classes.size(); i++) {
			// Every flag is true, because only seen classes are keys.
			seenArr[i] = true;
			countArr[i] = counts.get(i);
		}
		bundle.put(BESTIARY_CLASSES, classes.toArray(new Class<?>[0]));
		bundle.put(BESTIARY_SEEN, seenArr);
		bundle.put(BESTIARY_ENCOUNTERS, countArr);
	}

	public static void restore(Bundle bundle) {
		// Clearing first makes restore a full replacement, and a bundle without the key leaves
		// every category empty.
		for (Bestiary cat : values()) cat.seen.clear();
		if (!bundle.contains(BESTIARY_CLASSES)) return;
		Class<?>[] classes = bundle.getClassArray(BESTIARY_CLASSES);
		boolean[] seenArr = bundle.getBooleanArray(BESTIARY_SEEN);
		int[] countArr = bundle.getIntArray(BESTIARY_ENCOUNTERS);
		for (int i = 0; i < classes.length; i++) {
			// A null class entry is skipped.
			if (classes[i] == null) continue;
			// An entry is kept if it is flagged seen or has a positive count; its category comes
			// from the class name, not from where it was stored.
			if (seenArr[i] || countArr[i] > 0) {
				categoryOf(classes[i]).seen.put(classes[i], countArr[i]);
			}
		}
	}
}
