package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class NordenSprite extends MobSprite {

	public NordenSprite() {
		super();

		texture( "fpd/png/npc_norden.png" );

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
