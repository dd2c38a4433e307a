package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.InventoryScroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

import java.util.ArrayList;

/** A volatile spell: casting it releases the effect of a random scroll (one that needs no item). */
public class UnstableSpell extends Item {

	public static final String AC_CAST = "CAST";

	{
		image = ItemSpriteSheet.SPELL_HOLDER;
		stackable = true;
		defaultAction = AC_CAST;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_CAST);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_CAST)) {
			detach(hero.belongings.backpack);
			// Scrolls that wait for an item to be picked could be kept by cancelling, so they are
			// not drawn.
			Scroll s;
			do {
				s = (Scroll) Generator.random(Generator.Category.SCROLL);
			} while (s instanceof InventoryScroll);
			s.anonymize();
			// The released scroll is read as if it had been in the pack: put it there first.
			s.collect(hero.belongings.backpack);
			curItem = s;
			s.doRead();
			updateQuickslot();
		}
	}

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
		return 40 * quantity;
	}
}
