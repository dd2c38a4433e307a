/*
 * Reading uses up the scroll, then makes every living character on a cell the hero can see drowsy,
 * before the reading time is spent.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Drowsy;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Everyone in sight, the reader included, grows drowsy. */
public class ScrollOfLullaby extends Scroll {

	@Override
	public void doRead() {
		read();
		for (Char ch : Actor.chars()) {
			// Dead characters and those outside the hero's field of view are left alone.
			if (ch.isAlive() && Dungeon.level.heroFOV[ch.pos]) {
				Buff.affect(ch, Drowsy.class);
			}
		}
		GLog.i(Messages.get(this, "sooth"));
		// This comes last, after the effect, so relics hear of the read only once the scroll has
		// taken effect.
		readAnimation();
	}
}
