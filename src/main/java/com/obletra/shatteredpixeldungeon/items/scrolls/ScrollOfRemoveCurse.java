/*
 * Clears the curse on an item the reader picks, marks its curse state as known and logs whether a
 * curse was actually lifted.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Lifts the curse from one chosen item and reveals its curse state. */
public class ScrollOfRemoveCurse extends InventoryScroll {

	@Override
	protected boolean usableOnItem(Item item) {
		return !item.cursedKnown || item.cursed;
	}

	@Override
	protected void onItemSelected(Item item) {
		// The flag is read before uncurse clears it, so the message can tell a real cleansing from
		// an item whose curse state was merely revealed.
		boolean wasCursed = item.cursed;
		uncurse(item);
		curUser.sprite.emitter().start(Speck.factory(Speck.LIGHT), 0.2f, 3);
		GLog.p(Messages.get(this, wasCursed ? "cleansed" : "not_cleansed"));
	}

	public static void uncurse(Item item) {
		item.cursed = false;
		item.cursedKnown = true;
		Item.updateQuickslot();
	}
}
