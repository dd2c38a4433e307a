/*
 * Spreading acid gas that keeps one strength for the whole cloud. setStrength can only raise it,
 * and evolve and clear reset it to 0 once the volume is gone. evolve hands the strength to each
 * char it reaches as Corrosion. The strength is saved and restored with the blob.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.watabou.utils.Bundle;

/**
 * Acid gas: corrodes whoever breathes it.
 */
public class CorrosiveGas extends Blob {

	private int strength = 0;

	/** The corrosion damage applied to whoever breathes it; a stronger seed keeps the higher value. */
	public CorrosiveGas setStrength( int str ) {
		if (str > strength) {
			strength = str;
		}
		return this;
	}

	@Override
	protected void evolve() {
		super.evolve();
		// Resetting on an empty cloud lets a later, weaker seeding set its own strength, because
		// setStrength never lowers the stored value.
		if (volume == 0) strength = 0;
		affectChars( ch -> Buff.affect( ch, Corrosion.class ).set( 2f, strength, CorrosiveGas.class ) );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}

	@Override
	public void clear( int cell ) {
		super.clear( cell );
		if (volume == 0) strength = 0;
	}

	private static final String STRENGTH = "strength";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( STRENGTH, strength );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		strength = bundle.getInt( STRENGTH );
	}
}
