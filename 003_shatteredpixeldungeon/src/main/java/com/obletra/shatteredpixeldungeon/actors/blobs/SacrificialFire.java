package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;

/**
 * An altar flame that stays in place and burns the creatures brought to it.
 */
public class SacrificialFire extends Blob {

	@Override
	protected void evolve() {
		int cell;
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				cell = i + j * Dungeon.level.width();
				off[cell] = cur[cell];
				volume += off[cell];
				if (off[cell] > 0) {
					Char ch = Actor.findChar( cell );
					if (ch != null && ch != Dungeon.hero && ch.isAlive() && !ch.isImmune( Burning.class )) {
						Buff.affect( ch, Burning.class ).reignite( ch );
					}
				}
			}
		}
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
