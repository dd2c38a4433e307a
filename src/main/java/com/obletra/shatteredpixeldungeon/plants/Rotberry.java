/*
 * Releases toxic gas on its own cell, whether or not a character set it off.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.actors.Char;

/** Bursts into a cloud of rot. */
public class Rotberry extends Plant {

	{
		image = 7;
		seedClass = Seed.class;
	}

	@Override
	public void activate( Char ch ) {
		// A large amount of 100 at one cell, which the blob then spreads.
		GameScene.add( Blob.seed( pos, 100, ToxicGas.class ) );
	}

	public static class Seed extends Plant.Seed {
		{
			plantClass = Rotberry.class;
		}
	}
}
