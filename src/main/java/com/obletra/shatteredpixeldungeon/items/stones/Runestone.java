package com.obletra.shatteredpixeldungeon.items.stones;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;

/** A runestone: thrown, it activates where it lands (unless it falls into a pit or well). */
public abstract class Runestone extends Item {

	{
		stackable = true;
		defaultAction = AC_THROW;
	}

	@Override
	protected void onThrow(int cell) {
		if (Dungeon.level.pit[cell]) {
			super.onThrow(cell);
		} else {
			Dungeon.level.pressCell(cell);
			activate(cell);
		}
	}

	protected abstract void activate(int cell);

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 15 * quantity;
	}
}
