/*
 * Tries to unlock an extra trinket slot when obtained and remembers whether it did, so removal
 * takes back only a slot it actually granted. The flag is saved in the bundle, and removal is
 * refused while more trinkets are equipped than the reduced cap allows.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

public class GoldThimble extends Relic {

	{
		image = 6;
	}

	/** Whether obtaining the charm actually granted an extra trinket slot, so
	 * removing it hands that slot back. */
	private boolean unlockedSlot = false;

	@Override
	protected void onObtain(Hero hero){
		if (hero.belongings.unlockTrinketSlot()){
			unlockedSlot = true;
			GLog.p( Messages.get(this, "unlocked", hero.belongings.trinketSlotCap()) );
		} else {
			GLog.i( Messages.get(this, "all_unlocked") );
		}
	}

	@Override
	public String removeBlocker(Hero hero) {
		// With 2 slots unlocked, capAfter is min(5, 3 + 2 - 1) = 4, so 5 equipped trinkets block
		// removal.
		int capAfter = Math.min(5, 3 + hero.belongings.trinketSlotsUnlocked - 1);
		if (unlockedSlot && hero.belongings.trinketSlotsUnlocked > 0
				&& hero.belongings.equippedTrinkets.size() > capAfter) {
			return Messages.get(this, "cant_remove", capAfter);
		}
		return null;
	}

	@Override
	protected void onRemove(Hero hero){
		// The check keeps the unlocked count from dropping below zero.
		if (unlockedSlot && hero.belongings.trinketSlotsUnlocked > 0){
			hero.belongings.trinketSlotsUnlocked--;
		}
		unlockedSlot = false;
	}

	private static final String UNLOCKED_SLOT = "unlocked_slot";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(UNLOCKED_SLOT, unlockedSlot);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		unlockedSlot = bundle.getBoolean(UNLOCKED_SLOT);
	}
}
