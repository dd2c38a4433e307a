/*
 * Seeds a single blob of 300 confusion gas on the trap cell only, with no ring of neighbours.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ConfusionGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/** Releases a cloud of confusion gas. */
public class ConfusionTrap extends Trap {

	{
		color = 4;
		shape = 1;
	}

	@Override
	public void activate() {
		GameScene.add( Blob.seed( pos, 300, ConfusionGas.class ) );
	}
}
