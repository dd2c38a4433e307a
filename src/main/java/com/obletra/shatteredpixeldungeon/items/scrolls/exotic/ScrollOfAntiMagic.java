package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Shuts magic out: the reader becomes immune to magic (and loses its own) for a while. */
public class ScrollOfAntiMagic extends ExoticScroll {

	public static final float DURATION = 20f;

	@Override
	public void doRead() {
		read();
		Buff.affect(curUser, MagicImmune.class, DURATION);
		GLog.i(Messages.get(this, "no_magic"));
		readAnimation();
	}
}
