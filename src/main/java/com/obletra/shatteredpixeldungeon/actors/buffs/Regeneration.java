package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;

/**
 * Natural regeneration.
 */
public class Regeneration extends Buff {

	{
		type = buffType.POSITIVE;
		actPriority = HERO_PRIO - 1;
	}

	private static final float REGENERATION_DELAY = 10;

	private float partialRegen = 0f;

	/** Regains a point of health every few turns while regeneration is on. */
	@Override
	public boolean act() {
		if (target.isAlive()) {
			boolean blocked = target instanceof Hero && !GameHooks.canNaturalRegen( (Hero)target );
			if (target.HP < target.HT && regenOn() && !blocked) {
				partialRegen += 1f / REGENERATION_DELAY;
				if (partialRegen >= 1) {
					int heal = GameHooks.triggerHealing( target, (int)partialRegen );
					target.HP = Math.min( target.HT, target.HP + Math.max( 0, heal ) );
					partialRegen -= (int)partialRegen;
				}
			}
			spend( TICK );
		} else {
			diactivate();
		}
		return true;
	}

	/** Off while a locked floor has run out of regeneration time. */
	public static boolean regenOn() {
		if (Dungeon.hero == null) return true;
		LockedFloor lock = Dungeon.hero.buff( LockedFloor.class );
		return lock == null || lock.regenOn();
	}
}
