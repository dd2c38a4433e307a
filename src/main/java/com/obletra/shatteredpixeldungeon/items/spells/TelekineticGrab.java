/*
 * Fires a bolt from the hero toward the chosen cell. It stops at that cell, at the first character
 * or at a solid cell. The items of a plain heap lying there go into the pack one by one. A
 * missing, empty or non-HEAP pile returns false, so the spell is kept.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Pulls the items lying where the bolt lands into the caster's pack, as far as they fit. */
public class TelekineticGrab extends TargetedSpell {

	@Override
	protected boolean affectTarget(Hero hero, int cell) {
		int target = new Ballistica(hero.pos, cell, Ballistica.STOP_TARGET | Ballistica.STOP_CHARS | Ballistica.STOP_SOLID).collisionPos;
		Heap heap = Dungeon.level.heaps.get(target);
		if (heap == null || heap.type != Heap.Type.HEAP || heap.isEmpty()) {
			GLog.w(Messages.get(this, "no_target"));
			return false;
		}
		while (!heap.isEmpty()) {
			Item item = heap.peek();
			// The item is collected before it leaves the heap, so one that doesn't fit stays on
			// the floor and stops the loop.
			if (!item.collect()) {
				GLog.w(Messages.get(this, "cant_grab"));
				break;
			}
			heap.pickUp();
			GLog.i(Messages.get(this, "grabbed", item.name()));
		}
		// Also true when nothing fit, so the spell is used up anyway.
		return true;
	}
}
