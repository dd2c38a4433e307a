/*
 * Base for custom tilemaps that cover their whole area with the floor-decoration tile from the
 * current level's tile texture, and name every tile with a message keyed to the concrete class.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.watabou.noosa.Tilemap;

import java.util.Arrays;

/** Floor decoration of the floor's own tiles laid over a room, named by its kind. */
public abstract class FloorMarking extends CustomTilemap {

	{
		// The texture stays null when no level is loaded.
		texture = Dungeon.level != null ? Dungeon.level.tilesTex() : null;
	}

	@Override
	public Tilemap create() {
		Tilemap v = super.create();
		// Holds one entry per tile, row by row, with tileW entries in each row.
		int[] data = new int[tileW * tileH];
		Arrays.fill( data, DungeonTileSheet.FLOOR_DECO );
		v.map( data, tileW );
		return v;
	}

	@Override
	public String name( int tileX, int tileY ) {
		return Messages.get( this, "name" );
	}
}
