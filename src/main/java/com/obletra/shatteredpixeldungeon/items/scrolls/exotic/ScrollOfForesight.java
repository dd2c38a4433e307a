package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Foresight;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** For a long while the reader senses the layout and secrets around it. */
public class ScrollOfForesight extends ExoticScroll {

	public static final float DURATION = 250f;

	@Override
	public void doRead() {
		read();
		Buff.affect(curUser, Foresight.class, DURATION);
		GLog.i(Messages.get(this, "foresight"));
		readAnimation();
	}
}
