/*
 * Berry that restores a berry's hunger, removes Burning and grants a FrostBarrier whose size grows
 * with dungeon depth.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FrostBarrier;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;

public class FrostPlum extends DungeonBerry {

	{
		image = 52;
	}

	public FrostPlum() {
		super();
	}

	/**
	 * Integer math: depth 4 gives 12/5 = 2, and depth 1 gives 3/5 = 0. The max keeps the result
	 * from going negative.
	 */
	public static int frostShieldAmount(int depth) {
		return Math.max(0, 3 * depth / 5);
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		// Burning is removed even when the depth is too shallow to give any shield.
		com.obletra.shatteredpixeldungeon.actors.buffs.Buff.detach(hero, Burning.class);
		int shield = frostShieldAmount(Dungeon.depth);
		if (shield > 0) {
			FrostBarrier.affect(hero, shield);
		}
	}
}
