/*
 * Reading uses up the scroll and gives the reader a Recharging buff lasting BUFF_DURATION, with a
 * light burst and a message.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Wands recharge four times as fast for a while. */
public class ScrollOfRecharging extends Scroll {

	public static final float BUFF_DURATION = 30f;

	@Override
	public void doRead() {
		// read() comes first, so the scroll is used up and identified before the buff lands.
		read();
		Buff.prolong(curUser, Recharging.class, BUFF_DURATION);
		curUser.sprite.emitter().burst(Speck.factory(Speck.LIGHT), 6);
		GLog.i(Messages.get(this, "surge"));
		readAnimation();
	}
}
