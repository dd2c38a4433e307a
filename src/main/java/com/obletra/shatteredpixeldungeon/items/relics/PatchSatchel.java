/*
 * Adds six backpack slots and refuses removal while the backpack holds more items than would fit
 * without them.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class PatchSatchel extends Relic {

	public static final int BONUS_SLOTS = 6;

	{
		image = 7;
	}

	@Override
	public int backpackBonusSlots(Hero hero) {
		return BONUS_SLOTS;
	}

	@Override
	public String removeBlocker(Hero hero) {
		int used = hero.belongings.backpack.items.size();
		// With capacity 25 and 22 items, capAfter is 19 and the message asks to free 3.
		int capAfter = hero.belongings.backpack.capacity() - BONUS_SLOTS;
		if (used > capAfter) {
			return Messages.get(this, "cant_remove", used - capAfter);
		}
		return null;
	}
}
