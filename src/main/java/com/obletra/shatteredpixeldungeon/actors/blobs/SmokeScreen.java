package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Thick smoke: spreads like a gas and hides what is inside it.
 */
public class SmokeScreen extends Blob {

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
