/*
 * Lets the reader pick an unequipped, non-unique weapon, armour, ring, artifact, potion or scroll,
 * and replaces it with a randomly generated item of the same category but a different class.
 * changeItem draws the replacement, retrying up to 20 times, and for equipment copies the old
 * level, curse and level-known state onto it. onItemSelected then removes either one unit or the
 * whole item from the backpack and collects the result.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Turns one chosen item into a different item of the same kind. Equipment keeps its level and
 * curse state.
 */
public class ScrollOfTransmutation extends InventoryScroll {

	@Override
	protected boolean usableOnItem(Item item) {
		return (item instanceof Weapon || item instanceof Armor || item instanceof Ring
				|| item instanceof Artifact || item instanceof Potion || item instanceof Scroll)
				&& !item.isEquipped(curUser) && !item.unique;
	}

	@Override
	protected void onItemSelected(Item item) {
		Item result = changeItem(item);
		if (result == null) {
			GLog.n(Messages.get(this, "nothing"));
			return;
		}
		// A stack larger than one loses a single unit; a single or unstackable item is removed
		// whole.
		if (item.quantity() > 1 && item.stackable) {
			item.detach(curUser.belongings.backpack);
		} else {
			item.detachAll(curUser.belongings.backpack);
		}
		// When collect fails, the new item is dropped on the reader's cell instead of being lost.
		if (!result.collect()) {
			Dungeon.level.drop(result, curUser.pos).sprite.drop();
		}
		curUser.sprite.emitter().burst(Speck.factory(Speck.LIGHT), 10);
		GLog.p(Messages.get(this, "morph"));
	}

	/** A different item of the same kind, or null if none can be drawn. */
	public static Item changeItem(Item item) {
		Item n = null;
		for (int tries = 0; tries < 20; tries++) {
			if (item instanceof Weapon) n = Generator.randomWeapon();
			else if (item instanceof Armor) n = Generator.randomArmor();
			else if (item instanceof Ring) n = Generator.random(Generator.Category.RING);
			else if (item instanceof Artifact) n = Generator.randomArtifact();
			else if (item instanceof Potion) n = Generator.random(Generator.Category.POTION);
			else if (item instanceof Scroll) n = Generator.random(Generator.Category.SCROLL);
			if (n != null && n.getClass() != item.getClass()) break;
			// Clearing n here means a loop that ends without a break returns null; an item
			// matching no category also ends as null.
			n = null;
		}
		if (n == null) return null;
		if (!(item instanceof Potion || item instanceof Scroll)) {
			// Equipment is reset to level 0 and then upgraded by the old level floored at 0; e.g.
			// an old +3 item gives a +3 result, while a -2 item gives +0.
			n.level(0);
			n.upgrade(Math.max(0, item.level()));
			n.cursed = item.cursed;
			n.cursedKnown = item.cursedKnown;
			n.levelKnown = item.levelKnown;
		}
		return n;
	}

	@Override
	public int value() {
		return isKnown() ? 50 * quantity : super.value();
	}
}
