/*
 * Tracks equipped trinkets and the count of extra slots unlocked beyond the three base slots, up
 * to five in total. slotCap works out the usable slot count from that counter, which
 * setSlotsUnlocked clamps to 0..2. On load, repeated trinkets are removed, the dropped copies go
 * to a backpack, and the kept ones are activated on the hero. The unlock count is then raised so
 * everything restored fits.
 */
package com.obletra.shatteredpixeldungeon.actors.hero.components;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Owns the equipped trinket set and unlockable capacity.
 */
public final class HeroTrinketLoadout {

	public static final int BASE_SLOTS = 3;
	public static final int MAX_SLOTS = 5;
	private static final String KEY_EQUIPPED = "equipped_trinkets";
	private static final String KEY_SLOTS_UNLOCKED = "trinket_slots_unlocked";

	private final ArrayList<EquipTrinket> equipped = new ArrayList<>();
	private int slotsUnlocked = 0;

	public ArrayList<EquipTrinket> items() {
		return equipped;
	}

	public int slotsUnlocked() {
		return slotsUnlocked;
	}

	public void setSlotsUnlocked(int unlocked) {
		// Clamps to 0..MAX_SLOTS-BASE_SLOTS, so 4 becomes 2 and -1 becomes 0.
		slotsUnlocked = Math.max(0, Math.min(MAX_SLOTS - BASE_SLOTS, unlocked));
	}

	public int slotCap() {
		// With 1 unlocked this gives min(5, 3+1) = 4 slots. The inner max guards against a
		// negative counter, since storeInBundle assigns the field without clamping.
		return Math.min(MAX_SLOTS, BASE_SLOTS + Math.max(0, slotsUnlocked));
	}

	/** @return true if a slot was unlocked, false when all slots are already unlocked. */
	public boolean unlockSlot() {
		if (slotCap() >= MAX_SLOTS) return false;
		slotsUnlocked++;
		return true;
	}

	public ArrayList<EquipTrinket> activeTrinkets() {
		// The active set is worked out through EquipTrinket.dedupe on every call rather than
		// cached.
		return EquipTrinket.dedupe(equipped);
	}

	public void storeInBundle(Bundle bundle, int syncedSlotsUnlocked) {
		// The caller's count replaces the field as given before it is written, without the clamp
		// that setSlotsUnlocked applies.
		slotsUnlocked = syncedSlotsUnlocked;
		bundle.put(KEY_EQUIPPED, equipped);
		bundle.put(KEY_SLOTS_UNLOCKED, slotsUnlocked);
	}

	/**
	 * Returns the clamped unlock count that was restored.
	 */
	public int restoreFromBundle(Bundle bundle, Hero owner, Bag overflowBackpack) {
		equipped.clear();
		if (bundle.contains(KEY_EQUIPPED)) {
			ArrayList<EquipTrinket> loaded = new ArrayList<>();
			for (Bundlable bundlable : bundle.getCollection(KEY_EQUIPPED)) {
				if (bundlable instanceof EquipTrinket) loaded.add((EquipTrinket) bundlable);
			}
			ArrayList<EquipTrinket> deduped = EquipTrinket.dedupe(loaded);
			equipped.addAll(deduped);

			// Entries dropped by deduplication go back to the backpack instead of being lost.
			if (overflowBackpack != null) {
				for (EquipTrinket trinket : loaded) {
					// contains uses equals, so each loaded entry that dedupe did not keep goes to
					// the backpack, and with a null backpack those entries are discarded.
					if (!equipped.contains(trinket)) overflowBackpack.items.add(trinket);
				}
			}

			if (owner != null) {
				for (EquipTrinket trinket : equipped) trinket.activate(owner);
			}
		}

		slotsUnlocked = bundle.getInt(KEY_SLOTS_UNLOCKED);
		// Raise the unlocked count so the restored set fits.
		slotsUnlocked = Math.max(slotsUnlocked, equipped.size() - BASE_SLOTS);
		// With 5 equipped and a saved count of 0, the count is raised to max(0, 5-3) = 2, giving
		// slotCap 5. This clamp still caps any count above 2.
		setSlotsUnlocked(slotsUnlocked);

		return slotsUnlocked;
	}
}
