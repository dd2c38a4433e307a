/*
 * Lets the reader pick any item that reports itself upgradable, upgrades it once, shows stars over
 * the reader and names the item in the log. Identified copies are priced at 50 each.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Raises the level of one chosen upgradable item by one. */
public class ScrollOfUpgrade extends InventoryScroll {

	{
		unique = true;
	}

	@Override
	protected boolean usableOnItem(Item item) {
		return item.isUpgradable();
	}

	@Override
	protected void onItemSelected(Item item) {
		item.upgrade();
		curUser.sprite.emitter().start(Speck.factory(Speck.STAR), 0.2f, 3);
		GLog.p(Messages.get(this, "looks_better", item.name()));
	}

	@Override
	public int value() {
		return isKnown() ? 50 * quantity : super.value();
	}
}
