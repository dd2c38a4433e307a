/*
 * Keeps a read scroll with a one-in-three chance, but only for the first scroll read on each
 * floor. Floors are tracked as depth-and-branch keys that are saved in the bundle and checked or
 * cleared through Relic's per-level state methods.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class Bookmark extends Relic {

	{
		image = 1;
	}

	/** floors ("depth:branch") on which a scroll has already been read */
	private final ArrayList<String> floors = new ArrayList<>();

	/**
	 * Depth 5 on branch 0 yields "5:0".
	 */
	static String floorKey(int depth, int branch) {
		return depth + ":" + branch;
	}

	/** record the floor the FIRST time a scroll is read on it.
	 * True only on that first read. */
	static boolean firstReadOn(ArrayList<String> floors, String key) {
		if (floors.contains(key)) return false;
		floors.add(key);
		return true;
	}

	@Override
	public boolean keepScroll(Hero hero, Scroll scroll) {
		// The floor is recorded before the roll, so a failed roll still uses up that floor's one
		// chance.
		if (!firstReadOn(floors, floorKey(Dungeon.depth, Dungeon.branch))) return false;
		// Random.Int(3) gives 0, 1 or 2, and only 0 keeps the scroll.
		if (Random.Int(3) != 0) return false;
		GLog.p(Messages.get(this, "kept", scroll.name()));
		return true;
	}

	@Override
	public boolean hasLevelState() {
		return true;
	}

	@Override
	public boolean levelStateUsed() {
		return floors.contains(floorKey(Dungeon.depth, Dungeon.branch));
	}

	@Override
	public boolean resetLevelState() {
		return floors.remove(floorKey(Dungeon.depth, Dungeon.branch));
	}

	private static final String FLOORS = "floors";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(FLOORS, floors.toArray(new String[0]));
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Cleared first so restoring into an instance that already holds keys does not duplicate
		// them.
		floors.clear();
		if (bundle.contains(FLOORS)){
			for (String s : bundle.getStringArray(FLOORS)) floors.add(s);
		}
	}
}
