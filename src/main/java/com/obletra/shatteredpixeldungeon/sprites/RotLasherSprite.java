/*
 * Rot lasher figure cut into 16x16 frames: idles and runs on 0 and 1, attacks on 2 to 4 starting
 * from frame 0, dies on 5 to 7.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class RotLasherSprite extends MobSprite {

	public RotLasherSprite() {
		super();

		texture( "sprites/rot_lasher.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 16 );

		idle = new Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1 );

		run = new Animation( 10, true );
		run.frames( frames, 0, 1 );

		attack = new Animation( 12, false );
		attack.frames( frames, 0, 2, 3, 4 );

		die = new Animation( 10, false );
		die.frames( frames, 5, 6, 7 );

		play( idle );
	}
}
