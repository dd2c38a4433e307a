/*
 * Lets the caster pick any potion, scroll or runestone. One unit of it is removed from the
 * backpack and its energy, plus any relic bonus, is added to the dungeon's energy pool.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.stones.Runestone;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Dissolves one chosen potion, scroll or runestone into alchemical energy. */
public class Alchemize extends InventorySpell {

	@Override
	protected boolean usableOnItem(Item item) {
		return item instanceof Potion || item instanceof Scroll || item instanceof Runestone;
	}

	@Override
	protected boolean onItemSelected(Item item) {
		// A potion yields its energyVal divided by its quantity, anything else a flat 4; e.g. a
		// stack of 3 with energyVal 12 gives 4. Math.max keeps a zero quantity from dividing by
		// zero.
		int energy = item instanceof Potion ? ((Potion) item).energyVal() / Math.max(1, item.quantity()) : 4;
		// Relics such as the mortar add to every alchemical conversion.
		energy += RelicHooks.alchemyEnergyBonus(curUser);
		item.detach(curUser.belongings.backpack);
		Dungeon.energy += energy;
		GLog.p(Messages.get(this, "energy", energy));
		return true;
	}
}
