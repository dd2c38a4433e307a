package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * A standing character drawn from one sheet of 12x16 frames: it idles on the first two frames and
 * holds the first one for every other animation.
 */
public abstract class NpcSprite extends MobSprite {

	protected NpcSprite( String tex ) {
		super();

		texture( tex );

		TextureFilm frames = new TextureFilm( texture, 12, 16 );

		idle = new Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1 );

		run = new Animation( 10, true );
		run.frames( frames, 0 );

		attack = new Animation( 12, false );
		attack.frames( frames, 0 );

		die = new Animation( 10, false );
		die.frames( frames, 0 );

		play( idle );
	}
}
