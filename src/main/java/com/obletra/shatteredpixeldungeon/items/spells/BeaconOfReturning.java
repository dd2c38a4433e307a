/*
 * Scans the entrance and its NEIGHBOURS9 offsets for the first in-bounds passable cell that is
 * empty or already holds the caster. There it calls spent, moves the caster with the teleport
 * effect and occupies the cell; with no such cell it only warns.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.PathFinder;

/** Returns the caster to the floor's entrance. */
public class BeaconOfReturning extends Spell {

	@Override
	protected void onCast(Hero hero) {
		int entrance = Dungeon.level.entrance();
		for (int offset : PathFinder.NEIGHBOURS9) {
			int c = entrance + offset;
			// Unlike the passage scroll, a cell holding the caster still counts, so a caster
			// standing beside the entrance can return.
			if (c >= 0 && c < Dungeon.level.length() && Dungeon.level.passable[c]
					&& (Actor.findChar(c) == null || Actor.findChar(c) == hero)) {
				spent(hero);
				ScrollOfTeleportation.appear(hero, c);
				Dungeon.level.occupyCell(hero);
				GLog.i(Messages.get(this, "returned"));
				return;
			}
		}
		GLog.w(Messages.get(this, "no_room"));
	}
}
