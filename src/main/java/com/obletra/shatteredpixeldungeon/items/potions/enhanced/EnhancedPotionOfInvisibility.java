package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** The drinker walks in shadow: invisible, and able to pass where shadow walk allows. */
public class EnhancedPotionOfInvisibility extends EnhancedPotion {

	@Override
	public void apply(Hero hero) {
		identify();
		Buff.affect(hero, ShadowWalk.class, ShadowWalk.DURATION);
		GLog.i(Messages.get(this, "invisible"));
	}
}
