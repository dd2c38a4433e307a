/*
 * Gives each item class a distinct random label from a label-to-sprite table, records which
 * classes are known, and writes both to a bundle. A new run uses the first constructor. A loaded
 * run uses the bundle constructor, which keeps saved labels that are still valid and deals the
 * free labels to the remaining classes. Lookups by class then give a label, its sprite frame and
 * its known state.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Per-run appearance and identification of unidentified item kinds (potion colours, scroll runes,
 * ring gems): each class gets a random label with its sprite frame, and a set of known classes.
 */
public class ItemStatusHandler<T extends Item> {

	/**
	 * The classes handled; their order sets the order in which labels are dealt and saved.
	 */
	private final Class<? extends T>[] items;
	private final HashMap<Class<? extends T>, String> itemLabels = new HashMap<>();
	private final LinkedHashMap<String, Integer> labelImages;
	private final HashSet<Class<? extends T>> known = new HashSet<>();

	public ItemStatusHandler(Class<? extends T>[] items, LinkedHashMap<String, Integer> labelImages) {
		this.items = items;
		// Copied, so later changes to the caller's map do not alter this run's sprites.
		this.labelImages = new LinkedHashMap<>(labelImages);
		ArrayList<String> labels = new ArrayList<>(labelImages.keySet());
		for (Class<? extends T> item : items) {
			// Each class takes a random label out of the pool, so no two classes share one. With
			// fewer labels than classes the pool empties, and remove on an empty list throws.
			itemLabels.put(item, labels.remove(Random.Int(labels.size())));
		}
	}

	public ItemStatusHandler(Class<? extends T>[] items, LinkedHashMap<String, Integer> labelImages, Bundle bundle) {
		this.items = items;
		this.labelImages = new LinkedHashMap<>(labelImages);
		restore(bundle);
	}

	private static final String PFX_LABEL = "_label";
	private static final String PFX_KNOWN = "_known";

	public void save(Bundle bundle) {
		for (Class<? extends T> item : items) {
			String name = item.getSimpleName();
			// Keys are the simple class name plus a suffix, such as PotionOfHaste_label and
			// PotionOfHaste_known, so renaming a class loses its saved state.
			bundle.put(name + PFX_LABEL, itemLabels.get(item));
			bundle.put(name + PFX_KNOWN, known.contains(item));
		}
	}

	private void restore(Bundle bundle) {
		ArrayList<String> free = new ArrayList<>(labelImages.keySet());
		ArrayList<Class<? extends T>> unlabelled = new ArrayList<>();
		for (Class<? extends T> item : items) {
			String name = item.getSimpleName();
			// A saved label is kept only if it is still in the table and no earlier class has
			// already taken it. Otherwise the class is relabelled and its saved known flag is
			// ignored.
			if (bundle.contains(name + PFX_LABEL) && free.contains(bundle.getString(name + PFX_LABEL))) {
				String label = bundle.getString(name + PFX_LABEL);
				itemLabels.put(item, label);
				free.remove(label);
				if (bundle.getBoolean(name + PFX_KNOWN)) known.add(item);
			} else {
				unlabelled.add(item);
			}
		}
		// Kinds added since the save take the labels still free.
		for (Class<? extends T> item : unlabelled) {
			itemLabels.put(item, free.remove(Random.Int(free.size())));
		}
	}

	public boolean contains(Class<?> itemCls) {
		return itemLabels.containsKey(itemCls);
	}

	public int image(Class<?> itemCls) {
		// The Integer is unboxed. For a class that is not handled, both lookups give null and
		// unboxing throws, so callers check contains first, as Potion.reset does.
		return labelImages.get(itemLabels.get(itemCls));
	}

	public String label(Class<?> itemCls) {
		return itemLabels.get(itemCls);
	}

	public boolean isKnown(Class<?> itemCls) {
		return known.contains(itemCls);
	}

	@SuppressWarnings("unchecked")
	public void know(Class<?> itemCls) {
		// Classes outside the table are ignored, so the unchecked cast only ever adds handled
		// classes.
		if (contains(itemCls)) known.add((Class<? extends T>) itemCls);
	}

	public HashSet<Class<? extends T>> unknown() {
		// A new set is built on each call, so changing it does not touch the known set.
		HashSet<Class<? extends T>> result = new HashSet<>();
		for (Class<? extends T> i : items) {
			if (!known.contains(i)) result.add(i);
		}
		return result;
	}
}
