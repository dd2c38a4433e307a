/*
 * Holds only spell cards that also pass the usual Bag checks, with 24 slots instead of 20 and a
 * value of 40.
 */
package com.obletra.shatteredpixeldungeon.items.bags;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;

/**
 * Bag for spell cards, given by the danmaku merchant.
 */
public class DanmakuBag extends Bag {

	@Override
	public boolean canHold(Item item) {
		return item instanceof SpellCard && super.canHold(item);
	}

	@Override
	public int capacity() {
		return 24;
	}

	@Override
	public int value() {
		return 40;
	}
}
