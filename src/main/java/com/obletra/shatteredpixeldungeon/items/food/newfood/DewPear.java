/*
 * Berry that restores a berry's hunger and then calls ResistBuff.gain with 1 for the hero.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ResistBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class DewPear extends DungeonBerry {

	{
		image = 55;
	}

	public DewPear() {
		super();
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		ResistBuff.gain(hero, 1);
	}
}
