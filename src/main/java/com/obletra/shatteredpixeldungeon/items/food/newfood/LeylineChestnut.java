/*
 * Berry that restores a berry's hunger and then prolongs DisplacementImmunity on the hero to 10
 * turns.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DisplacementImmunity;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class LeylineChestnut extends DungeonBerry {

	{
		image = 56;
	}

	public LeylineChestnut() {
		super();
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		com.obletra.shatteredpixeldungeon.actors.buffs.Buff.prolong(
				hero, DisplacementImmunity.class, 10f);
	}
}
