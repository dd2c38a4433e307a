/*
 * Builds the animated sprite for another forest mob from row 1 of the same sheet. Its frame layout
 * and speeds match the mole miner, so only the row differs.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class MoleSprite extends MobSprite{

	public MoleSprite( ) {
		super();

		texture( "fpd/png/forest_mobs.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 16 );
		// With 16 frames per row, row 1 spans frames 16 to 31, so idle starts at frame 16.
		int c = 1;

		idle = new Animation( 2, true );
		idle.frames( frames, c*16 + 0, c*16 + 0, c*16 + 0, c*16 + 1 );

		run = new Animation( 10, true );
		run.frames( frames, c*16 + 6, c*16 + 7, c*16 + 8, c*16 + 9, c*16 + 10);

		attack = new Animation( 15, false );
		// This non-looping attack ends on frame 0 so it settles back into the idle pose.
		attack.frames( frames, c*16 + 2, c*16 + 3, c*16 + 4, c*16 + 5, c*16 + 0);

		die = new Animation( 10, false );
		die.frames( frames, c*16 + 11, c*16 + 12, c*16 + 13, c*16 + 14);

		play( idle );
	}
}
