/*
 * One of the twin clock tower bosses. It deals piercing hits of 16–25, prefers cells in the right
 * airspace and hovers at x 16.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.PenNibSpiritSprite;
import com.watabou.utils.Random;

public class PenNibSpirit extends ClockTowerTwinBoss {

	{
		spriteClass = PenNibSpiritSprite.class;
		mobDamageType = "PIERCE_TYPE";
		// damageRoll is overridden below
	}

	@Override
	protected boolean isPreferredAirspace(ClockTowerBossLevel level, int cell) {
		return level.isRightAirspace(cell);
	}

	@Override
	protected int preferredHoverX() {
		return 16;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(16, 25);
	}
}
