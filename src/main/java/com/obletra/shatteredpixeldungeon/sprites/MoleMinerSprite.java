/*
 * Builds the animated sprite for one forest mob from row 6 of the forest mob sheet. Each animation
 * takes 16×16 frames from that row, and the sprite starts on the idle loop. It also overrides the
 * blood colour.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class MoleMinerSprite extends MobSprite{

	public MoleMinerSprite( ) {
		super();

		texture( "fpd/png/forest_mobs.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 16 );
		// Frames are numbered row by row, and these indices assume 16 frames per row, so row 6
		// begins at frame 96.
		int c = 6;

		idle = new Animation( 2, true );
		// Listing frame 0 three times keeps the idle pose on screen three times as long as frame
		// 1.
		idle.frames( frames, c*16 + 0, c*16 + 0, c*16 + 0, c*16 + 1);

		run = new Animation( 10, true );
		run.frames( frames, c*16 + 6, c*16 + 7, c*16 + 8, c*16 + 9, c*16 + 10);

		attack = new Animation( 15, false );
		// Ending on frame 0 leaves the sprite in its idle pose once the swing finishes.
		attack.frames( frames, c*16 + 2, c*16 + 3, c*16 + 4, c*16 + 5, c*16 + 0);

		die = new Animation( 10, false );
		die.frames( frames, c*16 + 11, c*16 + 12, c*16 + 13, c*16 + 14);

		play( idle );
	}

	@Override
	public int blood() {
		return 0xFF882200;
	}
}
