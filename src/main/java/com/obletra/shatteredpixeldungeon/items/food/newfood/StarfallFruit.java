/*
 * A berry that runs the parent berry's satisfy effect, then adds a star shelter buff to the hero
 * without setting any duration here.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StarShelter;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class StarfallFruit extends DungeonBerry {
	{
		image = 57;
	}

	@Override
	protected void satisfy( Hero hero ) {
		super.satisfy(hero);
		Buff.affect( hero, StarShelter.class);
	}
}
