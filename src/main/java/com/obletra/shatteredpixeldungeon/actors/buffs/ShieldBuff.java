/*
 * Base for buffs that hold a shield amount. Attach, detach and every change to the amount set the
 * target's needsShieldUpdate flag. absorbDamage takes damage from the shield first, returns what
 * is left, and removes the buff once the shield reaches zero.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.utils.Bundle;

/**
 * A buff that holds shielding: damage is taken from the shield before health.
 */
public abstract class ShieldBuff extends Buff {

	private int shielding;

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			target.needsShieldUpdate = true;
			return true;
		}
		return false;
	}

	@Override
	public void detach() {
		if (target != null) target.needsShieldUpdate = true;
		super.detach();
	}

	public int shielding() {
		return shielding;
	}

	public void setShield( int shield ) {
		// Only raises the shield: a larger value replaces the current one and a smaller one is
		// ignored, so 5 followed by setShield(3) keeps 5.
		if (shielding <= shield) shielding = shield;
		if (target != null) target.needsShieldUpdate = true;
	}

	public void incShield() {
		incShield( 1 );
	}

	/**
	 * Neither incShield nor decShield detaches the buff; only absorbDamage does, and only when
	 * shielding reaches exactly zero.
	 */
	public void incShield( int amt ) {
		shielding += amt;
		if (target != null) target.needsShieldUpdate = true;
	}

	public void decShield() {
		decShield( 1 );
	}

	public void decShield( int amt ) {
		shielding -= amt;
		if (target != null) target.needsShieldUpdate = true;
	}

	/** Takes what it can of the damage from the shield and returns the rest. */
	public int absorbDamage( int dmg ) {
		// With shield 4 and 6 damage, 2 passes through and the shield becomes 0. With shield 10
		// and 6 damage, the shield drops to 4 and nothing passes.
		if (shielding >= dmg) {
			shielding -= dmg;
			dmg = 0;
		} else {
			dmg -= shielding;
			shielding = 0;
		}
		// An emptied shield removes itself. The flag is still set after detach so the target is
		// updated.
		if (shielding == 0) {
			detach();
		}
		if (target != null) target.needsShieldUpdate = true;
		return dmg;
	}

	private static final String SHIELDING = "shielding";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( SHIELDING, shielding );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		shielding = bundle.getInt( SHIELDING );
	}
}
