/*
 * Keeps a static registry of relic classes, filled once by the static block when the class loads:
 * each pool tag maps to an ordered list of classes, and a separate list holds every registered
 * class. register adds a class to a tag's list and to the full list. registerUnpooled adds it only
 * to the full list, so pool() and pick() never return such relics. pick draws distinct classes at
 * random from one pool after removing excluded ones.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class RelicPool {

	private RelicPool() {}

	/** Default pool tag. */
	public static final String ATTIC = "attic";

	/**
	 * A LinkedHashMap keeps tags in the order they were first registered, so pooled() walks pools
	 * in that order.
	 */
	private static final LinkedHashMap<String, ArrayList<Class<? extends Relic>>> POOLS =
			new LinkedHashMap<>();
	private static final ArrayList<Class<? extends Relic>> ALL = new ArrayList<>();

	static {
		register(ATTIC, AnnotatedGlasses.class);
		register(ATTIC, Bookmark.class);
		register(ATTIC, Inkwell.class);
		register(ATTIC, HunterWhistle.class);
		register(ATTIC, SkinningKnife.class);
		register(ATTIC, WolfFangBadge.class);
		register(ATTIC, GoldThimble.class);
		register(ATTIC, PatchSatchel.class);
		register(ATTIC, Spool.class);
		register(ATTIC, Mortar.class);
		register(ATTIC, TestTubeRack.class);
		register(ATTIC, ApothecaryGlove.class);

		// registered, but kept out of every pool.
		registerUnpooled(PlainWhistle.class);
	}

	public static void register(String pool, Class<? extends Relic> cls) {
		ArrayList<Class<? extends Relic>> list = POOLS.get(pool);
		if (list == null) {
			list = new ArrayList<>();
			POOLS.put(pool, list);
		}
		// The duplicate checks mean registering a class twice leaves one entry, so pick can never
		// offer the same relic twice.
		if (!list.contains(cls)) list.add(cls);
		if (!ALL.contains(cls)) ALL.add(cls);
	}

	// In ALL, but not in any pool.
	public static void registerUnpooled(Class<? extends Relic> cls) {
		if (!ALL.contains(cls)) ALL.add(cls);
	}

	public static List<Class<? extends Relic>> pool(String pool) {
		ArrayList<Class<? extends Relic>> list = POOLS.get(pool);
		// An unknown tag yields an empty list, so pick on that tag returns an empty result.
		return list == null ? Collections.<Class<? extends Relic>>emptyList()
				: Collections.unmodifiableList(list);
	}

	// every registered relic, pooled or not.
	public static List<Class<? extends Relic>> all() {
		return Collections.unmodifiableList(ALL);
	}

	// true if the relic belongs to at least one pool, as opposed to ALL's superset.
	public static boolean pooled(Class<? extends Relic> cls) {
		for (ArrayList<Class<? extends Relic>> list : POOLS.values()) {
			if (list.contains(cls)) return true;
		}
		return false;
	}

	// same as all().
	public static List<Class<? extends Relic>> allIncludingSpecial() {
		return all();
	}

	public static ArrayList<Class<? extends Relic>> pick(String pool, int n,
	                                                     Collection<Class<? extends Relic>> excluded) {
		ArrayList<Class<? extends Relic>> cands = new ArrayList<>();
		for (Class<? extends Relic> c : pool(pool)) {
			// A null exclusion collection excludes nothing.
			if (excluded == null || !excluded.contains(c)) {
				cands.add(c);
			}
		}

		ArrayList<Class<? extends Relic>> out = new ArrayList<>();
		// Stops at n picks or when candidates run out: with twelve attic relics, eleven excluded
		// and n = 2, only one class comes back; n of zero or less returns an empty list.
		while (out.size() < n && !cands.isEmpty()) {
			// Removing each drawn class from the candidates keeps the picks distinct.
			out.add(cands.remove(Random.Int(cands.size())));
		}
		return out;
	}
}
