package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * Magic water of a well: it stays in its cell and acts on what enters it.
 */
public abstract class WellWater extends NonSpreadingBlob {

	/** The well's effect on whatever stands or lies in the cell; true if it was used up. */
	protected abstract boolean affect( int pos );

	/** Applies every well water at the cell; a used-up well dries out. */
	public static void affectCell( int cell ) {
		for (Blob b : Dungeon.level.blobs.values().toArray( new Blob[0] )) {
			if (b instanceof WellWater && b.volume > 0 && b.cur != null && b.cur[cell] > 0) {
				WellWater water = (WellWater)b;
				if (water.affect( cell )) {
					water.clear( cell );
					Level.set( cell, Terrain.EMPTY_WELL );
					GameScene.updateMap( cell );
					Dungeon.observe();
				}
			}
		}
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
