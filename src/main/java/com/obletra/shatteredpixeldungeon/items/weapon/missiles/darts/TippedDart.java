package com.obletra.shatteredpixeldungeon.items.weapon.missiles.darts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;

/**
 * A dart tipped with a plant's effect. The tip wears off with use; when the dart breaks, a plain
 * dart is left behind.
 */
public abstract class TippedDart extends Dart {

	{
		tier = 2;

		//so that slightly more than 1.5x durability is needed for 2 uses
		baseUses = 0.65f;
	}

	@Override
	protected void rangedHit(com.obletra.shatteredpixeldungeon.actors.Char enemy, int cell) {
		super.rangedHit(enemy, cell);

		//a broken tipped dart leaves a plain dart behind
		if (durability <= 0) {
			Dungeon.level.drop(new Dart(), cell).sprite.drop();
		}
	}

	@Override
	public float durabilityPerUse() {
		return MissileWeapon.MAX_DURABILITY / (baseUses * (level() + 1));
	}

	@Override
	public int value() {
		//value of regular dart plus half of the seed
		return 8 * quantity;
	}
}
