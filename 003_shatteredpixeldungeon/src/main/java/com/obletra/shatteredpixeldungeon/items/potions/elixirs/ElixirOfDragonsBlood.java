package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FireImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** Imbues the drinker with fire: its attacks burn, and fire no longer harms it, for a while. */
public class ElixirOfDragonsBlood extends Potion {

	{
		image = ItemSpriteSheet.ELIXIR_HOLDER;
	}

	@Override
	public void reset() {
		image = ItemSpriteSheet.ELIXIR_HOLDER;
	}

	@Override
	public void apply(Hero hero) {
		Buff.affect(hero, FireImbue.class, FireImbue.DURATION);
	}

	@Override
	public int value() {
		return 50 * quantity;
	}
}
