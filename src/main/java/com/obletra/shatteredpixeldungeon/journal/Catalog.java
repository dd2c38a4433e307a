/*
 * Records which item classes have been seen and how many times each was used, filing each class
 * into a category by the package its name starts with. Every static query or update first calls
 * Journal.loadGlobal, so the per-category maps are filled from the journal file before use, and
 * any change sets Journal.saveNeeded so Journal.saveGlobal writes it back. store flattens all
 * categories into three parallel arrays, and restore rebuilds the maps from them, sending each
 * class through categoryOf again.
 */
package com.obletra.shatteredpixeldungeon.journal;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The item catalog: which item classes the player has ever seen, and how often each was used.
 * Entries fall into categories by the package of their class. Kept in the global journal.
 */
public enum Catalog {

	WEAPONS("items.weapon."),
	ARMOR("items.armor."),
	RELICS("items.relics."),
	TRAITS("items.traits."),
	TRINKETS("items.trinket_u."),
	/**
	 * MISC has an empty prefix and would match every class, so categoryOf skips it and uses it
	 * only as the fallback.
	 */
	MISC("");

	private static final String PACKAGE = "com.obletra.shatteredpixeldungeon.";

	private final String prefix;

	//class -> use count; a class is seen once it is a key
	private final LinkedHashMap<Class<?>, Integer> seen = new LinkedHashMap<>();

	Catalog(String prefix) {
		this.prefix = prefix;
	}

	/** The item classes of this category seen so far. */
	@SuppressWarnings("unchecked")
	public Collection<Class<? extends Item>> items() {
		// Built as a new list in first-seen order, because the map is a LinkedHashMap; the
		// unchecked cast relies on only Item subclasses being recorded.
		ArrayList<Class<? extends Item>> items = new ArrayList<>();
		for (Class<?> cls : seen.keySet()) {
			items.add((Class<? extends Item>) cls);
		}
		return items;
	}

	public int totalSeen() {
		return seen.size();
	}

	private static Catalog categoryOf(Class<?> cls) {
		String name = cls.getName();
		for (Catalog cat : values()) {
			// The first matching prefix wins. For example, a class named
			// com.obletra.shatteredpixeldungeon.items.armor.Foo is filed under ARMOR, and a class
			// outside all these packages is filed under MISC.
			if (cat != MISC && name.startsWith(PACKAGE + cat.prefix)) return cat;
		}
		return MISC;
	}

	public static boolean isSeen(Class<?> cls) {
		Journal.loadGlobal();
		// Only presence is checked, so a class with 0 uses still counts as seen.
		return categoryOf(cls).seen.containsKey(cls);
	}

	public static void setSeen(Class<?> cls) {
		Journal.loadGlobal();
		Catalog cat = categoryOf(cls);
		// Seeing a class again keeps its use count and leaves saveNeeded as it was.
		if (!cat.seen.containsKey(cls)) {
			cat.seen.put(cls, 0);
			Journal.saveNeeded = true;
		}
	}

	public static int useCount(Class<?> cls) {
		Journal.loadGlobal();
		Integer uses = categoryOf(cls).seen.get(cls);
		return uses == null ? 0 : uses;
	}

	public static void countUse(Class<?> cls) {
		countUses(cls, 1);
	}

	/** Adds uses of a class; a used class is also seen. */
	public static void countUses(Class<?> cls, int uses) {
		Journal.loadGlobal();
		Catalog cat = categoryOf(cls);
		// useCount returns 0 for an unseen class, so countUse on a new class stores it with a
		// count of 1, which also marks it seen.
		cat.seen.put(cls, useCount(cls) + uses);
		Journal.saveNeeded = true;
	}

	private static final String CATALOG_CLASSES = "catalog_classes";
	private static final String CATALOG_SEEN    = "catalog_seen";
	private static final String CATALOG_USES    = "catalog_uses";

	public static void store(Bundle bundle) {
		ArrayList<Class<?>> classes = new ArrayList<>();
		ArrayList<Integer> uses = new ArrayList<>();
		for (Catalog cat : values()) {
			for (Class<?> cls : cat.seen.keySet()) {
				classes.add(cls);
				uses.add(cat.seen.get(cls));
			}
		}
		// Every stored class is a key of some map and so is seen; the seen array is therefore all
		// true and is written alongside the use counts.
		boolean[] seenArr = new boolean[classes.size()];
		int[] usesArr = new int[classes.size()];
		for (int i = 0; i < classes.size(); i++) {
			seenArr[i] = true;
			usesArr[i] = uses.get(i);
		}
		bundle.put(CATALOG_CLASSES, classes.toArray(new Class<?>[0]));
		bundle.put(CATALOG_SEEN, seenArr);
		bundle.put(CATALOG_USES, usesArr);
	}

	public static void restore(Bundle bundle) {
		for (Catalog cat : values()) cat.seen.clear();
		// Without saved classes, every category stays empty after the clear.
		if (!bundle.contains(CATALOG_CLASSES)) return;
		Class<?>[] classes = bundle.getClassArray(CATALOG_CLASSES);
		boolean[] seenArr = bundle.getBooleanArray(CATALOG_SEEN);
		int[] usesArr = bundle.getIntArray(CATALOG_USES);
		for (int i = 0; i < classes.length; i++) {
			// Null entries are skipped. An entry is kept when it is flagged seen or used at least
			// once, and it is re-filed by categoryOf rather than by the category it was stored
			// under.
			if (classes[i] == null) continue;
			if (seenArr[i] || usesArr[i] > 0) {
				categoryOf(classes[i]).seen.put(classes[i], usesArr[i]);
			}
		}
	}
}
