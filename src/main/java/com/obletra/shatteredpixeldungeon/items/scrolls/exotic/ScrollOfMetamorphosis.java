/*
 * Reading opens an item picker limited to upgradable items the reader has not equipped. onSelect
 * reuses ScrollOfTransmutation.changeItem to draw a same-category replacement, then removes the
 * whole old item and collects the replacement one level higher, dropping it at the reader's feet
 * if it does not fit.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * Transmutes one chosen upgradable item, even equipped or unique ones, and the new item comes out
 * one level higher than the old.
 */
public class ScrollOfMetamorphosis extends ExoticScroll {

	@Override
	public void doRead() {
		GameScene.selectItem(itemSelector);
	}

	private final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

		@Override
		public String textPrompt() {
			return Messages.get(ScrollOfMetamorphosis.class, "inv_title");
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable(Item item) {
			return item.isUpgradable() && !item.isEquipped(curUser);
		}

		@Override
		public void onSelect(Item item) {
			if (item == null || !(curItem instanceof ScrollOfMetamorphosis)) return;
			// The draw happens before the scroll is read, so a failed draw only logs the nothing
			// message and leaves the scroll unread.
			Item result = ScrollOfTransmutation.changeItem(item);
			if (result == null) {
				GLog.n(Messages.get(ScrollOfMetamorphosis.class, "nothing"));
				return;
			}
			ScrollOfMetamorphosis scroll = (ScrollOfMetamorphosis) curItem;
			scroll.read();
			// detachAll removes the full stack, unlike the regular transmutation, which takes a
			// single unit from a stack.
			item.detachAll(curUser.belongings.backpack);
			// For equipment, changeItem already copied the old level floored at 0, so a +2 item
			// becomes +3 here and a -1 item becomes +1.
			result.upgrade();
			if (!result.collect()) {
				Dungeon.level.drop(result, curUser.pos).sprite.drop();
			}
			curUser.sprite.emitter().burst(Speck.factory(Speck.STAR), 10);
			GLog.p(Messages.get(ScrollOfMetamorphosis.class, "morph"));
			scroll.readAnimation();
		}
	};
}
