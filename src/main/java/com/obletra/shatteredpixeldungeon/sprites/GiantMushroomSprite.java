/*
 * Draws the giant mushroom from a sheet cut into 24 by 24 cells, with separate frame ranges for
 * idle, run, attack and death.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class GiantMushroomSprite extends MobSprite {

	public GiantMushroomSprite() {
		super();
		texture( "fpd/png/giant_toxic_mushroom.png" );

		TextureFilm frames = new TextureFilm( texture, 24, 24 );
		// r is fixed at 0, so every r * 16 + n index is simply frame n.
		int r = 0;

		idle = new MovieClip.Animation( 2, true );
		// At 2 frames per second, four entries loop every 2 seconds: frame 0 shows for 1.5
		// seconds, then frame 1 for 0.5.
		idle.frames( frames, r * 16 + 0, r * 16 + 0, r * 16 + 0, r * 16 + 1 );

		run = new MovieClip.Animation( 10, true );
		run.frames( frames, r * 16 + 6, r * 16 + 7, r * 16 + 8, r * 16 + 9, r * 16 + 10 );

		attack = new MovieClip.Animation( 15, false );
		// The attack ends on frame 0 so the sprite settles back into its idle pose.
		attack.frames( frames, r * 16 + 2, r * 16 + 3, r * 16 + 4, r * 16 + 5, r * 16 + 0 );

		die = new MovieClip.Animation( 10, false );
		die.frames( frames, r * 16 + 11, r * 16 + 12, r * 16 + 13, r * 16 + 14 );

		play( idle );
	}

	@Override
	public int blood() {
		return 0xFF80FF55;
	}
}
