/*
 * Drinking adds 1 STR and sets the HTBoost amount, then asks the hero to recompute HT. The boost
 * amount is saved and restored with the buff.
 */
package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/** Permanent strength and a lasting boost to max HP. */
public class ElixirOfMight extends Elixir {

	{
		unique = true;
	}

	@Override
	public void apply(Hero hero) {
		hero.STR++;
		// reset runs before updateHT, so the recalculation sees the new boost.
		Buff.affect(hero, HTBoost.class).reset();
		hero.updateHT(true);
		hero.sprite.showStatus(CharSprite.POSITIVE, Messages.get(this, "msg", 1));
		GLog.p(Messages.get(this, "msg_2"));
	}

	/** Extra max HP of max(HT/5, 5), fixed when the elixir is drunk; Hero.updateHT adds it. */
	public static class HTBoost extends Buff {

		{
			type = buffType.POSITIVE;
		}

		private int boost;

		public void reset() {
			// Subtracts the current boost first, so a repeat drink is based on HT without the old
			// bonus. E.g. a first drink at HT 50 with boost 0 gives 10; a later drink at HT 60
			// with boost 10 gives (60 − 10) / 5 = 10; HT 20 gives max(4, 5) = 5.
			boost = Math.max((target.HT - boost) / 5, 5);
		}

		public int boost() {
			return boost;
		}

		private static final String BOOST = "boost";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(BOOST, boost);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			boost = bundle.getInt(BOOST);
		}
	}
}
