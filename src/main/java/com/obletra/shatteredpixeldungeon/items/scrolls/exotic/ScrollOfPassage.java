/*
 * Looks through the PathFinder.NEIGHBOURS9 offsets around the level's entrance for the first
 * passable cell with no character on it. The reader is moved there with the teleport effect and
 * occupies the cell; a warning is logged when no cell qualifies.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.PathFinder;

/** Carries the reader back to the floor's entrance. */
public class ScrollOfPassage extends ExoticScroll {

	@Override
	public void doRead() {
		read();
		int target = -1;
		int entrance = Dungeon.level.entrance();
		for (int offset : PathFinder.NEIGHBOURS9) {
			int c = entrance + offset;
			// Bounds are checked because entrance plus an offset can fall outside the cell array.
			// A cell holding any character, the reader included, is rejected.
			if (c >= 0 && c < Dungeon.level.length() && Dungeon.level.passable[c] && Actor.findChar(c) == null) {
				target = c;
				break;
			}
		}
		if (target == -1) {
			GLog.w(Messages.get(this, "no_tele"));
		} else {
			ScrollOfTeleportation.appear(curUser, target);
			Dungeon.level.occupyCell(curUser);
			GLog.i(Messages.get(this, "passage"));
		}
		readAnimation();
	}
}
