/*
 * Base of the test tools that make items through the GIVE action. Each subclass lists its classes
 * in choices() and the range of a bar in minValue and maxValue; valueIsAmount tells whether the
 * bar sets a stack size or an upgrade level. On GIVE, execute stores the hero in curUser and opens
 * WndChooser, which edits the selected index and value in place; its create button builds the item
 * with make and hands it over. selected and value are saved in the bundle, so the last choice
 * survives a reload.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestItem;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Base of the test tools that make items: the GIVE action. The plain generators pick a class
 * from a list and a level (or an amount) in a chooser window and give the item to the hero.
 */
public abstract class TestGenerator extends TestItem {

	/**
	 * Action key, also the default action; its label comes from the "ac_give" message.
	 */
	public static final String AC_GIVE = "GIVE";

	{
		defaultAction = AC_GIVE;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_GIVE);
		return actions;
	}

	@Override
	public String actionName(String action, Hero hero) {
		if (action.equals(AC_GIVE)) return Messages.get(TestGenerator.class, "ac_give");
		return super.actionName(action, hero);
	}

	// ---- the chooser used by the plain generators

	// the selection and the level/amount, kept with the tool
	protected int selected = 0;
	/**
	 * Stack size or upgrade level, per valueIsAmount; clamped into the bar's range each time the
	 * chooser opens.
	 */
	protected int value = 0;

	// classes offered, and the range of the level (or amount) bar
	protected Class<?>[] choices() {
		// An empty list opens no chooser, so GIVE does nothing unless a subclass overrides
		// execute.
		return new Class<?>[0];
	}

	protected int minValue() {
		return 0;
	}

	protected int maxValue() {
		return 10;
	}

	// true: the bar sets how many are given; false: it sets the level
	protected boolean valueIsAmount() {
		return false;
	}

	/**
	 * Builds one item of cls and sets its size or level before identifying it; returns null when
	 * reflection fails.
	 */
	protected Item make(Class<?> cls) {
		Item item = (Item) Reflection.newInstance(cls);
		if (item == null) return null;
		if (valueIsAmount()) {
			// Never below one: a value of 0 still gives a single item.
			item.quantity(Math.max(1, value));
		} else if (value > 0) {
			// A level of 0 or less leaves the item at its base level.
			item.upgrade(value);
		}
		return item.identify();
	}

	/**
	 * Puts the item in the pack and logs it; if the pack refuses it, it is dropped by curUser. A
	 * null item is ignored.
	 */
	protected static void handOver(Item item) {
		if (item == null) return;
		if (item.collect()) {
			GLog.i(Messages.get(TestGenerator.class, "gained", item.name()));
		} else {
			item.doDrop(curUser);
		}
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		// curUser is set here because handOver relies on it to drop an item the pack refuses.
		curUser = hero;
		curItem = this;
		// Only opens the chooser when there are classes to choose from.
		if (action.equals(AC_GIVE) && choices().length > 0) {
			com.obletra.shatteredpixeldungeon.scenes.GameScene.show(new WndChooser());
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// The keys are prefixed so they don't clash with the keys the superclass writes.
		bundle.put("gen_selected", selected);
		bundle.put("gen_value", value);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		selected = bundle.getInt("gen_selected");
		value = bundle.getInt("gen_value");
	}

	/**
	 * An inner class, so its buttons read and write the tool's own selected and value fields.
	 */
	protected class WndChooser extends Window {

		private static final int BTN_SIZE = 18;
		private static final int GAP = 2;

		private final ArrayList<TestUi.SlotBtn> buttons = new ArrayList<>();
		private final RenderedTextBlock label;

		public WndChooser() {
			int winW = TestUi.subWidth();
			Class<?>[] classes = choices();
			// Guards against a saved index beyond the current list, for instance when the list has
			// shrunk.
			if (selected < 0 || selected >= classes.length) selected = 0;
			// Clamps into the bar range: with the range 0 to 10, a stored 15 becomes 10.
			value = Math.max(minValue(), Math.min(maxValue(), value));

			// Slots are 18 wide with a 2-pixel gap, so a 120-wide window fits 6 per row; never
			// fewer than 4.
			int perRow = Math.max(4, winW / (BTN_SIZE + GAP));
			float y = GAP;
			for (int i = 0; i < classes.length; i++) {
				final int j = i;
				TestUi.SlotBtn btn = new TestUi.SlotBtn() {
					@Override
					protected void onClick() {
						// The index is stored before refresh so the highlight and label follow the
						// click.
						selected = j;
						refresh();
						super.onClick();
					}
				};
				Item sample = (Item) Reflection.newInstance(classes[i]);
				if (sample != null) btn.icon(new ItemSprite(sample));
				add(btn);
				// Grid place of slot i: with 6 per row, slot 7 lands in column 1 of row 1, at x 20
				// and y GAP+20.
				btn.setRect((i % perRow) * (BTN_SIZE + GAP), y + (i / perRow) * (BTN_SIZE + GAP), BTN_SIZE, BTN_SIZE);
				buttons.add(btn);
			}
			// Rows rounded up: 7 classes at 6 per row need 2 rows.
			int rows = (classes.length + perRow - 1) / perRow;
			y += rows * (BTN_SIZE + GAP);

			label = PixelScene.renderTextBlock("", 6);
			label.maxWidth(winW);
			label.hardlight(Window.TITLE_COLOR);
			add(label);
			label.setPos(0, y);
			y += 10;

			// The bar writes straight into value, so create always uses the latest bar position.
			TestUi.StepLevelBar bar = new TestUi.StepLevelBar(value, minValue(), maxValue(),
					new int[]{minValue(), maxValue()}, v -> value = v);
			add(bar);
			bar.setRect(0, y, winW, 14);
			y = bar.bottom() + GAP + 1;

			RedButton hub = TestUi.returnHubButton(this);
			add(hub);
			// The return button and the create button share the width, split by one gap.
			float btnW = (winW - GAP) / 2f;
			hub.setRect(0, y, btnW, 16);

			RedButton create = new RedButton(Messages.get(TestGenerator.class, "create"), 6) {
				@Override
				protected void onClick() {
					Class<?>[] cls = choices();
					// Re-reads the list and checks the index so an out-of-range selection creates
					// nothing.
					if (selected >= 0 && selected < cls.length) handOver(make(cls[selected]));
				}
			};
			add(create);
			create.setRect(btnW + GAP, y, winW - btnW - GAP, 16);

			refresh();
			resize(winW, (int) (create.bottom() + GAP));
		}

		private void refresh() {
			for (int i = 0; i < buttons.size(); i++) {
				buttons.get(i).setSelected(i == selected);
			}
			Class<?>[] classes = choices();
			// selected is never negative here, since the constructor reset any out-of-range index
			// to 0.
			Item sample = selected < classes.length ? (Item) Reflection.newInstance(classes[selected]) : null;
			label.text(sample == null ? "" : Messages.get(TestGenerator.class, "selected_fmt", sample.name()));
		}
	}
}
