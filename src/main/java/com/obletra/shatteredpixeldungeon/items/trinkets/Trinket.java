package com.obletra.shatteredpixeldungeon.items.trinkets;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A trinket: works simply by being carried. Its effect grows with its level (0 to 3); a trinket
 * not carried counts as level -1, meaning no effect.
 */
public abstract class Trinket extends Item {

	public static final int MAX_LEVEL = 3;

	{
		image = ItemSpriteSheet.TRINKET_HOLDER;
		levelKnown = true;
		unique = true;
	}

	@Override
	public boolean isUpgradable() {
		return level() < MAX_LEVEL;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 20 * (level() + 1);
	}
}
