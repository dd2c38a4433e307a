/*
 * Fires a beam that damages the character at the collision cell and then may blind it for a time
 * that grows with level. Staff hits blind one time in four, for 2 turns.
 */
package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Random;

/** A beam of light that burns what it hits and may blind it. */
public class WandOfPrismaticLight extends DamageWand {

	{
		image = ItemSpriteSheet.SOMETHING;
		collisionProperties = Ballistica.MAGIC_BOLT;
	}

	@Override
	public String getElement() {
		return LIGHT_ELEMENT;
	}

	@Override
	public int min(int lvl) {
		return 1 + lvl;
	}

	@Override
	public int max(int lvl) {
		// At level 2 the beam deals 3 to 11.
		return 5 + 3 * lvl;
	}

	@Override
	public void onZap(Ballistica beam) {
		// If no character stands at the collision cell, the zap has no effect.
		Char ch = Actor.findChar(beam.collisionPos);
		if (ch != null) {
			wandProc(ch, chargesPerCast());
			dealDamage(ch, damageRoll());
			// Chance to blind grows with level: 1 in (4 - level/2), at least 1 in 1.
			if (ch.isAlive() && Random.Int(Math.max(1, 4 - buffedLvl() / 2)) == 0) {
				// At level 4 the chance is 1 in 2, for 6 turns, and from level 6 on every hit that
				// leaves the target alive blinds it.
				Buff.prolong(ch, Blindness.class, 2f + buffedLvl());
			}
		}
	}

	@Override
	public void onHit(MagesStaff staff, Char attacker, Char defender, int damage) {
		// The defender must still be alive, so killing blows never blind.
		if (Random.Int(4) == 0 && defender.isAlive()) {
			Buff.prolong(defender, Blindness.class, 2f);
		}
	}
}
