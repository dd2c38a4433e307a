/*
 * Rain cloud that, after the base evolve, clears Fire from each occupied cell of its area. It also
 * wets chars not immune to it: a dry char gets Wet, and an already wet one gains a layer one time
 * in four.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.watabou.utils.Random;

/**
 * A rain cloud: soaks whoever is inside and puts out fire.
 */
public class StormCloud extends Blob {

	@Override
	protected void evolve() {
		super.evolve();

		int cell;
		Char ch;
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				cell = i + j * Dungeon.level.width();
				if (cur[cell] > 0) {
					// The Fire blob may not exist on the level, hence the null check before
					// clearing the cell.
					Fire fire = (Fire)Dungeon.level.blobs.get( Fire.class );
					if (fire != null) fire.clear( cell );
				}
				if (cur[cell] > 0 && (ch = Actor.findChar( cell )) != null) {
					if (!ch.isImmune( this.getClass() )) {
						Wet wet = ch.buff( Wet.class );
						if (wet == null) {
							Buff.affect( ch, Wet.class );
						} else if (Random.Int( 4 ) == 0) {
							wet.addLayer();
						}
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
