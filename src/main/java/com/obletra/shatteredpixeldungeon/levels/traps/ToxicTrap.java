/*
 * Seeds one blob of toxic gas on the trap cell. Its size grows by 20 per depth level from 300, so
 * depth 10 gives 500.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/** Releases a cloud of toxic gas. */
public class ToxicTrap extends Trap {

	{
		color = 3;
		shape = 1;
	}

	@Override
	public void activate() {
		GameScene.add( Blob.seed( pos, 300 + 20 * Dungeon.scalingDepth(), ToxicGas.class ) );
	}
}
