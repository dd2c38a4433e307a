/*
 * Draws an inventory item over a tinted background block. item() picks the tint from whether the
 * hero has the item equipped and hides the block for placeholders, and the pointer handlers
 * brighten the block while pressed.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.ColorBlock;

/**
 * An item slot of the inventory: a coloured background marks equipped items, and placeholders
 * of empty equipment slots are dimmed.
 */
public class InventorySlot extends ItemSlot {

	private static final int NORMAL = 0x9953564D;

	protected ColorBlock bg;

	public InventorySlot(Item item) {
		super(item);
	}

	@Override
	protected void createChildren() {
		// The block starts 1x1 and is added before super.createChildren(), so it draws under the
		// sprite and labels; layout() stretches it to the slot.
		bg = new ColorBlock(1, 1, NORMAL);
		add(bg);

		super.createChildren();
	}

	@Override
	protected void layout() {
		bg.size(width, height);
		bg.x = x;
		bg.y = y;

		super.layout();
	}

	@Override
	public void alpha(float value) {
		super.alpha(value);
		bg.alpha(value);
	}

	@Override
	public void item(Item item) {

		super.item(item);

		bg.visible = !(item instanceof WndBag.Placeholder);

		if (item != null) {
			boolean equipped = Dungeon.hero != null && item.isEquipped(Dungeon.hero);
			int theme = equipped ? UITheme.current().slotEquipped : UITheme.current().slotNormal;
			// Only the RGB part of the theme colour is used, and the fixed 0.6 alpha set next
			// gives every background the same translucency.
			bg.hardlight(theme & 0xFFFFFF);
			bg.alpha(0.6f);
			// super.item() has already enabled the sprite at full alpha, so a dim placeholder is
			// faded to 0.4 afterwards.
			if (item instanceof WndBag.Placeholder && !((WndBag.Placeholder) item).bright) {
				sprite.alpha(0.4f);
			}
		} else {
			bg.hardlight(NORMAL & 0xFFFFFF);
			bg.alpha(0.6f);
		}
	}

	@Override
	protected void onPointerDown() {
		bg.brightness(1.5f);
	}

	@Override
	protected void onPointerUp() {
		bg.brightness(1.0f);
	}
}
