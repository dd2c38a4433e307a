/*
 * Holds a count of water units between 0 and MAX_VOLUME, filled from dewdrops. Other code reads
 * and sets the count through getVolume and setVolume. The count is saved in the item's bundle and
 * shown as its status.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * A waterskin that stores dewdrops as units of water, up to MAX_VOLUME. The cauldron draws water
 * from it.
 */
public class Waterskin extends Item {

	private static final int MAX_VOLUME = 20;

	private static final String VOLUME = "volume";

	private int volume = 0;

	{
		image = ItemSpriteSheet.WATERSKIN;

		unique = true;
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		volume = bundle.getInt(VOLUME);
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(VOLUME, volume);
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int value) {
		// Clamps to 0..MAX_VOLUME: setting 25 stores 20 and setting -3 stores 0. The quickslot is
		// refreshed so the status text updates.
		volume = Math.max(0, Math.min(MAX_VOLUME, value));
		updateQuickslot();
	}

	public boolean isFull() {
		return volume >= MAX_VOLUME;
	}

	//pours the drops into the skin, as many as fit
	public void collectDew(Dewdrop dew) {
		GLog.i(Messages.get(this, "collected"));
		// Drops beyond capacity are lost: 18 units plus a dewdrop of quantity 5 gives 20, not 23.
		volume = Math.min(MAX_VOLUME, volume + dew.quantity());
		if (isFull()) {
			GLog.p(Messages.get(this, "full"));
		}
		updateQuickslot();
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public String status() {
		// Shows as current/maximum, e.g. 7/20.
		return Messages.format("%d/%d", volume, MAX_VOLUME);
	}
}
