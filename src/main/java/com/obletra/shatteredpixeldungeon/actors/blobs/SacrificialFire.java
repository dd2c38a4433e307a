package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;

/**
 * An altar flame that stays in place and burns the creatures brought to it.
 */
public class SacrificialFire extends NonSpreadingBlob {

	@Override
	protected void evolve() {
		super.evolve();
		affectChars( ch -> {
			if (ch != Dungeon.hero && ch.isAlive() && !ch.isImmune( Burning.class )) {
				Buff.affect( ch, Burning.class ).reignite( ch );
			}
		} );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
