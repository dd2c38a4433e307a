/*
 * Reading only opens the item picker; the effect happens in the selector's onSelect. That handler
 * reads the scroll, upgrades the picked item once, clears its curse, marks the curse known and
 * logs the result. Only items that report themselves upgradable can be picked, with the backpack
 * shown first.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/** Upgrades one chosen item and lifts its curse. */
public class ScrollOfEnchantment extends ExoticScroll {

	{
		unique = true;
	}

	@Override
	public void doRead() {
		GameScene.selectItem(itemSelector);
	}

	private final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

		@Override
		public String textPrompt() {
			return Messages.get(ScrollOfEnchantment.class, "inv_title");
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable(Item item) {
			return item.isUpgradable();
		}

		@Override
		public void onSelect(Item item) {
			// A cancelled pick passes null, and curItem must still be an enchantment scroll; in
			// either failing case the handler returns before read, so the scroll is left
			// untouched.
			if (item == null || !(curItem instanceof ScrollOfEnchantment)) return;
			ScrollOfEnchantment scroll = (ScrollOfEnchantment) curItem;
			scroll.read();
			item.upgrade();
			item.cursed = false;
			item.cursedKnown = true;
			curUser.sprite.emitter().start(Speck.factory(Speck.LIGHT), 0.1f, 5);
			GLog.p(Messages.get(ScrollOfEnchantment.class, "enchanted", item.name()));
			scroll.readAnimation();
		}
	};
}
