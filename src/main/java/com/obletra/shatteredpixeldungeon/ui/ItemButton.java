package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

/**
 * An item slot on a framed background, as used in crafting and trade windows; the slot's clicks
 * come to this button's onClick and onLongClick.
 */
public class ItemButton extends Component {

	protected NinePatch bg;
	protected ItemSlot slot;

	@Override
	protected void createChildren() {
		super.createChildren();

		bg = bg();
		add(bg);

		slot = new ItemSlot() {
			@Override
			protected void onPointerDown() {
				bg.brightness(1.2f);
				Sample.INSTANCE.play(Assets.Sounds.CLICK);
			}

			@Override
			protected void onPointerUp() {
				bg.resetColor();
			}

			@Override
			protected void onClick() {
				ItemButton.this.onClick();
			}

			@Override
			protected boolean onLongClick() {
				return ItemButton.this.onLongClick();
			}
		};
		slot.enable(true);
		add(slot);
	}

	/** The background frame; subclasses may give another. */
	protected NinePatch bg() {
		return Chrome.get(Chrome.Type.RED_BUTTON);
	}

	protected void onClick() {
	}

	protected boolean onLongClick() {
		return false;
	}

	@Override
	protected void layout() {
		super.layout();

		bg.x = x;
		bg.y = y;
		bg.size(width, height);

		slot.setRect(x + 2, y + 2, width - 4, height - 4);
	}

	public Item item() {
		return slot.item();
	}

	public void item(Item item) {
		slot.item(item);
		//an empty button can still be clicked to choose an item
		slot.enable(true);
	}

	public void clear() {
		item(null);
	}
}
