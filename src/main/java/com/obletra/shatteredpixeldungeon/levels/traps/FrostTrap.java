package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;

/** A burst of freezing air over the trap's cell and the cells around it. */
public class FrostTrap extends Trap {

	{
		color = 6;
		shape = 1;
	}

	@Override
	public void activate() {
		for (int i : PathFinder.NEIGHBOURS9) {
			int cell = pos + i;
			if (!Dungeon.level.solid[cell]) {
				GameScene.add( Blob.seed( cell, 10, Freezing.class ) );
			}
		}
	}
}
