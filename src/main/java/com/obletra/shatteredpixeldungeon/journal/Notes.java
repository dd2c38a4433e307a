/*
 * Keeps the current run's list of landmarks, each tied to the depth where it was marked. add and
 * remove match a record on the landmark together with Dungeon.depth, so both act only on the
 * current floor; find returns the index of the matching record. The list is static, is stored in
 * and restored from the run's bundle, and is emptied by reset.
 */
package com.obletra.shatteredpixeldungeon.journal;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * The run's notes: landmarks marked on the floors where they were found. Saved with the run.
 */
public class Notes {

	public enum Landmark {
		JUNGLE_ALCHEMIST;

		public String desc() {
			return Messages.get(this, name());
		}
	}

	public static class LandmarkRecord implements Bundlable {

		public Landmark landmark;
		public int depth;

		public LandmarkRecord() {
		}

		public LandmarkRecord(Landmark landmark, int depth) {
			this.landmark = landmark;
			this.depth = depth;
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			landmark = bundle.getEnum("landmark", Landmark.class);
			depth = bundle.getInt("depth");
		}

		@Override
		public void storeInBundle(Bundle bundle) {
			bundle.put("landmark", landmark);
			bundle.put("depth", depth);
		}
	}

	/**
	 * Static, so the same list persists until reset or restoreFromBundle replaces it.
	 */
	private static ArrayList<LandmarkRecord> records = new ArrayList<>();

	public static void reset() {
		records = new ArrayList<>();
	}

	private static final String RECORDS = "notes";

	public static void storeInBundle(Bundle bundle) {
		bundle.put(RECORDS, records);
	}

	public static void restoreFromBundle(Bundle bundle) {
		records = new ArrayList<>();
		if (!bundle.contains(RECORDS)) return;
		// Each stored element is cast back to LandmarkRecord; a missing key leaves the list empty.
		for (Bundlable rec : bundle.getCollection(RECORDS)) {
			records.add((LandmarkRecord) rec);
		}
	}

	private static int find(Landmark landmark, int depth) {
		for (int i = 0; i < records.size(); i++) {
			LandmarkRecord r = records.get(i);
			// A record matches only when both the landmark and the depth are equal.
			if (r.landmark == landmark && r.depth == depth) return i;
		}
		return -1;
	}

	/** Marks a landmark on the current floor; returns false if it was already there. */
	public static boolean add(Landmark landmark) {
		// A null landmark, or one already recorded on this depth, is refused. The same landmark
		// can therefore be recorded once per depth, for example once on depth 3 and once on depth
		// 5.
		if (landmark == null || find(landmark, Dungeon.depth) >= 0) return false;
		records.add(new LandmarkRecord(landmark, Dungeon.depth));
		return true;
	}

	/** Clears a landmark from the current floor. */
	public static boolean remove(Landmark landmark) {
		// Only the record on the current depth is removed; the same landmark on other depths
		// stays.
		int i = find(landmark, Dungeon.depth);
		if (i < 0) return false;
		records.remove(i);
		return true;
	}
}
