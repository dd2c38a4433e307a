/*
 * Keeps the hero's traits together with the state of trait picking: pending picks, whether the
 * robust strength grant happened, the current offer as string ids, and a TraitPool.Usage record.
 * Saving first copies values the caller supplies into these fields, so the caller's copies win at
 * save time. Loading rebuilds everything from the bundle and returns the fresh usage object for
 * the caller to hold. It also moves any Trait items still in an old backpack into the trait list.
 */
package com.obletra.shatteredpixeldungeon.actors.hero.components;

import com.obletra.shatteredpixeldungeon.SaveAliases;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Owns the hero's traits and the trait selection state.
 */
public final class HeroTraits {

	private static final String KEY_TRAITS = "hero_traits";
	private static final String KEY_PENDING_PICKS = "pending_trait_picks";
	private static final String KEY_ROBUST_STR = "robust_str_granted";
	private static final String KEY_OFFER = "trait_offer";

	private final ArrayList<Trait> traits = new ArrayList<>();
	public int pendingTraitPicks = 0;
	public boolean robustStrGranted = false;
	private final ArrayList<String> traitOffer = new ArrayList<>();
	private TraitPool.Usage traitUsage = new TraitPool.Usage();

	public ArrayList<Trait> items() {
		return traits;
	}

	public ArrayList<String> offer() {
		return traitOffer;
	}

	public TraitPool.Usage usage() {
		return traitUsage;
	}

	public void storeInBundle(Bundle bundle, int pendingPicks, boolean robustStr, TraitPool.Usage currentUsage) {
		// pendingPicks and robustStr always overwrite the fields, while a null currentUsage keeps
		// the usage object already held.
		pendingTraitPicks = pendingPicks;
		robustStrGranted = robustStr;
		if (currentUsage != null) traitUsage = currentUsage;
		bundle.put(KEY_TRAITS, traits);
		bundle.put(KEY_PENDING_PICKS, pendingTraitPicks);
		bundle.put(KEY_ROBUST_STR, robustStrGranted);
		bundle.put(KEY_OFFER, traitOffer.toArray(new String[0]));
		traitUsage.store(bundle);
	}

	/** Restores traits and migrates any legacy backpack traits not already present. */
	public TraitPool.Usage restoreFromBundle(Bundle bundle, Bag legacyBackpack) {
		traits.clear();
		if (bundle.contains(KEY_TRAITS)) {
			for (Bundlable bundlable : bundle.getCollection(KEY_TRAITS)) {
				if (bundlable instanceof Trait) traits.add((Trait) bundlable);
			}
		}
		pendingTraitPicks = bundle.getInt(KEY_PENDING_PICKS);
		robustStrGranted = bundle.getBoolean(KEY_ROBUST_STR);
		traitOffer.clear();
		if (bundle.contains(KEY_OFFER)) {
			String[] rawOffer = bundle.getStringArray(KEY_OFFER);
			if (rawOffer != null) {
				for (String entry : rawOffer) {
					if (entry != null) {
						// The literal @tag_select marker is kept as it is, and every other id goes
						// through SaveAliases.resolveAlias before it is stored.
						traitOffer.add("@tag_select".equals(entry) ? entry : SaveAliases.resolveAlias(entry));
					}
				}
			}
		}
		// A new Usage replaces the old one before restore, so no counts held before the load carry
		// over.
		traitUsage = new TraitPool.Usage();
		traitUsage.restore(bundle);

		if (legacyBackpack != null) {
			ArrayList<Item> migrated = new ArrayList<>();
			// Traits are gathered into a separate list first, so the backpack list is never
			// changed while it is being iterated.
			for (Item item : legacyBackpack.items) if (item instanceof Trait) migrated.add(item);
			for (Item item : migrated) {
				// Each migrated item leaves the backpack either way. It joins the traits only if
				// no trait of the exact same class is already there, so a repeated class ends up
				// in neither place.
				legacyBackpack.items.remove(item);
				boolean exists = false;
				for (Trait existing : traits) {
					if (existing.getClass().equals(item.getClass())) {
						exists = true;
						break;
					}
				}
				if (!exists) traits.add((Trait) item);
			}
		}
		return traitUsage;
	}
}
