/*
 * Turns its target into an ally on attach and then costs it health every turn. Damage builds up as
 * a fraction of max health, only the whole part is dealt each turn, and the fraction left over is
 * kept, saved and restored.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Turns an enemy into an ally that loses health over time.
 */
public class Corruption extends Buff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	private float buildToDamage = 0f;

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			// Alignment changes only after super.attachTo succeeds, so an immune target, or one
			// that refuses the buff, stays on its side.
			target.alignment = Char.Alignment.ALLY;
			return true;
		}
		return false;
	}

	/** The corrupted char serves the hero but slowly wastes away. */
	@Override
	public boolean act() {
		// With HT 50 each turn adds 0.25, so 1 damage lands every fourth turn and the remainder
		// carries over; with HT 400 it is 2 damage each turn.
		buildToDamage += target.HT / 200f;

		int damage = (int)buildToDamage;
		buildToDamage -= damage;

		if (damage > 0) {
			target.damage( damage, this );
		}

		spend( TICK );
		return true;
	}

	private static final String BUILD = "build";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		// Saving the fraction keeps a save and load from dropping partial progress toward the next
		// point of damage.
		bundle.put( BUILD, buildToDamage );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		buildToDamage = bundle.getFloat( BUILD );
	}

	@Override
	public int icon() {
		return BuffIndicator.CORRUPTION;
	}
}
