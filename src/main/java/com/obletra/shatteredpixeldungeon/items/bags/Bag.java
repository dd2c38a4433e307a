/*
 * Holds items, enforces a slot limit and walks nested bags. When a bag is collected, it first
 * pulls every non-bag item it can hold out of the container it joins. canHold decides whether each
 * item fits, and item.collect performs the move. The iterator visits each nested bag's contents
 * right after the bag itself.
 */
package com.obletra.shatteredpixeldungeon.items.bags;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A container of items. The hero's backpack is a bag; a bag carried in the backpack takes the
 * items it can hold as they are collected.
 */
public class Bag extends Item implements Iterable<Item> {

	{
		unique = true;
	}

	public ArrayList<Item> items = new ArrayList<>();

	public int capacity() {
		return 20; // default container size
	}

	@Override
	public boolean collect(Bag container) {

		// Items are taken from the container before super.collect runs.
		grabItems(container);
		return super.collect(container);
	}

	@Override
	public void onDetach() {
		for (Item item : items) {
			Dungeon.quickslot.clearItem(item);
		}
		updateQuickslot();
	}

	//takes the items it can hold from the bag it was put into (the backpack)
	public void grabItems() {
		if (Dungeon.hero == null) return;
		Bag backpack = Dungeon.hero.belongings.backpack;
		// Only a bag held inside the backpack grabs, whether directly or within another bag; the
		// backpack itself never does.
		if (this != backpack && backpack.contains(this)) {
			grabItems(backpack);
		}
	}

	public void grabItems(Bag container) {
		// Loops over a copy so items can be removed from the live list. An item that fails to
		// collect is put back at the end of the container.
		for (Item item : container.items.toArray(new Item[0])) {
			if (!(item instanceof Bag) && canHold(item)) {
				container.items.remove(item);
				if (!item.collect(this)) {
					container.items.add(item);
				}
			}
		}
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	private static final String ITEMS = "inventory";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(ITEMS, items);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Null entries are skipped, and each item is collected into this bag.
		for (Bundlable item : bundle.getCollection(ITEMS)) {
			if (item != null) ((Item) item).collect(this);
		}
	}

	public boolean contains(Item item) {
		for (Item i : items) {
			if (i == item) {
				return true;
			} else if (i instanceof Bag && ((Bag) i).contains(item)) {
				return true;
			}
		}
		return false;
	}

	public boolean canHold(Item item) {
		// A bag always fits, as does an item already inside. A full bag still accepts a stackable
		// item similar to one it already holds.
		if (items.contains(item) || item instanceof Bag || items.size() < capacity()) {
			return true;
		} else if (item.stackable) {
			for (Item i : items) {
				if (item.isSimilar(i)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Iterator<Item> iterator() {
		return new ItemIterator();
	}

	//walks the items of this bag and of the bags inside it
	private class ItemIterator implements Iterator<Item> {

		private int index = 0;
		private Iterator<Item> nested = null;
		private boolean fromNested = false;

		@Override
		public boolean hasNext() {
			if (nested != null) {
				return nested.hasNext() || index < items.size();
			} else {
				return index < items.size();
			}
		}

		@Override
		public Item next() {
			if (nested != null && nested.hasNext()) {

				fromNested = true;
				return nested.next();

			} else {

				fromNested = false;
				nested = null;

				Item item = items.get(index++);
				if (item instanceof Bag) {
					nested = ((Bag) item).iterator();
				}

				return item;
			}
		}

		@Override
		public void remove() {
			// Removes whichever item next() last returned, either from the nested bag or from this
			// list at index - 1.
			if (fromNested) {
				nested.remove();
			} else {
				nested = null;
				items.remove(--index);
			}
		}
	}
}
