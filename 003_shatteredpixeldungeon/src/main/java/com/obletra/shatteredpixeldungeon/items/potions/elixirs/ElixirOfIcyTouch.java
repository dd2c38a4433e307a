package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** Imbues the drinker with frost: its attacks chill its foes, for a while. */
public class ElixirOfIcyTouch extends Potion {

	{
		image = ItemSpriteSheet.ELIXIR_HOLDER;
	}

	@Override
	public void reset() {
		image = ItemSpriteSheet.ELIXIR_HOLDER;
	}

	@Override
	public void apply(Hero hero) {
		Buff.affect(hero, FrostImbue.class, FrostImbue.DURATION);
	}

	@Override
	public int value() {
		return 50 * quantity;
	}
}
