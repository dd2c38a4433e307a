/*
 * Lets the reader pick an unidentified item, fully identifies it and logs its new title.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Fully identifies one chosen item. */
public class ScrollOfIdentify extends InventoryScroll {

	@Override
	protected boolean usableOnItem(Item item) {
		// Items that are already identified are not offered in the selection window.
		return !item.isIdentified();
	}

	@Override
	protected void onItemSelected(Item item) {
		curUser.sprite.emitter().burst(Speck.factory(Speck.LIGHT), 6);
		// This runs before the message, so title() gives the identified name.
		item.identify();
		GLog.i(Messages.get(this, "it_is", item.title()));
	}
}
