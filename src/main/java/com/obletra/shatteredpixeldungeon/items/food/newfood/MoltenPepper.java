/*
 * Berry that restores no hunger. Its satisfy does not call super, so the zero energy is never
 * used. Instead it passes -HUNGER_COST to the hero's Hunger buff, if present. It extends an
 * existing WarmBelly by 3 turns or creates one set to 3, and prolongs IceResistBuff to 3.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.IceResistBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class MoltenPepper extends DungeonBerry {

	public static final float HUNGER_COST = 10f;

	public static final float WARM_TURNS = 3f;

	{
		image = 49;
		energy = 0f;
	}

	public MoltenPepper() {
		super();
	}

	@Override
	protected void satisfy(Hero hero) {
		Hunger hunger = hero.buff(Hunger.class);
		// With no Hunger buff, this step is skipped and no Hunger buff is created.
		if (hunger != null) hunger.affectHunger(-HUNGER_COST);

		WarmBelly warm = hero.buff(WarmBelly.class);
		// An existing WarmBelly is extended rather than replaced.
		if (warm != null) warm.prolong(WARM_TURNS);
		else Buff.affect(hero, WarmBelly.class).set(WARM_TURNS);

		Buff.prolong(hero, IceResistBuff.class, WARM_TURNS);
	}
}
