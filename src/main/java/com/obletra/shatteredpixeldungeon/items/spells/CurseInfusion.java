package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Binds a curse into one chosen weapon, armour or wand, and the dark power raises its level by one. */
public class CurseInfusion extends InventorySpell {

	@Override
	protected boolean usableOnItem(Item item) {
		return item instanceof Weapon || item instanceof Armor || item instanceof Wand;
	}

	@Override
	protected boolean onItemSelected(Item item) {
		item.cursed = true;
		item.cursedKnown = true;
		item.upgrade();
		GLog.w(Messages.get(this, "cursed", item.name()));
		return true;
	}
}
