/*
 * Swaps a potion, scroll, runestone or seed for a random item from the same generator category but
 * of a different class. usableOnItem limits which items can be chosen. onItemSelected maps the
 * chosen item to its category, draws replacements, and removes the original only once a different
 * one has been drawn.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.stones.Runestone;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Turns one chosen potion, scroll, runestone or seed into a different one of the same kind. */
public class Recycle extends InventorySpell {

	@Override
	protected boolean usableOnItem(Item item) {
		return item instanceof Potion || item instanceof Scroll || item instanceof Runestone
				|| item instanceof Plant.Seed;
	}

	@Override
	protected boolean onItemSelected(Item item) {
		Generator.Category cat = item instanceof Potion ? Generator.Category.POTION
				: item instanceof Scroll ? Generator.Category.SCROLL
				: item instanceof Runestone ? Generator.Category.STONE
				: Generator.Category.SEED;
		Item result = null;
		// Makes at most 20 draws and stops at the first whose class differs. If all 20 match, as
		// in a category holding only that class, the check below rejects the result.
		for (int i = 0; i < 20 && (result == null || result.getClass() == item.getClass()); i++) {
			result = Generator.random(cat);
		}
		// Returning false leaves the chosen item untouched.
		if (result == null || result.getClass() == item.getClass()) {
			return false;
		}
		// Detaching comes only after a valid draw, so a failed recycle costs nothing.
		item.detach(curUser.belongings.backpack);
		if (!result.collect()) {
			// If the pack cannot take the new item, it falls at the caster's feet.
			Dungeon.level.drop(result, curUser.pos).sprite.drop();
		}
		GLog.p(Messages.get(this, "recycled", result.name()));
		return true;
	}
}
