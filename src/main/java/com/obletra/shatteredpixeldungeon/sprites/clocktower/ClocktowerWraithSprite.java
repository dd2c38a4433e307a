package com.obletra.shatteredpixeldungeon.sprites.clocktower;

/**
 * The clock tower wraith. Rows: 0 idle, 1 run, 2 attack, 3 die.
 */
public class ClocktowerWraithSprite extends ClockSprite {

	public ClocktowerWraithSprite() {
		clockSheet( "wraith.png" );

		idle   = row( 5f,  true,  0, 2 );
		run    = row( 10f, true,  1, 4 );
		attack = row( 12f, false, 2, 4 );
		die    = row( 8f,  false, 3, 4 );

		play( idle );
	}
}
