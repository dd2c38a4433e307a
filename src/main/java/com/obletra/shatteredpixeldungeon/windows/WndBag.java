package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.InventorySlot;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.util.ArrayList;

/**
 * The inventory: equipment, relics and the carried bags (laid out by BagModernLayout, or as a
 * plain grid of the equipment and the bag when the screen is too small). With an item selector
 * it picks an item for an action instead of opening the item's actions.
 */
public class WndBag extends Window {

	public static WndBag INSTANCE;

	protected static final int COLS = 5;
	protected static final int EQUIP_COLS = 2;
	protected static final int SLOT_SIZE = 20;
	protected static final int SLOT_MARGIN = 1;
	protected static final int TITLE_HEIGHT = 14;

	private final ItemSelector selector;
	private final Bag bag;

	public WndBag(Bag bag) {
		this(bag, null);
	}

	public WndBag(Bag bag, ItemSelector selector) {

		super();

		if (INSTANCE != null) {
			INSTANCE.hide();
		}
		INSTANCE = this;

		this.selector = selector;
		this.bag = bag;

		if (!BagModernLayout.build(this, bag)) {
			layoutGrid();
		}
	}

	/** The bag a selector prefers, if the hero carries one; the backpack otherwise. */
	public static WndBag getBag(ItemSelector selector) {
		Bag bag = Dungeon.hero.belongings.backpack;
		Class<? extends Bag> preferred = selector.preferredBag();
		if (preferred != null) {
			for (Bag b : Dungeon.hero.belongings.getBags()) {
				if (preferred.isInstance(b)) {
					bag = b;
					break;
				}
			}
		}
		return new WndBag(bag, selector);
	}

	/**
	 * The plain layout: a title, the worn equipment in EQUIP_COLS columns on the left, and the
	 * bag's items in rows of COLS slots.
	 */
	private void layoutGrid() {
		ArrayList<Item> equip = BagModernLayout.equipment(Dungeon.hero.belongings);
		int equipW = EQUIP_COLS * (SLOT_SIZE + SLOT_MARGIN);
		int width = equipW + COLS * (SLOT_SIZE + SLOT_MARGIN) - SLOT_MARGIN;
		int rows = Math.max(1, Math.max((bag.capacity() + COLS - 1) / COLS,
				(equip.size() + EQUIP_COLS - 1) / EQUIP_COLS));
		int height = TITLE_HEIGHT + rows * (SLOT_SIZE + SLOT_MARGIN) - SLOT_MARGIN;

		resize(width, height);
		placeTitleFor(bag, width);

		//this layout has no relic column: the relics open in their own list
		if (selector == null) {
			IconButton relics = new IconButton(Icons.get(Icons.INFO)) {
				@Override
				protected void onClick() {
					GameScene.show(new WndRelics());
				}
			};
			relics.setRect(width - TITLE_HEIGHT, 0, TITLE_HEIGHT, TITLE_HEIGHT);
			add(relics);
		}

		for (int i = 0; i < equip.size(); i++) {
			addGridSlot(equip.get(i), 0, i, EQUIP_COLS);
		}
		int i = 0;
		for (Item item : bag.items) {
			addGridSlot(item, equipW, i++, COLS);
		}
		while (i < bag.capacity()) {
			addGridSlot(null, equipW, i++, COLS);
		}
	}

	private void addGridSlot(Item item, int left, int index, int cols) {
		InventorySlot slot = new BagSlot(item, null);
		slot.setRect(
				left + (index % cols) * (SLOT_SIZE + SLOT_MARGIN),
				TITLE_HEIGHT + (index / cols) * (SLOT_SIZE + SLOT_MARGIN),
				SLOT_SIZE, SLOT_SIZE);
		add(slot);
		//a carried bag stays tappable: it opens on its own items
		if (item == null || (selector != null && !(item instanceof Bag) && !selector.itemSelectable(item))) {
			slot.enable(false);
		}
	}

	/** The title row: the selector's prompt, or the bag's name with the hero's gold. */
	void placeTitleFor(Bag bag, int width) {
		String text = selector != null && selector.textPrompt() != null
				? selector.textPrompt()
				: Messages.titleCase(bag.name());
		RenderedTextBlock title = PixelScene.renderTextBlock(text, 9);
		title.hardlight(TITLE_COLOR);
		title.maxWidth(width);
		title.setPos(1, (TITLE_HEIGHT - title.height()) / 2f - 1);
		PixelScene.align(title);
		add(title);
	}

	int chromeMarginHor() {
		return chrome.marginHor();
	}

	int chromeMarginVer() {
		return chrome.marginVer();
	}

	public ItemSelector selector() {
		return selector;
	}

	/** A bag's picture, for tabs and headers. */
	public static Image icon(Bag bag) {
		return new ItemSprite(bag);
	}

	@Override
	public void onBackPressed() {
		if (selector != null) {
			selector.onSelect(null);
		}
		super.onBackPressed();
	}

	@Override
	public void hide() {
		super.hide();
		if (INSTANCE == this) {
			INSTANCE = null;
		}
	}

	/** A slot of this window: a click selects the item, or opens its actions. */
	public class BagSlot extends InventorySlot {

		private final ScrollPane pane;
		private float pressScroll;

		public BagSlot(Item item, ScrollPane pane) {
			super(item);
			this.pane = pane;
		}

		@Override
		protected void onPointerDown() {
			super.onPointerDown();
			if (pane != null) pressScroll = pane.content().camera.scroll.y;
		}

		private boolean dragged() {
			return pane != null && Math.abs(pane.content().camera.scroll.y - pressScroll) > 1.5f;
		}

		@Override
		protected void onClick() {
			if (item == null || item instanceof Placeholder || dragged()) return;
			if (item instanceof Bag && (selector == null || !selector.itemSelectable(item))) {
				//as the modern layout's bag tabs show a carried bag's items
				GameScene.show(new WndBag((Bag) item, selector));
			} else if (selector != null) {
				if (selector.itemSelectable(item)) {
					if (selector.hideAfterSelecting()) {
						WndBag.this.hide();
					}
					selector.onSelect(item);
				}
			} else if (TestModeBridge.tryOpenTestHub(item, Dungeon.hero)) {
				//a hub tool of the test bag opens its hub instead of the item window
				WndBag.this.hide();
			} else {
				Game.scene().addToFront(new WndUseItem(WndBag.this, item));
			}
		}

		@Override
		protected boolean onLongClick() {
			if (item == null || item instanceof Placeholder || dragged()) return false;
			Game.scene().addToFront(new WndInfoItem(item));
			return true;
		}
	}

	/** Stands in an empty equipment slot, showing what goes there. */
	public static class Placeholder extends Item {

		/** Drawn at full brightness rather than dimmed like an empty slot. */
		public final boolean bright;

		public Placeholder(int image) {
			this(image, false);
		}

		public Placeholder(int image, boolean bright) {
			this.image = image;
			this.bright = bright;
		}

		@Override
		public String name() {
			return "";
		}

		@Override
		public boolean isIdentified() {
			return true;
		}
	}

	/** What asks for an item: which items qualify, and what happens to the chosen one. */
	public abstract static class ItemSelector {

		/** The prompt in the window's title, or null for the bag's name. */
		public String textPrompt() {
			return null;
		}

		/** The bag the window opens on, or null for the backpack. */
		public Class<? extends Bag> preferredBag() {
			return null;
		}

		public abstract boolean itemSelectable(Item item);

		/** Called with the chosen item, or null when the window closes without a choice. */
		public abstract void onSelect(Item item);

		public boolean hideAfterSelecting() {
			return true;
		}
	}
}
