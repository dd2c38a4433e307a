/*
 * When set off, seeds 2 units of fire on the trap cell and on each of its eight neighbours that is
 * not solid. NEIGHBOURS9 includes the centre, so the trap's own cell burns too.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;

/** Sets the trap's cell and the cells around it ablaze. */
public class BurningTrap extends Trap {

	{
		color = 1;
		shape = 0;
	}

	@Override
	public void activate() {
		for (int i : PathFinder.NEIGHBOURS9) {
			int cell = pos + i;
			if (!Dungeon.level.solid[cell]) {
				GameScene.add( Blob.seed( cell, 2, Fire.class ) );
			}
		}
	}
}
