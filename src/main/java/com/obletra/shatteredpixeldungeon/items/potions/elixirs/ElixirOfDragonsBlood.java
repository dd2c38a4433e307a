package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FireImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/** Imbues the drinker with fire: its attacks burn, and fire no longer harms it, for a while. */
public class ElixirOfDragonsBlood extends Elixir {

	@Override
	public void apply(Hero hero) {
		Buff.affect(hero, FireImbue.class, FireImbue.DURATION);
	}
}
