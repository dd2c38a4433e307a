/*
 * Test item whose clear action removes every backpack item that is not a TestItem or a TestBag. It
 * then refreshes the quickslots and logs how many entries were removed.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * Debug tool: "clear" empties the backpack of everything but the test tools and their bag.
 * Equipped items stay where they are.
 */
public class BackpackCleaner extends TestItem {

	public static final String AC_CLEAR = "clear";

	{
		image = ItemSpriteSheet.BOMB;
		defaultAction = AC_CLEAR;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_CLEAR);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_CLEAR)) {
			int removed = 0;
			// Loops over a copy, because detachAll takes items out of the backpack list being
			// walked.
			for (Item item : new ArrayList<>(hero.belongings.backpack.items)) {
				if (item instanceof TestItem || item instanceof TestBag) continue;
				item.detachAll(hero.belongings.backpack);
				// Counts entries, not quantities: a stack of 10 counts as 1.
				removed++;
			}
			// Refreshes the quickslots so slots that pointed at removed items update.
			Item.updateQuickslot();
			GLog.i(Messages.get(this, "cleared", removed));
		}
	}
}
