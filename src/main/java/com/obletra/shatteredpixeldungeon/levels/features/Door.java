/*
 * Switches a door cell between closed and open terrain. Entering opens a closed door. Leaving
 * closes an open door only when no item heap and no character remain on the cell. Both redraw that
 * map cell and, once a hero exists, refresh what the hero can see.
 */
package com.obletra.shatteredpixeldungeon.levels.features;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/** A door opens when something steps into it and closes once its cell is empty again. */
public class Door {

	public static void enter( int pos ) {
		if (Dungeon.level.map[pos] == Terrain.DOOR) {
			Level.set( pos, Terrain.OPEN_DOOR );
			GameScene.updateMap( pos );
			if (Dungeon.hero != null) Dungeon.observe();
		}
	}

	public static void leave( int pos ) {
		if (Dungeon.level.map[pos] == Terrain.OPEN_DOOR
				&& Dungeon.level.heaps.get( pos ) == null
				&& com.obletra.shatteredpixeldungeon.actors.Actor.findChar( pos ) == null) {
			Level.set( pos, Terrain.DOOR );
			GameScene.updateMap( pos );
			if (Dungeon.hero != null) Dungeon.observe();
		}
	}
}
