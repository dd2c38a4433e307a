/*
 * Makes every enemy mob on the level, not only those in sight, aggro on the reader and be beckoned
 * to the reader's cell, then plays the challenge sound and logs a warning.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/** A challenge every enemy on the floor answers: all of them hunt the reader at once. */
public class ScrollOfChallenge extends ExoticScroll {

	@Override
	public void doRead() {
		read();
		for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (mob.alignment == Char.Alignment.ENEMY) {
				// Both calls are made for each enemy, and beckon receives the reader's position at
				// the moment of reading.
				mob.aggro(curUser);
				mob.beckon(curUser.pos);
			}
		}
		Sample.INSTANCE.play(Assets.Sounds.CHALLENGE);
		GLog.w(Messages.get(this, "challenge"));
		readAnimation();
	}
}
