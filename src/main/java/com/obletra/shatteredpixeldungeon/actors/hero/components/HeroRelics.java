/*
 * Holds the hero's relics as a list in insertion order and saves and loads them under one bundle
 * key. The add method turns away null and repeated relics, and snapshot copies the list into an
 * array for callers that need a stable copy.
 */
package com.obletra.shatteredpixeldungeon.actors.hero.components;

import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Owns the hero's relics.
 */
public final class HeroRelics {

	private static final String KEY_RELICS = "relics";
	private static final Relic[] NONE = new Relic[0];

	private final ArrayList<Relic> relics = new ArrayList<>();

	public ArrayList<Relic> items() {
		return relics;
	}

	public void add(Relic relic) {
		// Repeats are judged by equals, so adding the same relic twice keeps a single entry.
		if (relic != null && !relics.contains(relic)) relics.add(relic);
	}

	public boolean remove(Relic relic) {
		return relics.remove(relic);
	}

	public boolean contains(Relic relic) {
		return relics.contains(relic);
	}

	public Relic[] snapshot() {
		// toArray can throw ConcurrentModificationException if the list changes while it is
		// copied. The copy is tried up to three times, and after three failures the method returns
		// an empty array instead of throwing.
		for (int attempt = 0; attempt < 3; attempt++) {
			try {
				return relics.toArray(NONE);
			} catch (ConcurrentModificationException ignored) {
			}
		}
		return NONE;
	}

	public void storeInBundle(Bundle bundle) {
		bundle.put(KEY_RELICS, relics);
	}

	public void restoreFromBundle(Bundle bundle) {
		// Clearing first means a bundle without the key leaves the hero with no relics, and any
		// stored entry that is not a Relic is skipped.
		relics.clear();
		if (bundle.contains(KEY_RELICS)) {
			for (Bundlable bundlable : bundle.getCollection(KEY_RELICS)) {
				if (bundlable instanceof Relic) relics.add((Relic) bundlable);
			}
		}
	}
}
