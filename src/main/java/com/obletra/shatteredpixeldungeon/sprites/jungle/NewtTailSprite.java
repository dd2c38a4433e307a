package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.NewtTail;

// A dropped newt tail: uses the tail row of the newt sheet, or of the fire newt sheet for fire tails.
public class NewtTailSprite extends JungleSprite {

	public NewtTailSprite() {
		super();

		// Starts on the plain newt sheet until linkVisuals reports a fire tail.
		build( "newt.png" );
	}

	private void build( String file ) {
		sheet( file, 24, 24, 5 );
		idle   = row( 8f, true, 5, 5 );
		run    = idle.clone();
		attack = idle.clone();
		die    = frames( 4f, false, 5, 4, 0 );

		play( idle );
	}

	// Switches to the fire sheet once the linked tail turns out to be a fire tail.
	@Override
	public void linkVisuals( Char ch ) {
		super.linkVisuals( ch );
		if (ch instanceof NewtTail && ((NewtTail) ch).fire) {
			// Rebuilding replaces every animation and restarts idle, now from the fire sheet.
			build( "firenewt.png" );
		}
	}

}
