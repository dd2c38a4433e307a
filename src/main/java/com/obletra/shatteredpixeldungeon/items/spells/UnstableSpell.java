package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.scrolls.InventoryScroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;

/** A volatile spell: casting it releases the effect of a random scroll (one that needs no item). */
public class UnstableSpell extends Spell {

	@Override
	protected void onCast(Hero hero) {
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
