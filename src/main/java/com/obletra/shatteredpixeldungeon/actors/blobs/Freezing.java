package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Frost;
import com.obletra.shatteredpixeldungeon.items.Heap;

/**
 * Freezing air that stays where it was seeded: freezes whoever is inside and the items there, and puts out fire.
 */
public class Freezing extends Blob {

	@Override
	protected void evolve() {

		boolean[] water = Dungeon.level.water;
		int cell;

		Fire fire = (Fire)Dungeon.level.blobs.get( Fire.class );

		for (int i = area.left - 1; i <= area.right; i++) {
			for (int j = area.top - 1; j <= area.bottom; j++) {
				cell = i + j * Dungeon.level.width();
				if (!Dungeon.level.insideMap( cell )) continue;
				if (cur[cell] > 0) {

					if (fire != null && fire.volume > 0 && fire.cur[cell] > 0) {
						fire.clear( cell );
						off[cell] = cur[cell] = 0;
						continue;
					}

					freeze( cell );

					// frost lingers a little longer over water
					off[cell] = cur[cell] - (water[cell] ? 1 : 2);
					if (off[cell] < 0) off[cell] = 0;
					volume += off[cell];
				} else {
					off[cell] = 0;
				}
			}
		}
	}

	/** Freezes a char at the cell and the items lying there. */
	public static void freeze( int cell ) {
		Char ch = Actor.findChar( cell );
		if (ch != null && ch.isAlive() && !ch.isImmune( Freezing.class ) && !ch.isImmune( Frost.class )) {
			// freezing air freezes solid at once; staying in it keeps the frost going
			if (ch.buff( Frost.class ) != null) {
				Buff.prolong( ch, Frost.class, 2f );
			} else {
				Buff.affect( ch, Frost.class, Frost.DURATION );
			}
		}

		Heap heap = Dungeon.level.heaps.get( cell );
		if (heap != null) heap.freeze();
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
