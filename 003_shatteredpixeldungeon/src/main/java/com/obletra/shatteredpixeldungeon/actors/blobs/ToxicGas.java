package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Poisonous gas: damage each turn to whoever breathes it.
 */
public class ToxicGas extends Blob {

	@Override
	protected void evolve() {
		super.evolve();
		affectChars( ch -> {
			int damage = 1 + Dungeon.scalingDepth() / 5;
			ch.damage( damage, this );
		} );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
