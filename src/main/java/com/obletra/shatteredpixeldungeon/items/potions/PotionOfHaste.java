/*
 * Drinking identifies the potion, logs a warning-style message and gives the hero Haste through
 * Buff.prolong for DURATION, 20 turns.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class PotionOfHaste extends Potion {

	public static final float DURATION = 20f;

	@Override
	public void apply(Hero hero) {
		identify();
		GLog.w(Messages.get(this, "energetic"));
		Buff.prolong(hero, Haste.class, DURATION);
	}
}
