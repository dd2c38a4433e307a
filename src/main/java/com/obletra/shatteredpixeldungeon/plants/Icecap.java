/*
 * Seeds freezing on the cells around the plant, found through the NEIGHBOURS9 offsets. ch is
 * unused.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import com.obletra.shatteredpixeldungeon.actors.Char;

/** Freezes the air around it. */
public class Icecap extends Plant {

	{
		image = 4;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		for (int i : PathFinder.NEIGHBOURS9) {
			int cell = pos + i;
			// Solid cells get no blob; every other cell in the ring is seeded with an amount of
			// 10.
			if (!Dungeon.level.solid[cell]) {
				GameScene.add( Blob.seed( cell, 10, Freezing.class ) );
			}
		}
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Icecap.class;
		}
	}
}
