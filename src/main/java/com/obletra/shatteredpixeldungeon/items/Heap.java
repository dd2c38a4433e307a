/*
 * Heap keeps the items lying on one cell in an ordered list whose front item is the visible top.
 * drop pushes to the front and pickUp takes from the front, and image, glowing, title and info
 * read that front item for plain heaps. Whenever a change empties the list, destroy removes the
 * heap from Dungeon.level.heaps by its pos and kills the sprite; otherwise the sprite, if any, is
 * re-viewed and re-placed. Chests and remains show their own image and text and ignore fire and
 * cold. The state is saved and restored through a Bundle.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.food.FrozenCarpaccio;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.LinkedList;

/**
 * A pile of items lying on one cell of the level: a plain heap, a chest, or remains.
 */
public class Heap implements Bundlable {

	public enum Type {
		HEAP,
		CHEST,
		REMAINS
	}

	public Type type = Type.HEAP;

	/**
	 * Cell index; destroy uses it as the key into the level's heap map, so it must match where the
	 * heap is stored.
	 */
	public int pos = 0;

	/**
	 * May be null, so every refresh first checks it.
	 */
	public ItemSprite sprite;
	public boolean seen = false;
	public boolean haunted = false;

	public LinkedList<Item> items = new LinkedList<>();

	//opens a chest: its items lie open as a plain heap
	public void open(Hero hero) {
		// Only the type changes; the hero argument is not read here.
		type = Type.HEAP;
		if (sprite != null) {
			sprite.view(this).place(pos);
		}
	}

	public Item pickUp() {

		// An already empty heap removes itself and yields null.
		if (items.isEmpty()) {
			destroy();
			return null;
		}
		// Takes the front item, the same one image() and title() show.
		Item item = items.removeFirst();
		if (items.isEmpty()) {
			destroy();
		} else if (sprite != null) {
			sprite.view(this).place(pos);
		}

		return item;
	}

	public Item peek() {
		return items.peek();
	}

	//the image the heap shows: the chest or remains, or the top item
	public int image() {
		switch (type) {
			case HEAP:
				// An empty plain heap shows image 0.
				return isEmpty() ? 0 : peek().image();
			case CHEST:
				return ItemSpriteSheet.CHEST;
			case REMAINS:
				return ItemSpriteSheet.GRAVE;
			default:
				return 0;
		}
	}

	public ItemSprite.Glowing glowing() {
		return (type == Type.HEAP) && !items.isEmpty() ? items.peek().glowing() : null;
	}

	public void drop(Item item) {

		// Stackable items merge into a similar stack, except in chests. With 3 darts lying and 2
		// dropped, i.merge returns i holding 5 and item is reassigned to it. The remove and
		// addFirst then move that stack to the top. If no similar item was found, remove finds
		// nothing and the new item is added once.
		if (item.stackable && type != Type.CHEST) {

			for (Item i : items) {
				if (i.isSimilar(item)) {
					item = i.merge(item);
					break;
				}
			}
			items.remove(item);

		}

		items.addFirst(item);

		if (sprite != null) {
			sprite.view(this).place(pos);
		}
	}

	public void remove(Item a) {
		items.remove(a);
		if (items.isEmpty()) {
			destroy();
		} else if (sprite != null) {
			sprite.view(this).place(pos);
		}
	}

	//a remains heap holding cursed items is haunted
	public Heap setHauntedIfCursed() {
		for (Item item : items) {
			if (item.cursed) {
				haunted = true;
				item.cursedKnown = true;
				break;
			}
		}
		return this;
	}

	//fire destroys the scrolls lying in an open heap
	public void burn() {

		if (type != Type.HEAP) {
			return;
		}

		boolean burnt = false;
		// Loops over an array copy so that removing from the list mid-loop is allowed.
		for (Item item : items.toArray(new Item[0])) {
			if (item instanceof Scroll) {
				items.remove(item);
				burnt = true;
			}
		}

		if (burnt) {
			// The sound plays only when the hero can see the cell.
			if (Dungeon.level.heroFOV[pos]) {
				Sample.INSTANCE.play("sounds/burning.mp3");
			}
			if (isEmpty()) {
				destroy();
			} else if (sprite != null) {
				sprite.view(this).place(pos);
			}
		}
	}

	//cold freezes the mystery meat lying in an open heap
	public void freeze() {

		if (type != Type.HEAP) {
			return;
		}

		boolean frozen = false;
		for (Item item : items.toArray(new Item[0])) {
			if (item instanceof MysteryMeat) {
				// The replacement keeps the meat's place in the list and its quantity.
				replace(item, new FrozenCarpaccio().quantity(item.quantity()));
				frozen = true;
			}
		}

		if (frozen && sprite != null) {
			sprite.view(this).place(pos);
		}
	}

	private void replace(Item a, Item b) {
		int index = items.indexOf(a);
		// If the item is absent, nothing happens.
		if (index != -1) {
			items.remove(index);
			items.add(index, b);
		}
	}

	public boolean isEmpty() {
		return items == null || items.size() == 0;
	}

	public void destroy() {
		Dungeon.level.heaps.remove(this.pos);
		if (sprite != null) {
			sprite.kill();
		}
		items.clear();
	}

	public String title() {
		switch (type) {
			case CHEST:
				return Messages.get(this, "chest");
			case REMAINS:
				return Messages.get(this, "remains");
			default:
				// Plain heaps use the top item's title, and info works the same way.
				return peek().title();
		}
	}

	public String info() {
		switch (type) {
			case CHEST:
				return Messages.get(this, "chest_desc");
			case REMAINS:
				return Messages.get(this, "remains_desc");
			default:
				return peek().info();
		}
	}

	private static final String POS = "pos";
	private static final String SEEN = "seen";
	private static final String TYPE = "type";
	private static final String ITEMS = "items";
	private static final String HAUNTED = "haunted";

	@SuppressWarnings("unchecked")
	@Override
	public void restoreFromBundle(Bundle bundle) {
		pos = bundle.getInt(POS);
		seen = bundle.getBoolean(SEEN);
		// The type is stored by its enum name and read back with valueOf.
		type = Type.valueOf(bundle.getString(TYPE));

		items = new LinkedList<>();
		for (Bundlable b : bundle.getCollection(ITEMS)) {
			// Only restored entries that are Items are kept.
			if (b instanceof Item) items.add((Item) b);
		}
		items.remove(null);

		haunted = bundle.getBoolean(HAUNTED);
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		bundle.put(POS, pos);
		bundle.put(SEEN, seen);
		bundle.put(TYPE, type.toString());
		bundle.put(ITEMS, items);
		bundle.put(HAUNTED, haunted);
	}
}
