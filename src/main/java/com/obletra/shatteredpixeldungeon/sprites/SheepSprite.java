/*
 * Sheep figure: its 16-frame idle at 8 fps loops every 2 seconds, mostly frame 0 with brief frames
 * 1 and 2; run and attack copy it.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class SheepSprite extends MobSprite {

	public SheepSprite() {
		super();

		texture( "sprites/sheep.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 15 );

		idle = new Animation( 8, true );
		idle.frames( frames, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0 );

		run = idle.clone();
		attack = idle.clone();

		die = new Animation( 20, false );
		die.frames( frames, 0 );

		play( idle );
	}
}
