package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * A scroll that acts on one item the reader picks. Cancelling the choice keeps the scroll unread.
 */
public abstract class InventoryScroll extends Scroll {

	@Override
	public void doRead() {
		GameScene.selectItem(itemSelector);
	}

	/** Which items may be picked. */
	protected boolean usableOnItem(Item item) {
		return true;
	}

	/** The effect on the picked item; the scroll is read by then. */
	protected abstract void onItemSelected(Item item);

	protected String inventoryTitle() {
		return Messages.get(this, "inv_title");
	}

	protected final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

		@Override
		public String textPrompt() {
			return inventoryTitle();
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable(Item item) {
			return usableOnItem(item);
		}

		@Override
		public void onSelect(Item item) {
			if (item == null || !(curItem instanceof InventoryScroll)) return;
			InventoryScroll scroll = (InventoryScroll) curItem;
			scroll.read();
			scroll.onItemSelected(item);
			scroll.readAnimation();
		}
	};
}
