/*
 * A short positive flavour buff that also serves as a combat hook. Both the displacement check and
 * the knockback check answer true only for the char the buff is attached to.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;

/**
 * While it lasts, nothing can push, pull or knock the target out of its cell.
 */
public class DisplacementImmunity extends FlavourBuff implements CombatHook {

	public static final float DURATION = 3f;

	{
		type = buffType.POSITIVE;
	}

	@Override
	public boolean isDisplacementImmune( Char target, Object source ) {
		return target == this.target;
	}

	@Override
	public boolean preventKnockback( Char ch, Object cause ) {
		return ch == this.target;
	}

	@Override
	public float iconFadePercent() {
		// With 1 of 3 ticks left, the icon is two thirds faded.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}
}
