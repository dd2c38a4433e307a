/*
 * Rat figure cut into 16x15 frames: idles mostly on frame 0, runs on 6 to 10, bites on 2 to 5
 * ending back on 0, dies on 11 to 14.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class RatSprite extends MobSprite {

	public RatSprite() {
		super();

		texture( "sprites/rat.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 15 );

		idle = new Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1 );

		run = new Animation( 10, true );
		run.frames( frames, 6, 7, 8, 9, 10 );

		attack = new Animation( 12, false );
		attack.frames( frames, 2, 3, 4, 5, 0 );

		die = new Animation( 10, false );
		die.frames( frames, 11, 12, 13, 14 );

		play( idle );
	}
}
