package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;

public class PotionOfLiquidFlame extends Potion {

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		// Sets the cell and its open neighbours alight.
		seedAround(cell, 2, Fire.class);
	}
}
