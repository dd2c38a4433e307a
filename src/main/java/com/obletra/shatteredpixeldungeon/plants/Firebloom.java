/*
 * Seeds fire on its own cell. ch is never read, so it burns whether or not someone stepped on it.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.actors.Char;

/** Bursts into flame. */
public class Firebloom extends Plant {

	{
		image = 0;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		// Fire is seeded with an amount of 2 at the plant's position.
		GameScene.add( Blob.seed( pos, 2, Fire.class ) );
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Firebloom.class;
		}
	}
}
