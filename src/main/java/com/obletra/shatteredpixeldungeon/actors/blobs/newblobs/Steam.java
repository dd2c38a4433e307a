/*
 * Fog blob that, after the base evolve, detaches Burning from each char standing in an occupied
 * cell of its area, unless that char is immune to Steam. Its emitter shows steam specks.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;

/**
 * Steam from water meeting fire: a fog that cuts sight and douses burning.
 */
public class Steam extends Blob {

	@Override
	protected void evolve() {
		super.evolve();

		// hot steam puts out burning chars inside it
		int cell;
		Char ch;
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				cell = i + j * Dungeon.level.width();
				// Because of short-circuit order, findChar runs only for cells holding steam, and
				// ch is assigned inside the test itself.
				if (cur[cell] > 0 && (ch = Actor.findChar( cell )) != null && !ch.isImmune( Steam.class )) {
					Burning burning = ch.buff( Burning.class );
					// A char with no Burning buff is left untouched, so steam over a non-burning
					// char has no effect here.
					if (burning != null) burning.detach();
				}
			}
		}
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( Speck.STEAM ), 0.2f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
