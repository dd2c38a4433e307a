/*
 * A berry that runs the parent berry's satisfy effect, then lengthens a time entangle buff on the
 * hero by a fixed amount.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.TimeEntangle;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class SwiftSeabuckthorn extends DungeonBerry {

	/**
	 * Amount handed to prolong on every bite, so the buff is extended by 6 rather than given a
	 * fresh set value.
	 */
	public static final float ENTANGLE_DURATION = 6f;

	{
		image = 50;
	}

	@Override
	protected void satisfy( Hero hero ) {
		super.satisfy(hero);
		Buff.prolong( hero, TimeEntangle.class, ENTANGLE_DURATION);
	}

}
