/*
 * Draws the giant dandelion from a sheet cut into 16 by 22 cells and defines its four animations.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class GiantDandelionSprite extends MobSprite {

	public GiantDandelionSprite() {
		super();
		texture( "fpd/png/giant_dandelion.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 22 );
		// r stays 0, so each r * 16 + n offset is just frame n.
		int r = 0;

		idle = new MovieClip.Animation( 3, true );
		idle.frames( frames, r * 16 + 0, r * 16 + 1 );

		// Run is the same Animation object as idle, so moving plays the idle loop.
		run = idle;

		attack = new MovieClip.Animation( 8, false );
		// The attack ends on frame 0 so it finishes in the idle pose.
		attack.frames( frames, r * 16 + 2, r * 16 + 3, r * 16 + 0 );

		die = new MovieClip.Animation( 8, false );
		die.frames( frames, r * 16 + 4, r * 16 + 5 );

		play( idle );
	}

	@Override
	public int blood() {
		return 0xFFFFF5CC;
	}
}
