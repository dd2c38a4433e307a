package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.watabou.noosa.MovieClip;

// The Rain Newt: 24x24 frames, one animation per sheet row, plus a one-shot tail drop.
public class RainNewtSprite extends JungleSprite {

	private MovieClip.Animation tailDrop;
	
	public RainNewtSprite() {
		this( "newt.png" );
	}

	/**
	 * Other sheets passed here must share this row layout.
	 */
	protected RainNewtSprite( String file ) {
		sheet( file, 24, 24 );

		idle   = row( 5f, true,  0, 4 );
		run    = row( 12f, true,  1, 4 );
		attack = row( 12f, false, 2, 5 );
		// The tail drop is built once here and played through tailDrop().
		tailDrop = oneShot( row( 9f, false, 4, 5 ) );
		die    = row( 6f, false, 7, 5 );

		play( idle );
	}

	public void tailDrop() {
		playOnce( tailDrop, -1 );
	}

}
