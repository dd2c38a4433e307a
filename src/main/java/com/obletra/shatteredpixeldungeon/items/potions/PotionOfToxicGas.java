/*
 * Shattering identifies the potion only when the hero sees the cell, then seeds toxic gas there
 * with round(1000 × gasMultiplier()) volume, which is 1000 at a multiplier of 1.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

public class PotionOfToxicGas extends Potion {

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		GameScene.add(Blob.seed(cell, Math.round(1000 * gasMultiplier()), ToxicGas.class));
	}
}
