package com.obletra.shatteredpixeldungeon.items.potions;

/**
 * A potion brewed at alchemy rather than found (brews, elixirs): it has no colour of the run, is
 * always known and keeps the sprite it sets itself.
 */
public abstract class BrewedPotion extends Potion {

	@Override
	public void reset() {
	}

	@Override
	public boolean isKnown() {
		return true;
	}
}
