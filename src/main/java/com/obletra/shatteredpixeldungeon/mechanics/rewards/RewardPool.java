package com.obletra.shatteredpixeldungeon.mechanics.rewards;

import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The registry of every possible reward, keyed by category.
 *
 * <p>This class owns no content; entries are registered from elsewhere. The weighted pick itself
 * is a pure function so it can be tested in isolation.
 */
public class RewardPool {

	/**
	 * The constructor gives every category a list, so entries.get(category) is never null.
	 */
	private final EnumMap<RewardCategory, ArrayList<RewardEntry>> entries = new EnumMap<>(RewardCategory.class);

	public RewardPool() {
		for (RewardCategory c : RewardCategory.values()) entries.put(c, new ArrayList<>());
	}

	/** adds (or replaces, by id) an entry */
	public RewardPool register( RewardEntry entry ) {
		// The old entry is removed from whichever category held it. Re-registering therefore can
		// move an entry to a new category, and it always goes to the end of its list.
		unregister(entry.id);
		entries.get(entry.category).add(entry);
		return this;
	}

	/** removes an entry by id; returns whether it existed */
	public boolean unregister( String id ) {
		for (ArrayList<RewardEntry> list : entries.values()) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).id.equals(id)) {
					// Only the first match is removed. Because register keeps ids unique, there is
					// at most one.
					list.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	public RewardEntry find( String id ) {
		for (ArrayList<RewardEntry> list : entries.values()) {
			for (RewardEntry e : list) if (e.id.equals(id)) return e;
		}
		return null;
	}

	/** unmodifiable view of one category's entries */
	public List<RewardEntry> entries( RewardCategory category ) {
		return Collections.unmodifiableList(entries.get(category));
	}

	/** entries of a category that pass availability and carry a positive weight, in this context */
	public ArrayList<RewardEntry> available( RewardCategory category, RewardContext ctx ) {
		ArrayList<RewardEntry> result = new ArrayList<>();
		for (RewardEntry e : entries.get(category)) {
			// Weight is computed here and again in drawOne, so a bias should return the same
			// factor for the same context. Otherwise an entry can pass this filter and then draw
			// with a different weight.
			if (e.available(ctx) && e.weight(ctx) > 0f) result.add(e);
		}
		return result;
	}

	/**
	 * Weighted-random draw of one entry of the category; null when none qualify. Does not remove
	 * the entry from the pool.
	 */
	public RewardEntry drawOne( RewardCategory category, RewardContext ctx ) {
		return drawOne(category, ctx, Random.Float());
	}

	/** {@link #drawOne} driven by an explicit uniform roll in <tt>[0,1)</tt> */
	public RewardEntry drawOne( RewardCategory category, RewardContext ctx, float roll ) {
		ArrayList<RewardEntry> list = available(category, ctx);
		if (list.isEmpty()) return null;

		float[] w = new float[list.size()];
		for (int i = 0; i < w.length; i++) w[i] = list.get(i).weight(ctx);
		int idx = pickIndex(w, roll);
		// idx is -1 only if every weight is now <= 0, for example when a bias changed its answer
		// between the two calls.
		return idx < 0 ? null : list.get(idx);
	}

	/** draws one entry for each category, keyed by category (a category with no candidates is absent) */
	public LinkedHashMap<RewardCategory, RewardEntry> drawOffer( RewardContext ctx ) {
		LinkedHashMap<RewardCategory, RewardEntry> offer = new LinkedHashMap<>();
		// Categories are visited in enum declaration order, and LinkedHashMap keeps that order.
		// Each category gets its own independent roll.
		for (RewardCategory c : RewardCategory.values()) {
			RewardEntry e = drawOne(c, ctx);
			if (e != null) offer.put(c, e);
		}
		return offer;
	}

	/**
	 * Pure weighted index pick. Weights &lt;=0 are never chosen. A roll at or above 1.0 falls
	 * through to the last positive index.
	 *
	 * @return the chosen index, or -1 when every weight is &lt;=0
	 */
	public static int pickIndex( float[] weights, float roll ) {
		float total = 0f;
		for (float w : weights) {
			if (w > 0f) total += w;
		}
		if (total <= 0f) return -1;

		// Example: weights {2, 0, 3}, so total 5. A roll of 0.3 gives target 1.5, which is below
		// 2, so index 0. A roll of 0.5 gives target 2.5, which skips index 1 and reaches acc 5 at
		// index 2.
		float target = roll * total;
		float acc = 0f;
		int last = -1;
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] <= 0f) continue;
			acc += weights[i];
			last = i;
			if (target < acc) return i;
		}
		// Reached when the roll is >= 1, or when float rounding leaves target at or above the
		// final sum.
		return last;
	}

}
