package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.items.potions.BrewedPotion;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** An elixir: a brewed potion meant for drinking, shown with the elixir sprite. */
public abstract class Elixir extends BrewedPotion {

	{
		image = ItemSpriteSheet.ELIXIR_HOLDER;
	}

	@Override
	public int value() {
		return 50 * quantity;
	}
}
