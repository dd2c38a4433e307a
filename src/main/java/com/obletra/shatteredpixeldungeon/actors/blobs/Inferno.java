/*
 * Firestorm blob that, after the base evolve, burns each occupied cell with Fire.burn and destroys
 * flammable terrain there. It redraws each changed tile and calls Dungeon.observe once at the end
 * if any tile changed. Its emitter also pours flame particles.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * A spreading firestorm: everything inside burns.
 */
public class Inferno extends Blob {

	@Override
	protected void evolve() {
		super.evolve();

		int cell;
		boolean observe = false;
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				cell = i + j * Dungeon.level.width();
				if (cur[cell] > 0) {
					Fire.burn( cell );
					if (Dungeon.level.flamable[cell]) {
						Dungeon.level.destroy( cell );
						GameScene.updateMap( cell );
						observe = true;
					}
				}
			}
		}
		// Observing once after the loop, rather than per destroyed tile, keeps the visibility
		// update to a single call.
		if (observe) Dungeon.observe();
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( FlameParticle.FACTORY, 0.03f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
