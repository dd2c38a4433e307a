/*
 * Strikes whoever stands on the trap. Then, across the trap cell and its eight neighbours, it
 * clears fire and turns plain floor, decoration, grass and embers into water, redrawing each
 * changed cell.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * A jet of water: it strikes whoever stands on it, floods the plain floor around it and puts out
 * the fire there.
 */
public class GeyserTrap extends Trap {

	{
		color = 4;
		shape = 2;
	}

	@Override
	public void activate() {
		Char c = Actor.findChar( pos );
		if (c != null) {
			// The top of the roll is 3 plus depth divided by 3 in integers, so it is 3 at depth 2
			// and 6 at depth 9.
			c.damage( Random.NormalIntRange( 1, 3 + Dungeon.scalingDepth() / 3 ), this );
		}

		// The fire blob is fetched once. Clearing is skipped when the floor has no fire blob or
		// its cur array is null.
		Blob fire = Dungeon.level.blobs.get( Fire.class );
		for (int i : PathFinder.NEIGHBOURS9) {
			int cell = pos + i;
			if (fire != null && fire.cur != null) {
				fire.clear( cell );
			}
			int t = Dungeon.level.map[cell];
			// Any other terrain, such as walls or doors, is left as it is.
			if (t == Terrain.EMPTY || t == Terrain.EMPTY_DECO || t == Terrain.GRASS || t == Terrain.EMBERS) {
				Level.set( cell, Terrain.WATER );
				GameScene.updateMap( cell );
			}
		}
	}
}
