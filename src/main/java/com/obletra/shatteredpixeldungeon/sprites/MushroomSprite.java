/*
 * Builds the mushroom mob's sprite from row 0, the first row of the forest mob sheet. It uses the
 * same column layout as the mole sprites, so indices run from 0 to 14.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class MushroomSprite extends MobSprite{

	public MushroomSprite() {
		super();

		texture( "fpd/png/forest_mobs.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 16 );
		int c = 0;

		idle = new Animation( 2, true );
		// Three copies of frame 0 followed by frame 1 give a slow blink at 2 frames per second.
		idle.frames( frames, c*16 + 0, c*16 + 0, c*16 + 0, c*16 + 1 );

		run = new Animation( 10, true );
		run.frames( frames, c*16 + 6, c*16 + 7, c*16 + 8, c*16 + 9, c*16 + 10 );

		attack = new Animation( 15, false );
		attack.frames( frames, c*16 + 2, c*16 + 3, c*16 + 4, c*16 + 5, c*16 + 0 );

		die = new Animation( 10, false );
		die.frames( frames, c*16 + 11, c*16 + 12, c*16 + 13, c*16 + 14 );

		play( idle );

	}

}
