/*
 * Snake figure cut into 12x11 frames: idle loops 1.3 seconds showing frame 1 once, runs on 4 to 7,
 * strikes on 2 and 3 then 0, dies on 8 to 10.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class SnakeSprite extends MobSprite {

	public SnakeSprite() {
		super();

		texture( "sprites/snake.png" );

		TextureFilm frames = new TextureFilm( texture, 12, 11 );

		idle = new Animation( 10, true );
		idle.frames( frames, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 );

		run = new Animation( 8, true );
		run.frames( frames, 4, 5, 6, 7 );

		attack = new Animation( 15, false );
		attack.frames( frames, 2, 3, 0 );

		die = new Animation( 10, false );
		die.frames( frames, 8, 9, 10 );

		play( idle );
	}
}
