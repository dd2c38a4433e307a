/*
 * Shattering identifies the potion when the hero sees the cell and plays the toxic burst. It then
 * seeds ToxicGas at round(2000 × gasMultiplier()), twice the regular potion's base of 1000.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/** Releases twice the toxic gas of the regular potion. */
public class EnhancedPotionOfToxicGas extends EnhancedPotion {

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		EnhancedPotionVfx.playToxicGasShatter(cell);
		GameScene.add(Blob.seed(cell, Math.round(2000 * gasMultiplier()), ToxicGas.class));
	}
}
