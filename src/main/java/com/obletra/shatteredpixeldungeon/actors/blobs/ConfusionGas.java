/*
 * Gas that, after the base Blob evolve step, uses affectChars to give each char it reaches two
 * more turns of Vertigo through Buff.prolong.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;

/**
 * Confusing gas: whoever breathes it stumbles in random directions.
 */
public class ConfusionGas extends Blob {

	@Override
	protected void evolve() {
		super.evolve();
		affectChars( ch -> Buff.prolong( ch, Vertigo.class, 2f ) );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
