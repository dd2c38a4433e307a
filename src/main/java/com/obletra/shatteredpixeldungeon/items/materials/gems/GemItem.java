/*
 * A gem material that, when used, lets the hero pick a melee weapon from the backpack and spends
 * itself on that weapon if the weapon accepts it. execute records the hero and this gem in curUser
 * and curItem, then opens the item selector; the selector filters with usableOnItem and hands the
 * choice back through curItem to onItemSelected, which detaches the gem and costs one turn only
 * when applyGem reports success.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

import java.util.ArrayList;

public abstract class GemItem extends MaterialItem {

	{
		defaultAction = AC_USE;
	}

	public static final String AC_USE = "USE";

	@Override
	public Category materialCategory() {
		return Category.INORGANIC;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_USE);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);

		if (action.equals(AC_USE)) {
			// Both must be set before the selector opens, because onSelect reads curItem to find
			// which gem to apply and onItemSelected reads curUser.
			curUser = hero;
			curItem = this;
			GameScene.selectItem(itemSelector);
		}
	}

	protected boolean usableOnItem(Item item) {
		return item instanceof MeleeWeapon;
	}

	public boolean enhanceWeapon(MeleeWeapon weapon) {
		if (weapon != null) {
			return weapon.applyGem(this);
		}
		return false;
	}

	protected WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

		@Override
		public String textPrompt() {
			return Messages.get(GemItem.class, "prompt");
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
			if (curItem instanceof GemItem && item != null) {
				((GemItem) curItem).onItemSelected(item);
			}
		}
	};

	protected void onItemSelected(Item item) {
		// A gem the weapon refuses stays in the pack, and no time passes.
		if (item instanceof MeleeWeapon && enhanceWeapon((MeleeWeapon) item)) {
			detach(curUser.belongings.backpack);
			curUser.spend(1f);
			curUser.busy();
			curUser.sprite.operate(curUser.pos);
		}
	}
}
