package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ToxicImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** Imbues the drinker with poison: it exudes toxic gas and is immune to it, for a while. */
public class ElixirOfToxicEssence extends Potion {

	{
		image = ItemSpriteSheet.ELIXIR_HOLDER;
	}

	@Override
	public void reset() {
		image = ItemSpriteSheet.ELIXIR_HOLDER;
	}

	@Override
	public void apply(Hero hero) {
		Buff.affect(hero, ToxicImbue.class, ToxicImbue.DURATION);
	}

	@Override
	public int value() {
		return 50 * quantity;
	}
}
