/*
 * Drinking attaches AquaHealing with a pool of round(1.5 × HT). Each turn the buff heals from that
 * pool only while its target is hurt and stands in water without flying. It detaches once the pool
 * is spent and saves the remaining pool with the game.
 */
package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.watabou.utils.Bundle;

/** Heals the drinker while standing in water, from a pool of healing. */
public class ElixirOfAquaticRejuvenation extends Elixir {

	@Override
	public void apply(Hero hero) {
		// E.g. HT 40 gives a pool of round(60.0) = 60.
		Buff.affect(hero, AquaHealing.class).set(Math.round(hero.HT * 1.5f));
	}

	@Override
	public int value() {
		return 40 * quantity;
	}

	public static class AquaHealing extends Buff {

		{
			type = buffType.POSITIVE;
		}

		/**
		 * Healing still owed; it only shrinks when healing is actually applied.
		 */
		private int left;

		public void set(int amount) {
			// Drinking again never lowers the pool: it keeps the larger of the old and new
			// amounts.
			if (amount > left) left = amount;
		}

		@Override
		public boolean act() {
			// Heals max(1, HT/50) per turn while standing in water and not flying.
			if (!target.flying && Dungeon.level.water[target.pos] && target.HP < target.HT) {
				// E.g. HT 120 gives 2.4, rounded to 2; HT 30 gives 0.6, rounded to 1; the max
				// keeps every heal at least 1.
				int heal = Math.max(1, Math.round(target.HT / 50f));
				// Caps the heal by both the remaining pool and the missing HP, so HP never passes
				// HT and left never drops below zero.
				heal = Math.min(heal, Math.min(left, target.HT - target.HP));
				target.HP += heal;
				left -= heal;
			}
			// Out of water the pool is kept and the buff waits a TICK; it ends only once the pool
			// is used up.
			if (left <= 0) {
				detach();
			} else {
				spend(TICK);
			}
			return true;
		}

		private static final String LEFT = "left";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(LEFT, left);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			left = bundle.getInt(LEFT);
		}
	}
}
