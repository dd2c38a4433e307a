package com.obletra.shatteredpixeldungeon.items.keys;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.utils.Bundle;

/**
 * A key for a lock on one depth. Keys are kept with the items of their depth and stack by depth.
 */
public abstract class Key extends Item {

	{
		stackable = true;
		unique = true;
	}

	//the depth whose locks this key opens
	public int depth;

	@Override
	public boolean isSimilar(Item item) {
		return super.isSimilar(item) && ((Key) item).depth == depth;
	}

	private static final String DEPTH = "depth";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(DEPTH, depth);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		depth = bundle.getInt(DEPTH);
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}
}
