/*
 * Gives a Dread buff to every enemy mob in the hero's field of view, skipping any mob with the
 * boss property. It then logs one message no matter how many mobs were affected.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Fills every enemy in sight with dread: they flee, and leave the floor if they get away. */
public class ScrollOfDread extends ExoticScroll {

	@Override
	public void doRead() {
		read();
		for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
			// Mobs with the BOSS property never receive Dread from this scroll, even when they are
			// visible enemies.
			if (mob.alignment == Char.Alignment.ENEMY && Dungeon.level.heroFOV[mob.pos]
					&& !Char.hasProp(mob, Char.Property.BOSS)) {
				Buff.affect(mob, Dread.class);
			}
		}
		GLog.i(Messages.get(this, "cause"));
		readAnimation();
	}
}
