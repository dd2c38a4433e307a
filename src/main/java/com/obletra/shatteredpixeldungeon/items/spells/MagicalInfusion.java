/*
 * Upgrades an upgradable item the caster picks, clears its curse and marks the curse as known. It
 * returns true so the inventory selector spends the spell; each copy is valued at 60.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Upgrades one chosen item by one level and lifts its curse. */
public class MagicalInfusion extends InventorySpell {

	@Override
	protected boolean usableOnItem(Item item) {
		return item.isUpgradable();
	}

	@Override
	protected boolean onItemSelected(Item item) {
		item.upgrade();
		item.cursed = false;
		item.cursedKnown = true;
		curUser.sprite.emitter().start(Speck.factory(Speck.STAR), 0.2f, 3);
		GLog.p(Messages.get(this, "infuse", item.name()));
		return true;
	}

	@Override
	public int value() {
		return 60 * quantity;
	}
}
