package com.obletra.shatteredpixeldungeon.sprites.clocktower;

/**
 * The Shield Guard. Rows: 0 idle, 1 run, 2 attack, 3 die, 4 the shield bending under a hit.
 */
public class ShieldGuardSprite extends ClockSprite {

	private Animation block;

	public ShieldGuardSprite() {
		clockSheet( "shield_guard.png" );

		idle   = row( 3f,  true,  0, 2 );
		run    = row( 10f, true,  1, 4 );
		attack = row( 15f, false, 2, 4 );
		die    = row( 10f, false, 3, 4 );
		block  = oneShot( row( 12f, false, 4, 3 ) );

		play( idle );
	}

	/** Shows the shield taking a blow; the guard returns to idle afterwards. */
	public void block() {
		playOnce( block, -1 );
	}
}
