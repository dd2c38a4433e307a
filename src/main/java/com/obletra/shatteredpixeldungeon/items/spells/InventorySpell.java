package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/** A spell cast on one item the caster picks; cancelling keeps the spell. */
public abstract class InventorySpell extends Spell {

	@Override
	protected void onCast(Hero hero) {
		GameScene.selectItem(itemSelector);
	}

	protected abstract boolean usableOnItem(Item item);

	/** The effect on the picked item; return false if it did nothing and the spell is kept. */
	protected abstract boolean onItemSelected(Item item);

	protected final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

		@Override
		public String textPrompt() {
			return Messages.get(InventorySpell.this, "inv_title");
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
			if (item == null || !(curItem instanceof InventorySpell)) return;
			InventorySpell spell = (InventorySpell) curItem;
			if (spell.onItemSelected(item)) {
				spell.spent(curUser);
			}
		}
	};
}
