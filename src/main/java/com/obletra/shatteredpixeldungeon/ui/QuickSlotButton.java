package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndUseItem;

/**
 * A quick-use slot of the toolbar: a click uses its item's default action (on an empty slot it
 * picks the item for the slot), a long click opens the item's window. It also remembers the last
 * target, which aimed items use.
 */
public class QuickSlotButton extends Button {

	private static final QuickSlotButton[] instance = new QuickSlotButton[com.obletra.shatteredpixeldungeon.QuickSlot.SIZE];
	private final int slotNum;

	private ItemSlot slot;

	/** The last character the hero aimed at. */
	public static Char lastTarget = null;

	public QuickSlotButton(int slotNum) {
		super();
		this.slotNum = slotNum;
		item(select(slotNum));

		instance[slotNum] = this;
	}

	@Override
	public void destroy() {
		super.destroy();
		if (instance[slotNum] == this) instance[slotNum] = null;
	}

	@Override
	protected void createChildren() {
		super.createChildren();

		slot = new ItemSlot() {
			@Override
			protected void onClick() {
				if (item == null) {
					GameScene.selectItem(itemSelector);
					return;
				}
				if (Dungeon.hero == null || !Dungeon.hero.ready) return;
				item.execute(Dungeon.hero);
			}

			@Override
			protected boolean onLongClick() {
				if (item == null) return false;
				GameScene.show(new WndUseItem(null, item));
				return true;
			}
		};
		add(slot);
	}

	/** Picks the item an empty slot takes: one that has an action for the slot to use. */
	private final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {
		@Override
		public boolean itemSelectable(Item item) {
			return item.defaultAction() != null;
		}

		@Override
		public void onSelect(Item item) {
			if (item != null) {
				Dungeon.quickslot.setSlot(slotNum, item);
				refresh();
			}
		}
	};

	@Override
	protected void layout() {
		super.layout();
		slot.setRect(x, y, width, height);
	}

	private static Item select(int slotNum) {
		return Dungeon.quickslot.getItem(slotNum);
	}

	public void item(Item item) {
		slot.item(item);
		enableSlot();
	}

	private void enableSlot() {
		Item item = slot.item();
		//an empty slot takes taps: they pick its item
		slot.enable(item == null || (Dungeon.hero != null
				&& !(item instanceof WndBag.Placeholder)
				&& Dungeon.hero.belongings.contains(item)));
	}

	/** Makes a character the remembered target, if it can be aimed at. */
	public static void target(Char target) {
		if (target != null && target.alignment != Char.Alignment.ALLY) {
			lastTarget = target;
		}
	}

	/** Shows the current quickslot items again. */
	public static void refresh() {
		for (int i = 0; i < instance.length; i++) {
			if (instance[i] != null) {
				instance[i].item(select(i));
			}
		}
	}
}
