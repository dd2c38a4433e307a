/*
 * Single-use remains: the USE action, also the default, plays the operate animation, runs the
 * subclass's doEffect, spends one turn and then detaches the item from the backpack.
 */
package com.obletra.shatteredpixeldungeon.items.remains;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;

import java.util.ArrayList;

/** Something left behind by a fallen hero: used once for its effect. */
public abstract class RemainsItem extends Item {

	public static final String AC_USE = "USE";

	{
		bones = false;
		defaultAction = AC_USE;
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
			hero.sprite.operate(hero.pos);
			doEffect(hero);
			hero.spendAndNext(1f);
			// Detaching comes after doEffect, so the effect runs while the item is still held.
			detach(hero.belongings.backpack);
		}
	}

	protected abstract void doEffect(Hero hero);

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		// Flat price that ignores quantity, unlike the stackable quest items.
		return 50;
	}
}
