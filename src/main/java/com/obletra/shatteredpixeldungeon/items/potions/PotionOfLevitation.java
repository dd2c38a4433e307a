/*
 * Drinking identifies the potion and lets the hero levitate for DURATION, 20 turns. Shattering
 * identifies it only when seen and leaves a ConfusionGas cloud scaled by gasMultiplier.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ConfusionGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class PotionOfLevitation extends Potion {

	public static final float DURATION = 20f;

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		// A throw outside the hero's view identifies nothing. The gas amount is round(1000 ×
		// multiplier): 1000 with no hero, since gasMultiplier then returns 1, and 1500 at a
		// multiplier of 1.5.
		if (Dungeon.level.heroFOV[cell]) identify();
		// Spilled, it turns into a dizzying vapour.
		GameScene.add(Blob.seed(cell, Math.round(1000 * gasMultiplier()), ConfusionGas.class));
	}

	@Override
	public void apply(Hero hero) {
		identify();
		Buff.affect(hero, Levitation.class, DURATION);
		GLog.i(Messages.get(this, "float"));
	}
}
