package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;

/**
 * A sickening stench that leaves whoever breathes it retching in place.
 */
public class StenchGas extends Blob {

	@Override
	protected void evolve() {
		super.evolve();
		affectChars( ch -> Buff.prolong( ch, Paralysis.class, 1f ) );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
