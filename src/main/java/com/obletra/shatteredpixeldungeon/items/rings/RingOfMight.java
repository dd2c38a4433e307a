package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;

/**
 * Adds one point of strength per bonus level (counted by the hero's strength) and raises max HP by 3.5% per bonus level,
 * compounding. Equipping or removing it refreshes the wearer's max HP.
 */
public class RingOfMight extends Ring {

	@Override
	protected RingBuff buff() {
		return new Might();
	}

	@Override
	public boolean doEquip(Hero hero) {
		if (super.doEquip(hero)) {
			hero.updateHT(false);
			return true;
		}
		return false;
	}

	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		if (super.doUnequip(hero, collect, single)) {
			hero.updateHT(false);
			return true;
		}
		return false;
	}

	@Override
	public Item upgrade() {
		super.upgrade();
		if (buff != null && buff.target instanceof Hero) {
			((Hero) buff.target).updateHT(false);
		}
		return this;
	}

	public static float HTMultiplier(Char target) {
		return (float) Math.pow(1.035, getBuffedBonus(target, Might.class));
	}

	public class Might extends RingBuff {
	}
}
