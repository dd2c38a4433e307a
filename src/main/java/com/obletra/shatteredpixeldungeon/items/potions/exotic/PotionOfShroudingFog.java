/*
 * When shattered, it seeds a smoke screen on the cell, and it identifies itself only if the hero
 * can see that cell.
 */
package com.obletra.shatteredpixeldungeon.items.potions.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.SmokeScreen;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/** Shatters into a cloud of thick smoke that blocks sight. */
public class PotionOfShroudingFog extends ExoticPotion {

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		// The volume is 1000 scaled by gasMultiplier and rounded, so a multiplier of 0.75 seeds
		// 750.
		GameScene.add(Blob.seed(cell, Math.round(1000 * gasMultiplier()), SmokeScreen.class));
	}
}
