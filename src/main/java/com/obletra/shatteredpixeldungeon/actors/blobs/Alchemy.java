package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * The brew in an alchemy pot: it marks the pots and stays where it was seeded.
 */
public class Alchemy extends NonSpreadingBlob {

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
