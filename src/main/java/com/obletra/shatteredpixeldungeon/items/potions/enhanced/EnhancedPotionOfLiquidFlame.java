/*
 * Shattering identifies the potion when seen and plays the explosion, then scans every cell within
 * RADIUS. Non-solid cells get fire seeded, and living characters at distance 0 or 1 take damage
 * scaled by depth.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Random;

/** Explodes: the blast hurts everything within 1 cell and sets a radius-2 area ablaze. */
public class EnhancedPotionOfLiquidFlame extends EnhancedPotion {

	public static final int RADIUS = 2;

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		EnhancedPotionVfx.playLiquidFlameExplosion(cell);

		for (int c = 0; c < Dungeon.level.length(); c++) {
			int d = Dungeon.level.distance(cell, c);
			if (d > RADIUS) continue;
			if (!Dungeon.level.solid[c]) {
				// Solid cells get no fire but are still checked for characters.
				GameScene.add(Blob.seed(c, 4, Fire.class));
			}
			Char ch = Actor.findChar(c);
			// Fire covers radius 2 but damage reaches only the inner ring, the thrower not
			// excluded; e.g. at scalingDepth 5 a hit rolls 9 to 20.
			if (d <= 1 && ch != null && ch.isAlive()) {
				ch.damage(Random.NormalIntRange(4 + Dungeon.scalingDepth(), 10 + 2 * Dungeon.scalingDepth()), this);
			}
		}
	}
}
