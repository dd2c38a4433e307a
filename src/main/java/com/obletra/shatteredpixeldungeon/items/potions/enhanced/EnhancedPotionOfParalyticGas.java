/*
 * Shattering identifies the potion only if the hero sees the cell and plays the pheromone effect.
 * It then seeds PheromoneGas at round(1000 × gasMultiplier()), the same volume the regular
 * paralytic potion releases.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.PheromoneGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/** Releases a pheromone gas that terrifies the enemies inside it. */
public class EnhancedPotionOfParalyticGas extends EnhancedPotion {

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		EnhancedPotionVfx.playPheromoneShatter(cell);
		GameScene.add(Blob.seed(cell, Math.round(1000 * gasMultiplier()), PheromoneGas.class));
	}
}
