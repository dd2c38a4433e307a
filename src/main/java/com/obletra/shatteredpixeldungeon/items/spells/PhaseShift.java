/*
 * Finds the character on the targeted cell, or the first one the bolt meets on its way, and
 * teleports it to a random respawn cell. An empty target or an immovable character only logs a
 * warning and returns false.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Sends whoever the bolt strikes, the caster included, to a random spot on the floor. */
public class PhaseShift extends TargetedSpell {

	@Override
	protected boolean affectTarget(Hero hero, int cell) {
		// Targeting the caster's own cell skips the bolt, so the caster can shift itself.
		int target = cell == hero.pos ? cell : new Ballistica(hero.pos, cell, Ballistica.STOP_TARGET | Ballistica.STOP_CHARS).collisionPos;
		Char ch = Actor.findChar(target);
		if (ch == null || Char.hasProp(ch, Char.Property.IMMOVABLE)) {
			GLog.w(Messages.get(this, "no_target"));
			return false;
		}
		ScrollOfTeleportation.teleportChar(ch);
		return true;
	}
}
