package com.obletra.shatteredpixeldungeon.sprites.jungle;

/** The fire newt: the rain newt's layout on its own sheet. */
public class FireNewtSprite extends RainNewtSprite {

	public FireNewtSprite() {
		super( "fire_newt.png" );
	}
}
