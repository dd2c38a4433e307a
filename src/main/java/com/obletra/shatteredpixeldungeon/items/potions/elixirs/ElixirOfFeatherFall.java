package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** While its buff lasts, the next fall into a chasm or pit lands softly. */
public class ElixirOfFeatherFall extends Elixir {

	@Override
	public void apply(Hero hero) {
		Buff.prolong(hero, FeatherBuff.class, FeatherBuff.DURATION);
		GLog.p(Messages.get(this, "light"));
	}

	@Override
	public int value() {
		return 40 * quantity;
	}

	public static class FeatherBuff extends FlavourBuff {

		public static final float DURATION = 50f;

		{
			type = buffType.POSITIVE;
		}

		/** A fall was softened: the feather is spent. */
		public void processFall() {
			detach();
		}
	}
}
