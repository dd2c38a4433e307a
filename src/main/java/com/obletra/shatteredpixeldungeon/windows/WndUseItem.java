package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.Window;

import java.util.ArrayList;

/**
 * An item's info window with a button for each action the hero can take with it; choosing one
 * closes this window (and the window it was opened from) and performs the action.
 */
public class WndUseItem extends WndInfoItem {

	private static final float BUTTON_HEIGHT = 16;
	private static final float GAP = 2;

	private final Window owner;
	private final Item item;

	private final ArrayList<RedButton> buttons = new ArrayList<>();
	private IconButton close;

	public WndUseItem(final Window owner, final Item item) {

		super(item);

		this.owner = owner;
		this.item = item;

		close = new IconButton(Icons.get(Icons.CLOSE)) {
			@Override
			protected void onClick() {
				hide();
			}
		};
		add(close);

		if (Dungeon.hero != null && Dungeon.hero.isAlive() && Dungeon.hero.belongings.contains(item)) {
			for (final String action : item.actions(Dungeon.hero)) {

				RedButton btn = new RedButton(item.actionName(action, Dungeon.hero), 8) {
					@Override
					protected void onClick() {
						hide();
						if (owner != null && owner.parent != null) owner.hide();
						if (Dungeon.hero.isAlive() && Dungeon.hero.belongings.contains(item)) {
							item.execute(Dungeon.hero, action);
						}
					}
				};
				btn.multiline = true;
				add(btn);
				buttons.add(btn);

				if (action.equals(item.defaultAction())) {
					btn.textColor(TITLE_COLOR);
				}
			}
		}

		layoutButtons(width, height);
	}

	@Override
	protected void onFlowerContentResized(int width, float infoBottom) {
		layoutButtons(width, infoBottom);
	}

	/** Puts the action buttons under the info, two to a row, and sizes the window. */
	private void layoutButtons(int width, float top) {
		close.setRect(width - 16, 0, 16, 16);

		float y = top + GAP;
		float half = (width - GAP) / 2f;
		for (int i = 0; i < buttons.size(); i++) {
			RedButton btn = buttons.get(i);
			boolean left = i % 2 == 0;
			boolean last = i == buttons.size() - 1;
			if (left && last) {
				btn.setRect(0, y, width, BUTTON_HEIGHT);
			} else {
				btn.setRect(left ? 0 : half + GAP, y, half, BUTTON_HEIGHT);
			}
			if (!left || last) y += BUTTON_HEIGHT + GAP;
		}

		resize(width, (int) (buttons.isEmpty() ? top : y - GAP));
	}

}
