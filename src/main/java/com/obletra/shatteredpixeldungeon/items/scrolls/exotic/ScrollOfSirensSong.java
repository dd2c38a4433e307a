/*
 * Gives every enemy mob in the hero's field of view a Charm buff lasting DURATION (15), then logs
 * one message.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Charm;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** A song that charms every enemy in sight, so none will attack the reader for a while. */
public class ScrollOfSirensSong extends ExoticScroll {

	public static final float DURATION = 15f;

	@Override
	public void doRead() {
		read();
		for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (mob.alignment == Char.Alignment.ENEMY && Dungeon.level.heroFOV[mob.pos]) {
				// Each charm's object field is set to the reader's id, the same pattern the terror
				// scroll uses.
				Buff.affect(mob, Charm.class, DURATION).object = curUser.id();
			}
		}
		GLog.i(Messages.get(this, "sooth"));
		readAnimation();
	}
}
