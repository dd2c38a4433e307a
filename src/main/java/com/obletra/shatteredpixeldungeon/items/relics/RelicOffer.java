package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.SaveAliases;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/** A one-time relic offer: a few relics rolled from a RelicPool tag, of which one can be taken. */
public class RelicOffer implements Bundlable {

	public static final int DEFAULT_CHOICES = 2;

	public String pool = RelicPool.ATTIC;
	/**
	 * Entries may be alias names from older saves; anything that reads them resolves them first.
	 */
	public ArrayList<String> choices = new ArrayList<>(); // relic class names; empty = unrolled
	public boolean taken = false;

	private static final String POOL    = "pool";
	private static final String CHOICES = "choices";
	private static final String TAKEN   = "taken";

	/**
	 * May hold fewer than n choices when the pool has fewer relics the hero doesn't already own.
	 */
	public static RelicOffer roll(String pool, int n, Hero hero) {
		RelicOffer o = new RelicOffer();
		o.pool = pool;
		o.fill(n, hero);
		return o;
	}

	private void fill(int n, Hero hero) {
		choices.clear();
		for (Class<? extends Relic> c : RelicPool.pick(pool, n, owned(hero))) {
			choices.add(c.getName());
		}
	}

	static ArrayList<Class<? extends Relic>> owned(Hero hero) {
		ArrayList<Class<? extends Relic>> list = new ArrayList<>();
		for (Relic r : RelicHooks.relics(hero)) {
			list.add(r.getClass());
		}
		return list;
	}

	/**
	 * Rerolls only an untaken offer whose choices are all unusable, always with DEFAULT_CHOICES,
	 * and can still return empty once the pool runs out.
	 */
	public ArrayList<Relic> available(Hero hero) {
		ArrayList<Relic> out = build(hero);
		if (out.isEmpty() && !taken) {
			// every rolled choice is already owned (or unresolvable); reroll from the pool.
			fill(DEFAULT_CHOICES, hero);
			out = build(hero);
		}
		return out;
	}

	private ArrayList<Relic> build(Hero hero) {
		ArrayList<Relic> out = new ArrayList<>();
		// A taken offer always builds empty, so available() never rerolls it.
		if (taken) return out;
		ArrayList<Class<? extends Relic>> owned = owned(hero);
		for (String name : choices) {
			// stored names may be aliases; resolve them through SaveAliases before loading the class.
			String resolved = com.obletra.shatteredpixeldungeon.SaveAliases.resolveAlias(name);
			Class<?> c = resolved == null ? null : Reflection.forName(resolved);
			if (c == null || !Relic.class.isAssignableFrom(c) || owned.contains(c)) continue;
			Relic r = Reflection.newInstance((Class<? extends Relic>) c);
			if (r != null) out.add(r);
		}
		return out;
	}

	/**
	 * Compares against resolved names, so a choice stored under an alias still matches its relic.
	 */
	private boolean containsChoice(Class<? extends Relic> relicClass) {
		String target = relicClass.getName();
		for (String s : choices) {
			if (target.equals(com.obletra.shatteredpixeldungeon.SaveAliases.resolveAlias(s))) return true;
		}
		return false;
	}

	/** Applies one offered relic and consumes the one-time site. If the relic refuses to be
	 *  obtained, the site stays available. */
	public boolean take(Hero hero, Relic relic) {
		// Only an untaken offer accepts a relic, and only one of its own choices.
		if (taken || relic == null || !containsChoice(relic.getClass())) return false;
		// A refused obtain leaves taken false, so the offer can be tried again.
		if (!relic.obtain(hero)) return false;
		taken = true;
		return true;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		bundle.put(POOL, pool);
		bundle.put(CHOICES, choices.toArray(new String[0]));
		bundle.put(TAKEN, taken);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		// Bundles without a pool tag fall back to the default pool.
		pool = bundle.contains(POOL) ? bundle.getString(POOL) : RelicPool.ATTIC;
		choices.clear();
		if (bundle.contains(CHOICES)) {
			String[] rawChoices = bundle.getStringArray(CHOICES);
			if (rawChoices != null) {
				for (String s : rawChoices) {
					// Null entries are dropped, and names are stored resolved from here on.
					if (s != null) choices.add(com.obletra.shatteredpixeldungeon.SaveAliases.resolveAlias(s));
				}
			}
		}
		// an untaken offer never holds more than the default number of choices.
		if (!bundle.getBoolean(TAKEN)) {
			while (choices.size() > DEFAULT_CHOICES) choices.remove(choices.size() - 1);
		}
		taken = bundle.getBoolean(TAKEN);
	}
}
