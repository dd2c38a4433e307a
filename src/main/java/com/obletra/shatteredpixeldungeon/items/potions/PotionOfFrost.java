/*
 * Shattering identifies the potion if the hero sees the cell, then seeds Freezing through
 * seedAround. Drinking uses Potion's apply, which shatters it on the hero's own cell.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;

public class PotionOfFrost extends Potion {

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		// Freezes the cell and its open neighbours.
		seedAround(cell, 10, Freezing.class);
	}
}
