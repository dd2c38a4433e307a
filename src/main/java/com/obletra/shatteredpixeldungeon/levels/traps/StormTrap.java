/*
 * Seeds 20 units of electricity on the trap cell and on each of its eight neighbours, skipping
 * solid cells.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;

/** Charges the trap's cell and the cells around it with electricity. */
public class StormTrap extends Trap {

	{
		color = 2;
		shape = 3;
	}

	@Override
	public void activate() {
		for (int i : PathFinder.NEIGHBOURS9) {
			int cell = pos + i;
			if (!Dungeon.level.solid[cell]) {
				GameScene.add( Blob.seed( cell, 20, Electricity.class ) );
			}
		}
	}
}
