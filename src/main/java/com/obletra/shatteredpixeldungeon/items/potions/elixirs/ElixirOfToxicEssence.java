package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ToxicImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/** Imbues the drinker with poison: it exudes toxic gas and is immune to it, for a while. */
public class ElixirOfToxicEssence extends Elixir {

	@Override
	public void apply(Hero hero) {
		Buff.affect(hero, ToxicImbue.class, ToxicImbue.DURATION);
	}
}
