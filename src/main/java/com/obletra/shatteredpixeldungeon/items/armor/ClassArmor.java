/*
 * Class armour of tier 6 whose level and curse state are known from the start. It cannot be
 * upgraded and is worth nothing when sold. Its float charge is saved and restored with the item.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Bundle;

/**
 * The hero's class armour: it holds charge (up to 100) that the hero's armour ability spends.
 */
public class ClassArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_WARRIOR;

		levelKnown = true;
		cursedKnown = true;

		bones = false;
	}

	public float charge = 0;

	public ClassArmor() {
		// Tier 6 feeds every tier-based formula in Armor, such as DRMax and STRReq.
		super(6);
	}

	private static final String CHARGE = "charge";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(CHARGE, charge);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		charge = bundle.getFloat(CHARGE);
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public int value() {
		return 0;
	}
}
