/*
 * Checks the targeted cell for a trap that is both visible and active. If one is there, the spell
 * marks it inactive and reclaimed, disarms it on the level and returns true; otherwise it warns
 * and returns false.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Disarms a visible trap and takes it apart safely. */
public class ReclaimTrap extends TargetedSpell {

	@Override
	protected boolean affectTarget(Hero hero, int cell) {
		Trap trap = Dungeon.level.traps.get(cell);
		if (trap == null || !trap.visible || !trap.active) {
			GLog.w(Messages.get(this, "no_trap"));
			return false;
		}
		trap.active = false;
		trap.reclaimed = true;
		Dungeon.level.disarmTrap(cell);
		GLog.p(Messages.get(this, "reclaimed"));
		return true;
	}
}
