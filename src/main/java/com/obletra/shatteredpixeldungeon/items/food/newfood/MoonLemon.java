/*
 * Berry that restores a berry's hunger and then prolongs LunarVision on the hero to 6 turns.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.LunarVision;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class MoonLemon extends DungeonBerry {

	{
		image = 59;
	}

	public MoonLemon() {
		super();
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		Buff.prolong(hero, LunarVision.class, 6f);
	}
}
