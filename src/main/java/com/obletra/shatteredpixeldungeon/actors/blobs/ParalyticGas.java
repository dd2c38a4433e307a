/*
 * After the base evolve, each char the gas reaches through affectChars has Paralysis prolonged by
 * a fifth of Paralysis.DURATION.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;

/**
 * Paralysing gas: whoever breathes it can't move.
 */
public class ParalyticGas extends Blob {

	@Override
	protected void evolve() {
		super.evolve();
		affectChars( ch -> Buff.prolong( ch, Paralysis.class, Paralysis.DURATION / 5f ) );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
