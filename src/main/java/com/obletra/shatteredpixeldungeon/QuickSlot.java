package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.utils.Bundle;

/** The items the hero put on the quick-use slots. */
public class QuickSlot {

	public static final int SIZE = 6;

	private final Item[] slots = new Item[SIZE];

	public void setSlot( int slot, Item item ) {
		clearItem( item );
		slots[slot] = item;
	}

	public Item getItem( int slot ) {
		return slots[slot];
	}

	/** Takes the item off every slot it is on. */
	public void clearItem( Item item ) {
		for (int i = 0; i < SIZE; i++) {
			if (slots[i] == item) {
				slots[i] = null;
			}
		}
	}

	public void reset() {
		for (int i = 0; i < SIZE; i++) {
			slots[i] = null;
		}
	}

	private static final String SLOT = "slot";

	//slots are saved by item class and refilled from the hero's belongings on load
	public void storePlaceholders( Bundle bundle ) {
		for (int i = 0; i < SIZE; i++) {
			if (slots[i] != null) {
				bundle.put( SLOT + i, slots[i].getClass() );
			}
		}
	}

	public void restorePlaceholders( Bundle bundle ) {
		if (bundle == null || Dungeon.hero == null) return;
		for (int i = 0; i < SIZE; i++) {
			if (!bundle.contains( SLOT + i )) continue;
			Class<?> cls = bundle.getClass( SLOT + i );
			for (Item item : Dungeon.hero.belongings) {
				if (item.getClass() == cls) {
					slots[i] = item;
					break;
				}
			}
		}
	}
}
