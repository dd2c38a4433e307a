/*
 * Defines the twin boss that keeps to the level's left airspace, hovers toward column 6, deals
 * slashing damage and rolls 14 to 22.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.DraftPaperSpiritSprite;
import com.watabou.utils.Random;

public class DraftPaperSpirit extends ClockTowerTwinBoss {

	{
		spriteClass = DraftPaperSpiritSprite.class;
		mobDamageType = "SLASH_TYPE";
	}

	@Override
	protected boolean isPreferredAirspace(ClockTowerBossLevel level, int cell) {
		return level.isLeftAirspace(cell);
	}

	@Override
	protected int preferredHoverX() { return 6; }

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(14, 22);
	}
}
