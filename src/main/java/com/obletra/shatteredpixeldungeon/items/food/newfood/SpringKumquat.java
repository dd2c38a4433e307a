/*
 * A berry that, after the parent berry's usual satisfy effect, applies a rebirth buff to the hero
 * and sets it to a fixed duration.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.RebirthBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class SpringKumquat extends DungeonBerry {
	/**
	 * Passed to the rebirth buff's set call each time the fruit is eaten; public and static, so it
	 * is readable without an instance.
	 */
	public static final float REBIRTH_DURATION = 10f;

	{
		image = 51;
	}

	@Override
	protected void satisfy( Hero hero ) {
		super.satisfy(hero);
		Buff.affect( hero, RebirthBuff.class ).set(REBIRTH_DURATION);
	}

}
