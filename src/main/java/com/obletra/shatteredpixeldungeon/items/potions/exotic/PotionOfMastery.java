/*
 * Drinking does not apply an effect directly: it records the user and this potion and opens an
 * item picker that accepts only weapons and armour. Once an item is chosen, the potion is detached
 * from the backpack and identified, and the item is uncursed and identified. The user then spends
 * a turn, with a light burst and a message.
 */
package com.obletra.shatteredpixeldungeon.items.potions.exotic;

import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * Gives the drinker full mastery of one weapon or armour: the chosen item is identified and its
 * curse is lifted.
 */
public class PotionOfMastery extends ExoticPotion {

	@Override
	protected void drink(Hero hero) {
		// curUser and curItem are stored because onSelect runs later from the picker and reads
		// them back.
		curUser = hero;
		curItem = this;
		GameScene.selectItem(itemSelector);
	}

	private final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

		@Override
		public String textPrompt() {
			return Messages.get(PotionOfMastery.class, "prompt");
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable(Item item) {
			return item instanceof Weapon || item instanceof Armor;
		}

		@Override
		public void onSelect(Item item) {
			// Cancelling the picker passes null and leaves the potion untouched; the curItem check
			// stops the effect if curItem no longer holds a PotionOfMastery.
			if (item == null || !(curItem instanceof PotionOfMastery)) return;
			Potion potion = (Potion) curItem;
			// Detaching only here, after a choice, means a cancel keeps the potion.
			potion.detach(curUser.belongings.backpack);
			potion.identify();

			item.cursed = false;
			item.identify();

			// Time is spent and the user marked busy only on a successful selection.
			curUser.spend(1f);
			curUser.busy();
			curUser.sprite.operate(curUser.pos);
			curUser.sprite.emitter().burst(Speck.factory(Speck.LIGHT), 6);
			GLog.p(Messages.get(PotionOfMastery.class, "mastered", item.name()));
			updateQuickslot();
		}
	};
}
